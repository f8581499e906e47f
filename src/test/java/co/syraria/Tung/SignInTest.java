/*
 * Signs a new user in from a fresh launch and checks the account built from the Facebook details.
 * The login view and a locked drawer show first; after signing in, the test waits until the cached
 * profile holds one image before it reads the stored summary.
 */
package co.syraria.Tung;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import java.util.Map;

import co.syraria.Tung.Services.SparkerSingleton;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppHarness {

    @Test
    public void newUserLogsInAndGetsFacebookDetails() throws Exception {
        setDeviceLocation(52.52, 13.405);
        launch();
        assertTrue(shown(activity.findViewById(R.id.login_view)));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        signIn();
        idleUntil(() -> SparkerSingleton.getInstance().currentUserProfile != null
                && SparkerSingleton.getInstance().currentUserProfile.images.size() == 1);

        assertEquals(ME, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertFalse(shown(activity.findViewById(R.id.login_view)));
        Map<?, ?> summary = (Map<?, ?>) get("user_summary/" + ME);
        assertEquals("Jonas", summary.get("name"));
        assertEquals(0L, summary.get("gender"));
        assertEquals(1L, summary.get("interested_in"));
        assertEquals("10001", summary.get("fb_id"));
        assertNotNull(summary.get("image"));
        // Only a lower bound on the age is checked, not an exact value.
        assertTrue(((Number) summary.get("age")).longValue() >= 35);
    }
}
