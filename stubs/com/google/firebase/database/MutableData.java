/*
 * Stand-in for Firebase Realtime Database's MutableData: the value a transaction reads and replaces.
 */
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return Tree.toPlain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Tree.toClass(value, valueType);
    }

    public void setValue(Object newValue) {
        value = Tree.toTree(newValue);
    }
}
