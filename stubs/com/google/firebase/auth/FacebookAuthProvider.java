/*
 * Stand-in for Firebase Auth's FacebookAuthProvider: makes a credential of a Facebook access token.
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
