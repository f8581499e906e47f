/*
 * Stand-in for Firebase Storage's UploadTask: a Task of the Tasks API (its state is that of a
 * TaskCompletionSource's task) that copies a local file into the bucket in 64 KB chunks on the main
 * looper, telling the progress listeners the bytes copied after each chunk, and succeeds once the file
 * is stored. The listener adders return the UploadTask, so they chain.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Only the chained listener adders are here; Firebase's UploadTask also offers pause(), resume()
 * and cancel(), which this class lacks.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private static final int CHUNK_SIZE = 64 * 1024;

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    /**
     * This snapshot carries only the two byte counts, whereas the Firebase snapshot also gives the
     * upload's metadata, its storage reference and its task.
     */
    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    UploadTask(final File from, final File to) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The file copying itself runs on the main looper, one chunk per posted message, whereas
        // the Firebase SDK does its transfer work off the main thread and only delivers the
        // callbacks there.
        handler.post(new Runnable() {
            private final File part = new File(to.getPath() + ".part");
            private final byte[] buffer = new byte[CHUNK_SIZE];
            private InputStream in;
            private OutputStream out;
            private long total;
            private long done;

            @Override
            public void run() {
                try {
                    if (in == null) {
                        total = from.length();
                        in = new FileInputStream(from);
                        to.getParentFile().mkdirs();
                        out = new FileOutputStream(part);
                    }
                    int count = in.read(buffer);
                    if (count > 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        TaskSnapshot snapshot = new TaskSnapshot(done, total);
                        for (OnProgressListener<? super TaskSnapshot> listener : new ArrayList<>(progressListeners)) {
                            listener.onProgress(snapshot);
                        }
                        handler.post(this);
                        return;
                    }
                    close();
                    if (!part.renameTo(to)) {
                        throw new IOException("Could not store " + to);
                    }
                    source.setResult(new TaskSnapshot(done, total));
                } catch (IOException e) {
                    close();
                    part.delete();
                    source.setException(e);
                }
            }

            private void close() {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ignored) {
                }
            }
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        // With no cancel() in this class, nothing cancels the source's task, so this stays false;
        // a Firebase upload reports true here after a cancel.
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }
}
