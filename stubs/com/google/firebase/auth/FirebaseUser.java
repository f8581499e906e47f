/*
 * Stand-in for Firebase Auth's FirebaseUser: the user of one Facebook id, uid "fb" + that id. Its token
 * can be fetched while it is the signed-in user; re-authentication needs a credential of the same
 * Facebook user; delete() signs it out. Tasks are completed on the main looper.
 */
package com.google.firebase.auth;

import com.facebook.FacebookStubData;
import com.google.android.gms.tasks.Task;

import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseUser {

    private final String facebookId;

    FirebaseUser(String facebookId) {
        this.facebookId = facebookId;
    }

    static String facebookIdOf(AuthCredential credential) throws Exception {
        String id = FacebookStubData.userIdForToken(credential.accessToken);
        if (id == null) {
            throw new Exception("The Facebook access token is not valid");
        }
        return id;
    }

    public String getUid() {
        return "fb" + facebookId;
    }

    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        return FirebaseAuth.onMainLooper(new Callable<GetTokenResult>() {
            @Override
            public GetTokenResult call() throws Exception {
                if (!isSignedIn()) {
                    throw new Exception("The user is no longer signed in");
                }
                return new GetTokenResult(UUID.randomUUID().toString());
            }
        });
    }

    public Task<Void> reauthenticate(final AuthCredential credential) {
        return FirebaseAuth.onMainLooper(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!facebookIdOf(credential).equals(facebookId)) {
                    throw new Exception("The credential belongs to another user");
                }
                return null;
            }
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.onMainLooper(new Callable<Void>() {
            @Override
            public Void call() {
                if (isSignedIn()) {
                    FirebaseAuth.getInstance().signOut();
                }
                return null;
            }
        });
    }

    private boolean isSignedIn() {
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        return current != null && current.getUid().equals(getUid());
    }
}
