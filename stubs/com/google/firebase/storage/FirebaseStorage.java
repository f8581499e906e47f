/*
 * Stand-in for Firebase Storage's FirebaseStorage: the bucket is a local folder, named by the system
 * property "firebase.storage.dir" (default: "firebase-storage" under java.io.tmpdir). An object at the
 * path "/a/b" is the file <folder>/a/b.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("/");
    }

    static File folder() {
        return new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }
}
