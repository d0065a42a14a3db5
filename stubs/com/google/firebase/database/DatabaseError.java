// Stand-in for Firebase Realtime Database's DatabaseError (a failed read).
package com.google.firebase.database;

/**
 * Has no members, where Firebase's DatabaseError offers getCode and getMessage.
 */
public class DatabaseError {
}
