/*
 * Stand-in for Firebase Storage's OnProgressListener: told of an upload's progress on the main looper.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
