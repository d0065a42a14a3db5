// Stand-in for Firebase Realtime Database's DatabaseReference: a path into FirebaseDatabase's tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

/**
 * Only one-time reads here; Firebase's DatabaseReference also writes, queries and keeps listening.
 */
public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    // The answer arrives later on the main looper, as the real one does.
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        if (FirebaseDatabase.silent) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (FirebaseDatabase.failing) {
                listener.onCancelled(new DatabaseError());
            } else {
                listener.onDataChange(new DataSnapshot(FirebaseDatabase.getData()).child(path));
            }
        }, FirebaseDatabase.delay);
    }
}
