/*
 * Stand-in for the Facebook SDK's LoginManager: signs in the device's Facebook user (from the sign-in
 * service's stub data, FacebookStubData), issues a token with the requested permissions (public_profile is
 * always granted, as by Facebook) and reports to the registered callback on the main looper.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookStubData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Set<String> granted = new HashSet<>(permissions);
        granted.add("public_profile");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String userId = FacebookStubData.deviceUserId();
                if (userId == null || FacebookStubData.user(userId) == null) {
                    if (callback != null) {
                        callback.onError(new FacebookException("No Facebook user is signed in on this device"));
                    }
                    return;
                }
                AccessToken token = new AccessToken(FacebookStubData.issueToken(userId), userId, granted);
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
