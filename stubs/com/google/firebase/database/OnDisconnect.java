/*
 * Stand-in for Firebase Realtime Database's OnDisconnect: queues a write that the tree applies when the
 * connection drops (FirebaseDatabase.goOffline()); a later write queued for the same path replaces it.
 */
package com.google.firebase.database;

public class OnDisconnect {

    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    public void setValue(Object value) {
        Tree.get().queueOnDisconnect(path, value);
    }
}
