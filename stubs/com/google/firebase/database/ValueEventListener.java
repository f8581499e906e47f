/*
 * Stand-in for Firebase Realtime Database's ValueEventListener: told the node's value (on the main
 * looper) when added and whenever it changes.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
