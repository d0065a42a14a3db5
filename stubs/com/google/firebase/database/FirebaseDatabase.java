// Stand-in for Firebase Realtime Database's FirebaseDatabase: answers from the JSON tree stubs/firebase/database.json.
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static JSONObject data;
    static boolean failing;
    static boolean silent;
    static long delay;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        // The path is taken as given, unlike Firebase, which throws DatabaseException for a path
        // containing '.', '#', '$', '[' or ']'.
        return new DatabaseReference(path);
    }

    // For tests: answer from another tree (null goes back to the shipped one).
    public static void setData(JSONObject tree) {
        data = tree;
    }

    // For tests: every read fails (onCancelled) while set.
    public static void setFailing(boolean fail) {
        failing = fail;
    }

    // For tests: reads get no answer at all (no connection) while set.
    public static void setSilent(boolean quiet) {
        silent = quiet;
    }

    // For tests: answers come this many milliseconds late (a slow connection).
    public static void setDelay(long millis) {
        delay = millis;
    }

    static JSONObject getData() {
        if (data == null) {
            try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase/database.json")) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return data;
    }
}
