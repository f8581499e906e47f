/*
 * Stand-in for Firebase Storage's StorageReference: a normalised object path ("/user_images/uid/x";
 * empty segments ignored) in the local folder of FirebaseStorage. Tasks complete on the main looper.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                normalized.append('/').append(part);
            }
        }
        this.path = normalized.length() == 0 ? "/" : normalized.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    public String getPath() {
        return path;
    }

    /** Deletes the stored file; fails when there is none. */
    public Task<Void> delete() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File file = file();
                if (file.isFile() && file.delete()) {
                    source.setResult(null);
                } else {
                    source.setException(new FileNotFoundException("Object does not exist at location " + path));
                }
            }
        });
        return source.getTask();
    }

    /** Copies the local file (a file: Uri) into the bucket, reporting progress. */
    public UploadTask putFile(Uri file, StorageMetadata metadata) {
        return new UploadTask(new File(file.getPath()), file());
    }

    File file() {
        return new File(FirebaseStorage.folder(), path);
    }
}
