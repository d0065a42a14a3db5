/*
 * onCreate makes the tables in one pass on first open. updateTable and clearTable then act on one
 * table per call by owner_id.
 */
package helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's tables. Every row carries the owner_id of the account it belongs to; the UNIQUE keys
 * are the ones the INSERT OR REPLACE statements rely on.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "xreport.db";
    /**
     * onUpgrade is empty, so raising this version leaves existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These four tables share one layout. UNIQUE(userid, owner_id) allows the same user once
        // per signed-in account.
        for (String table : new String[]{"followers", "followings", "first_followers", "first_followings"}) {
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, "
                    + "has_anonymous TEXT, is_verified TEXT, profile_pic_url TEXT, fullname TEXT, owner_id TEXT, "
                    + "UNIQUE(userid, owner_id))");
        }
        // visitors is unique on userid alone, so there is one row per visitor whichever owner_id
        // it carries.
        db.execSQL("CREATE TABLE visitors (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, "
                + "profile_pic_url TEXT, fullname TEXT, owner_id TEXT, visit_count INTEGER, UNIQUE(userid))");
        // type is in the key, so one user can hold a row of each type for the same owner.
        db.execSQL("CREATE TABLE lost_earned (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, "
                + "profile_pic TEXT, type TEXT, date TEXT, owner_id TEXT, UNIQUE(userid, type, owner_id))");
        db.execSQL("CREATE TABLE blockers (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, username TEXT, "
                + "fullname TEXT, profile_pic_url TEXT, owner_id TEXT, UNIQUE(user_id))");
        // requests has no UNIQUE key, so every insert adds a row.
        db.execSQL("CREATE TABLE requests (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, username TEXT, "
                + "fullname TEXT, profile_pic TEXT, owner_id TEXT, req_time INTEGER, requested TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Gives rows stored without an owner to the account profileId.
    public void updateTable(String table, String profileId) {
        // The table name is concatenated into the SQL, so callers must pass one of the names
        // created above. NULL and '' both count as no owner.
        getWritableDatabase().execSQL("UPDATE " + table + " SET owner_id=? WHERE owner_id IS NULL OR owner_id=''",
                new Object[]{profileId});
    }

    public void clearTable(String table, String ownerId) {
        // owner_id=? never matches NULL, so rows with no owner survive a clear.
        getWritableDatabase().execSQL("DELETE FROM " + table + " WHERE owner_id=?", new Object[]{ownerId});
    }
}
