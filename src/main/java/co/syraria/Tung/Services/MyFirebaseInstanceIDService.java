/*
 * Writes the device's push token under notification_tokens/<uid> in the Realtime Database whenever
 * Firebase issues a new one. The static method can also be called directly. It does nothing when
 * the token is null or no user is signed in, so a token refreshed before login is not stored this
 * way.
 */
package co.syraria.Tung.Services;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());
    }

    // Store the push token of the signed-in user where the push backend reads it
    public static void sendRegistrationToServer(String token) {
        if (token != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
            FirebaseDatabase.getInstance().getReference().child("notification_tokens").child(user_id).setValue(token);
        }
    }
}
