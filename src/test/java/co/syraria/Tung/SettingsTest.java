/*
 * Drives the settings screen through the test harness: a helper seeds a signed-in user and two
 * nearby profiles, waits for the swipe deck and opens settings from the menu. Each test then
 * changes controls, logs out or deletes the account, and checks both the views and the database
 * paths. Static AppConfig flags and the default locale that a test changes are put back after each
 * test, since they outlive it.
 */
package co.syraria.Tung;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import co.syraria.Tung.Fragments.SettingsFragment;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.Services.SparkerSingleton;

import com.google.firebase.auth.FirebaseAuth;

import io.apptik.widget.MultiSlider;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppHarness {

    /**
     * Roots under which the account's own entry must be gone after deletion; the delete test
     * passes each root as the assertion message, so a failure names the path that was left behind.
     */
    private static final String[] USER_DATA = {"user_summary", "user_profile", "m_for_m", "m_for_w", "w_for_m",
            "w_for_w", "swiped", "pending", "user_dialogs"};
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        AppConfig.enableCredits = false;
        Locale.setDefault(locale);
    }

    // Me: a man who wants to see women, Lena (a woman for men) and Max (a man for women) nearby
    private void signInNearLenaAndMax() throws Exception {
        // Paths read as who is listed for whom: a man wanting women is shown entries of w_for_m,
        // so the deck wait expects exactly the woman's card, which proves the m_for_w entry is
        // left out.
        setDeviceLocation(52.52, 13.405);
        returningUser();
        put("user_summary/" + ME, map("name", "Jonas", "age", 35, "gender", 0, "interested_in", 1));
        put("user_summary/fb10002", map("name", "Lena", "age", 27, "gender", 1, "interested_in", 0));
        put("user_summary/fb10007", map("name", "Max", "age", 29, "gender", 0, "interested_in", 1));
        put("w_for_m/fb10002", map("l", Arrays.asList(52.53, 13.41)));
        put("m_for_w/fb10007", map("l", Arrays.asList(52.51, 13.40)));
        signIn();
        idleUntil(() -> deck().equals(Arrays.asList("Lena - 27")));
        activity.findViewById(R.id.menu_settings_button).performClick();
        idle();
        assertTrue(current() instanceof SettingsFragment);
    }

    @Test
    public void changedSettingsAreSavedAndReloadTheCards() throws Exception {
        // Germany counts as metric, and the "80km" label checked below depends on that.
        Locale.setDefault(Locale.GERMANY);
        signInNearLenaAndMax();
        SwitchCompat men = activity.findViewById(R.id.show_men_switch);
        SwitchCompat women = activity.findViewById(R.id.show_women_switch);
        // The controls mirror the seeded summary: gender 0 checks the man button, and
        // interested_in 1 turns on women only.
        assertTrue(women.isChecked() && !men.isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.gender_man)).isChecked());
        // With credits off and no save button shown, changes have to be stored without an explicit
        // save step.
        assertFalse(shown(activity.findViewById(R.id.credits_button)));
        assertFalse(shown(activity.findViewById(R.id.save_button)));

        activity.findViewById(R.id.gender_woman).performClick();
        men.performClick();
        women.performClick();
        ((MultiSlider) activity.findViewById(R.id.distance_slider)).getThumb(0).setValue(80);
        MultiSlider ages = activity.findViewById(R.id.age_range_slider);
        ages.getThumb(1).setValue(40);
        ages.getThumb(0).setValue(21);
        assertEquals("80km", ((TextView) activity.findViewById(R.id.distance_label)).getText().toString());
        assertEquals("21 - 40", ((TextView) activity.findViewById(R.id.age_range_label)).getText().toString());
        // These values are already stored before leaving the screen: gender 1 wanting 0 moves the
        // user's own entry from m_for_w to w_for_m. Numbers read back as Long, hence 1L and 0L.
        Map<?, ?> summary = (Map<?, ?>) get("user_summary/" + ME);
        assertEquals(1L, summary.get("gender"));
        assertEquals(0L, summary.get("interested_in"));
        assertNotNull(get("w_for_m/" + ME));
        assertNull(get("m_for_w/" + ME));

        // Leaving settings reloads the deck, which for a woman wanting men now comes from m_for_w,
        // so only the man's card remains; age and distance are checked only after this.
        activity.onBackPressed();
        idleUntil(() -> deck().equals(Arrays.asList("Max - 29")));
        assertEquals(map("minAge", 21L, "maxAge", 40L, "maxDistance", 80L), get("user_settings/" + ME));
    }

    @Test
    public void logOutLeavesNoListenerAndCreditsShowWhenEnabled() throws Exception {
        AppConfig.enableCredits = true;
        signInNearLenaAndMax();
        assertTrue(shown(activity.findViewById(R.id.credits_button)));

        activity.findViewById(R.id.logout_button).performClick();
        idle();
        assertTrue(shown(activity.findViewById(R.id.login_view)));
        assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(SparkerSingleton.getInstance().currentUserProfile);
        assertTrue(MyApplication.activeFirebaseChildListeners.isEmpty());
        assertTrue(MyApplication.activeFirebaseValueListeners.isEmpty());
        // A new chat of the old user reaches nobody
        put("dialogs/d9", map("created_at", 1L, "occupants", map(ME, 0, "fb10002", 0)));
        put("user_dialogs/" + ME + "/d9", true);
        idle();
        assertTrue(ChatService.getInstance().dialogs.isEmpty());
    }

    @Test
    public void deletingTheAccountRemovesAllUserDataAndItsChats() throws Exception {
        // Seeds what deletion must reach or spare: chat d1 with the user and a message in it, chat
        // d2 between two other users, and swiped and pending entries.
        put("dialogs/d1", map("created_at", 1L, "occupants", map(ME, 0, "fb10002", 0)));
        put("messages/d1/m1", map("text", "Hi", "sender_id", "fb10002", "date_sent", 2L));
        put("user_dialogs/" + ME + "/d1", true);
        put("dialogs/d2", map("created_at", 1L, "occupants", map("fb10002", 0, "fb10007", 0)));
        put("swiped/" + ME + "/fb10005", true);
        put("pending/" + ME + "/fb10003", true);
        signInNearLenaAndMax();
        put("user_profile/" + ME + "/bio", "Hello");
        deleteAccount();
        for (String list : USER_DATA) {
            assertNull(list, get(list + "/" + ME));
        }
        // Only chats the user is in are removed, together with their messages; d2 and the other
        // user's summary must stay.
        assertNull(get("dialogs/d1"));
        assertNull(get("messages/d1"));
        assertNotNull(get("dialogs/d2"));
        assertNotNull(get("user_summary/fb10002"));
    }

    @Test
    public void deletingAnAccountWithoutChatsStillDeletesIt() throws Exception {
        signInNearLenaAndMax();
        deleteAccount();
        assertNull(get("user_summary/" + ME));
        assertNull(get("w_for_m/" + ME));
    }

    @Test
    public void aFailedReAuthenticationKeepsTheAccount() throws Exception {
        signInNearLenaAndMax();
        // The current Facebook token is swapped for one whose token string is "expired" for user
        // 10001 before confirming; the checks after it expect the summary, the list entry and the
        // signed-in user all to be kept.
        com.facebook.AccessToken.setCurrentAccessToken(new com.facebook.AccessToken("expired", "10001", Collections.<String>emptyList()));
        confirmDelete();
        idle();
        assertNotNull(get("user_summary/" + ME));
        assertNotNull(get("m_for_w/" + ME));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(shown(activity.findViewById(R.id.login_view)));
    }

    private void confirmDelete() {
        activity.findViewById(R.id.delete_account_button).performClick();
        idle();
        // The idle after the click lets the dialog fragment be added before it is looked up by its
        // tag.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("user_delete_confirm_dialog");
        confirm.getView().findViewById(R.id.positive_button).performClick();
    }

    private void deleteAccount() throws Exception {
        confirmDelete();
        idleUntil(() -> shown(activity.findViewById(R.id.login_view)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // The names on the cards of the deck
    private List<String> deck() {
        // cardStack can be null before the swipe fragment has built its views, and the loop guard
        // treats that as an empty deck; sorting makes the result independent of the order the
        // cards are stacked in.
        List<String> names = new ArrayList<>();
        ViewGroup cards = activity.swipeFragment.cardStack;
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
            names.add(((TextView) cards.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
        Collections.sort(names);
        return names;
    }
}
