/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of a node of the in-memory
 * tree, taken when the event happened. getValue() hands out HashMaps (ArrayLists for "0".."n-1" nodes),
 * Long, Double, String or Boolean; getValue(Class) maps the node onto a model class with Gson.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Tree.toPlain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Tree.toClass(value, valueType);
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map) value).isEmpty();
    }

    public DataSnapshot child(String path) {
        String normalized = Tree.normalize(path);
        Object current = value;
        for (String segment : normalized.split("/")) {
            current = current instanceof Map ? ((Map) current).get(segment) : null;
        }
        return new DataSnapshot(Tree.keyOf(normalized), current);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<String, Object> node = (Map<String, Object>) value;
            for (String childKey : Tree.sortedKeys(node)) {
                children.add(new DataSnapshot(childKey, node.get(childKey)));
            }
        }
        return children;
    }
}
