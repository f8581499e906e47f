/*
 * Checks that the chat screen and presence follow the database connection, and that the device's
 * push token is stored under the signed-in user's id once sign-in completes.
 */
package co.syraria.Tung;

import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectionTest extends AppHarness {

    @Test
    public void presenceAndChatFollowTheConnection() throws Exception {
        putMatch("d1", "fb10002", "Lena", System.currentTimeMillis(), 0, null, 0);
        signIn();
        openChat(0);
        View header = activity.findViewById(R.id.connecting_header);
        View send = activity.findViewById(R.id.send_message_button);
        assertFalse(shown(header));
        assertTrue(send.isEnabled());

        // Going offline shows the connecting header and disables sending; going online reverses
        // both.
        FirebaseDatabase.getInstance().goOffline();
        idle();
        assertTrue(shown(header));
        assertFalse(send.isEnabled());

        // Connected while signed in: presence is set, and the drop resets it
        FirebaseDatabase.getInstance().goOnline();
        idle();
        assertEquals(true, get("presence/" + ME));
        assertFalse(shown(header));
        assertTrue(send.isEnabled());
        FirebaseDatabase.getInstance().goOffline();
        idle();
        // After the drop, the stored presence reads false.
        assertEquals(false, get("presence/" + ME));
    }

    @Test
    public void pushTokenIsStoredForTheSignedInUser() throws Exception {
        signIn();
        // The token is written after sign-in without any UI event, so the test polls for it.
        idleUntil(() -> get("notification_tokens/" + ME) != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), get("notification_tokens/" + ME));
    }
}
