/*
 * Stand-in for Firebase Realtime Database's DatabaseError: an error with a message. The in-memory tree
 * allows every read and write, so none is raised by the stand-in itself.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
