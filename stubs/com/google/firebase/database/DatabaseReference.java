/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a normalised path into the in-memory tree
 * (empty segments ignored), equal to every reference of the same path. Writes go through Tree, which
 * posts the resulting events to the main looper.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String path) {
        super(path, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Tree.normalize(path + "/" + pathString));
    }

    /** A child with a new unique key; keys sort by creation time. */
    public DatabaseReference push() {
        return child(Tree.get().pushKey());
    }

    public String getKey() {
        return Tree.keyOf(path);
    }

    public void setValue(Object value) {
        Tree.get().write(path, Tree.toTree(value));
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        complete(listener);
    }

    public void removeValue() {
        setValue(null);
    }

    /** Writes each entry at this path + its key ("a/b" keys allowed, null deletes) in one change. */
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(Tree.normalize(path + "/" + entry.getKey()), Tree.toTree(entry.getValue()));
        }
        Tree.get().write(values);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        complete(listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        Tree.get().transaction(path, handler);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }

    private void complete(final CompletionListener listener) {
        if (listener != null) {
            Tree.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
