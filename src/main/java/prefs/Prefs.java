/*
 * getInstance wraps the same named file on each call and holds no other state, so two instances
 * always see the same values. Writes go through apply, which updates memory at once and saves to
 * disk in the background.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. getString returns "" and the number getters 0 when a key is
 * absent; clear() wipes every key in this file.
 */
public class Prefs {
    /**
     * Renaming the file leaves every stored value behind in the old one.
     */
    private static final String FILE_NAME = "xreport_prefs";

    private final SharedPreferences preferences;

    private Prefs(Context context) {
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    // Works with only a base context attached (TheFirstActivity writes before super.onCreate).
    public static Prefs getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Every instance opens the same file whatever context is given, so a value put through one
        // instance is read by any other.
        return new Prefs(appContext != null ? appContext : context);
    }

    /**
     * Unlike the other getters, this one takes its default from the caller.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public String getString(String key) {
        // An absent key and a stored "" read the same.
        return preferences.getString(key, "");
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void clear() {
        // This also removes the session and user id, so ApiClient's next request carries an empty
        // Cookie header.
        preferences.edit().clear().apply();
    }

    // Writes pending changes to disk now.
    public void commit() {
        preferences.edit().commit();
    }
}
