/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService: the service the app extends to hear of
 * a new token (onTokenRefresh). The token here never changes, so nothing calls it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
