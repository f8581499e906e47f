/*
 * Stand-in for the Facebook SDK's CallbackManager: the activity hands its results on to it. The login
 * stand-in signs in without an activity of its own, so no result is ever one of its results.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
