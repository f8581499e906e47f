/*
 * Checks ad placement end to end. Twelve pending likes are seeded, then an ad must appear on the
 * swipe screen and on a profile opened from the top card. An interstitial dialog must appear only
 * on the eleventh pass, after ten passes that show nothing. assertAd advances the main looper 30
 * seconds before each check, and swipeLeft lets 300 ms pass per swipe.
 */
package co.syraria.Tung;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import co.syraria.Tung.Fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppHarness {

    @Test
    public void nativeAdsShowAndInterstitialFollowsTheSwipes() throws Exception {
        // Twelve women who liked me fill the deck; a returning user gets no first-launch screen
        for (int i = 0; i < 12; i++) {
            Map<String, Object> summary = new HashMap<>();
            summary.put("name", "Woman " + i);
            summary.put("age", 25);
            summary.put("gender", 1);
            // Each user needs a summary to display and a pending entry for the signed-in user; the
            // index suffix keeps the twelve ids distinct.
            put("user_summary/fb2000" + i, summary);
            put("pending/" + ME + "/fb2000" + i, true);
        }
        returningUser();
        setDeviceLocation(52.52, 13.405);
        signIn();
        idleUntil(() -> activity.swipeFragment.cardStack.getChildCount() > 0);
        assertAd(activity.findViewById(R.id.ad_container));

        // The last child of the stack is taken as the top card; clicking it opens that user's
        // profile.
        activity.swipeFragment.cardStack.getChildAt(activity.swipeFragment.cardStack.getChildCount() - 1).performClick();
        idle();
        assertAd(((ProfileFragment) current()).getView().findViewById(R.id.ad_container));
        current().getView().findViewById(R.id.back_button).performClick();
        idle();

        // More than the remote config's "interstitial_swipes" (10 by default) swipes show the interstitial
        for (int i = 0; i < 10; i++) {
            swipeLeft();
        }
        // After exactly ten passes no dialog exists yet; the eleventh pass is the first to exceed
        // the threshold.
        assertNull(ShadowDialog.getLatestDialog());
        swipeLeft();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
    }

    private void swipeLeft() {
        activity.findViewById(R.id.pass_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    // An ad shows, and a refresh after 30 seconds takes its place
    private static void assertAd(ViewGroup container) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, container.getChildCount());
        assertTrue(shown(container));
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
    }
}
