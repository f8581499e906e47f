/*
 * Stand-in for Firebase Auth's FirebaseAuth: signs in with a Facebook credential of the Facebook
 * stand-in. The token is resolved with com.facebook.FacebookStubData.userIdForToken; an unknown token
 * fails the task. The Firebase uid of a Facebook user is always "fb" + the Facebook id (e.g. "fb10001").
 * Tasks are completed on the main looper.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return onMainLooper(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                final FirebaseUser user = new FirebaseUser(FirebaseUser.facebookIdOf(credential));
                currentUser = user;
                return new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                };
            }
        });
    }

    public void signOut() {
        currentUser = null;
    }

    /** A task that runs the work on the main looper and completes with its result or exception. */
    static <T> Task<T> onMainLooper(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(work.call());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}
