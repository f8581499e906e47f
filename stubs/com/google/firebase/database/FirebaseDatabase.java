/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: hands out references into the process's
 * in-memory tree (see Tree) and drops or restores the connection (goOffline applies the onDisconnect
 * writes and turns ".info/connected" false; goOnline turns it true again).
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
        Tree.get();
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Tree.normalize(path));
    }

    public void goOffline() {
        Tree.get().setConnected(false);
    }

    public void goOnline() {
        Tree.get().setConnected(true);
    }
}
