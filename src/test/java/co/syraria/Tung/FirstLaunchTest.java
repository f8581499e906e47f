/*
 * Follows a user with no stored profile from sign-in through the first-launch screens. The
 * edit-profile screen opens after the sign-in picture upload, then settings, which refuses to save
 * until a gender and whom to show are chosen. Valid settings lead to the swipe screen, with the
 * choices written to user_summary and the user placed in one GeoFire list.
 */
package co.syraria.Tung;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import co.syraria.Tung.Fragments.EditProfileFragment;
import co.syraria.Tung.Fragments.SettingsFragment;
import co.syraria.Tung.Services.SparkerSingleton;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstLaunchTest extends AppHarness {

    @Test
    public void newUserGoesThroughEditProfileAndSettingsToTheSwipeScreen() throws Exception {
        setDeviceLocation(52.52, 13.405);
        signIn();
        // The Facebook picture is uploaded first, then the first-launch screen opens 2 s later
        idleUntil(() -> SparkerSingleton.getInstance().currentUserProfile != null
                && SparkerSingleton.getInstance().currentUserProfile.images.size() == 1);
        // Moves the main looper clock past the 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(current() instanceof EditProfileFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        Button next = activity.findViewById(R.id.save_button);
        assertEquals("Next", next.getText().toString());

        next.performClick();
        idle();
        assertTrue(current() instanceof SettingsFragment);
        // In first launch, settings offers save and hides logout.
        assertTrue(shown(activity.findViewById(R.id.save_button)));
        assertTrue(!shown(activity.findViewById(R.id.logout_button)));

        // Neither gender nor interest chosen: the gender is asked first, then whom to show
        activity.findViewById(R.id.save_button).performClick();
        idle();
        // Each refusal shows an alert tagged by its cause; alertMessage reads and closes it so the
        // next save can show another.
        assertEquals(app().getString(R.string.settings_gender_error), alertMessage("user_settings_no_gender_alert"));
        activity.findViewById(R.id.gender_woman).performClick();
        activity.findViewById(R.id.save_button).performClick();
        idle();
        assertEquals(app().getString(R.string.settings_interestedin_error), alertMessage("user_settings_no_interesed_in_alert"));
        assertTrue(current() instanceof SettingsFragment);

        activity.findViewById(R.id.show_men_switch).performClick();
        activity.findViewById(R.id.save_button).performClick();
        idle();
        assertTrue(current() == activity.swipeFragment);
        Map<?, ?> summary = (Map<?, ?>) get("user_summary/" + ME);
        // Woman is stored as gender 1 and showing men as interested_in 0, which puts the user in
        // w_for_m only.
        assertEquals(1L, summary.get("gender"));
        assertEquals(0L, summary.get("interested_in"));
        assertTrue(get("w_for_m/" + ME) != null);
        assertEquals(null, get("m_for_w/" + ME));
    }

    private String alertMessage(String tag) {
        // Reads the message before dismissing the alert, then idles so the dismissal completes
        // before the next click.
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        String message = ((TextView) alert.getView().findViewById(R.id.message_text_view)).getText().toString();
        alert.dismiss();
        idle();
        return message;
    }
}
