/*
 * Stand-in for Firebase Realtime Database's Query: listeners at a path of the in-memory tree, optionally
 * limited to the last n children in key order. Events arrive on the main looper.
 */
package com.google.firebase.database;

public class Query {

    final String path;
    final int limit;

    Query(String path, int limit) {
        this.path = path;
        this.limit = limit;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Tree.get().addValueListener(path, limit, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.get().addValueListener(path, limit, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.get().addChildListener(path, limit, listener);
        return listener;
    }

    /** Removes the listener wherever it was added at this path, with or without a limit. */
    public void removeEventListener(ValueEventListener listener) {
        Tree.get().removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Tree.get().removeListener(path, listener);
    }

    public Query limitToLast(int limit) {
        return new Query(path, limit);
    }
}
