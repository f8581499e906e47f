/*
 * Drives the signed-in app through locating the device, dealing nearby people onto the swipe deck,
 * liking, passing, rewinding, the like limit and matching. Each test seeds the database with
 * person and locateInBerlin before signIn, because the deck is built from what is stored at
 * sign-in. deck pumps the app until it settles, then reads the adapter in deal order. topCardName
 * reads the view on top of the stack. restoreConfig puts the static like-limit settings back after
 * every test.
 */
package co.syraria.Tung;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.TextView;

import co.syraria.Tung.Fragments.ChatFragment;
import co.syraria.Tung.Fragments.MatchedFragment;
import co.syraria.Tung.Fragments.SwipeFragment;
import co.syraria.Tung.Models.UserProfile;

import com.daprlabs.cardstack.SwipeDeck;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Locate and find people, swipe, match
public class DeckTest extends AppHarness {

    /**
     * Device position for every test here; person places others due north of it, so distance grows
     * with km alone.
     */
    static final double LAT = 52.52, LON = 13.405;

    // A person near the device: north of it by the given km, in the given geo list
    static void person(String uid, String name, long age, long gender, long interestedIn, String list, double km) {
        // Summary fields the deal reads; gender and interested_in use the same codes as the list
        // names, so gender 1 with interested_in 0 belongs in w_for_m.
        Map<String, Object> summary = new HashMap<>();
        summary.put("name", name);
        summary.put("age", age);
        summary.put("gender", gender);
        summary.put("interested_in", interestedIn);
        put("user_summary/" + uid, summary);
        // One degree of latitude is about 111.2 km, so km / 111.2 is the northward offset in
        // degrees: 12 km gives about 0.108 degrees. GeoFire writes the position under list/uid.
        new GeoFire(FirebaseDatabase.getInstance().getReference(list)).setLocation(uid, new GeoLocation(LAT + km / 111.2, LON));
        // Lets the writes land before the caller signs in, so they are present when the deck is
        // built.
        idle();
    }

    static void locateInBerlin() {
        setDeviceLocation(LAT, LON);
        // Queues the reverse-geocoding answer for the device position, which is where the stored
        // location name "Berlin, Germany" comes from.
        GeocoderAnswers.here.add(GeocoderAnswers.address("Berlin", "Germany", LAT, LON));
    }

    List<String> deck() throws Exception {
        SwipeFragment swipe = activity.swipeFragment;
        // Alternates main-looper idling with real sleeps, 30 rounds of at least 5 ms, so work that
        // completes in real time is delivered and processed before the adapter is read.
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(5);
        }
        List<String> names = new ArrayList<>();
        // Names come out in adapter order, which is the order the cards are dealt.
        for (int i = 0; i < swipe.adapter.getCount(); i++) {
            names.add(((UserProfile) swipe.adapter.getItem(i)).name);
        }
        return names;
    }

    String topCardName() {
        SwipeDeck cardStack = activity.swipeFragment.cardStack;
        // The last child of the SwipeDeck is the top card; its name label shows name and age
        // joined by " - ".
        return ((TextView) cardStack.getChildAt(cardStack.getChildCount() - 1).findViewById(R.id.nameTextView)).getText().toString();
    }

    @After
    public void restoreConfig() {
        // AppConfig fields are static and outlive a test, so a limit set by
        // likeLimitShowsTheCountdown would otherwise reach later tests in the same process.
        AppConfig.shouldLimitLikes = false;
        AppConfig.likeLimit = 25;
    }

    @Test
    public void locatesMeAndDealsNearbyPeople() throws Exception {
        locateInBerlin();
        person("fb2", "Lena", 27, 1, 0, "w_for_m", 0.3);
        person("fb3", "Mia", 24, 1, 0, "w_for_m", 12);
        signIn();

        // Nearest first: the 0.3 km person comes before the 12 km one, and both are dealt.
        assertEquals(Collections.singletonList("Lena"), deck().subList(0, 1));
        assertEquals(2, deck().size());
        assertEquals("Lena - 27", topCardName());
        // Sign-in stores the device position and the geocoded name in the user's own profile.
        Map<?, ?> profile = (Map<?, ?>) get("user_profile/" + ME);
        assertEquals("Berlin, Germany", profile.get("locationName"));
        assertEquals(LAT, (Double) ((Map<?, ?>) profile.get("location")).get("lat"), 1e-9);
        // The user is listed in m_for_w; "l" is the child where GeoFire keeps the coordinates.
        assertNotNull(get("m_for_w/" + ME + "/l"));
    }

    @Test
    public void cardFiltersAndRadiusGrowth() throws Exception {
        locateInBerlin();
        // Ages 20 to 30 and at most 20 km. Each person below breaks one rule except InRange and
        // Far.
        Map<String, Object> settings = new HashMap<>();
        settings.put("minAge", 20L);
        settings.put("maxAge", 30L);
        settings.put("maxDistance", 20L);
        put("user_settings/" + ME, settings);
        put("user_summary/" + ME, Collections.singletonMap("name", "Jonas"));
        person("fb2", "InRange", 27, 1, 0, "w_for_m", 1);
        person("fb3", "TooYoung", 19, 1, 0, "w_for_m", 1);
        person("fb4", "TooOld", 31, 1, 0, "w_for_m", 1);
        person("fb5", "Swiped", 25, 1, 0, "w_for_m", 1);
        // Already swiped, so this one is excluded although every other field fits.
        put("swiped/" + ME + "/fb5", true);
        // Listed in m_for_m and w_for_w, these two are outside the list the deck reads, so gender
        // and interest exclude them.
        person("fb6", "Man", 25, 0, 0, "m_for_m", 1);
        person("fb7", "WomenOnly", 25, 1, 1, "w_for_w", 1);
        person("fb8", "Far", 25, 1, 0, "w_for_m", 18);
        // 25 km is past the 20 km maxDistance, while 18 km is inside it.
        person("fb9", "TooFar", 25, 1, 0, "w_for_m", 25);
        // The user's own entry in the searched list must not come back as a card.
        new GeoFire(FirebaseDatabase.getInstance().getReference("w_for_m")).setLocation(ME, new GeoLocation(LAT, LON));
        signIn();

        // An exact list: only the two that pass every filter, nearer first.
        assertEquals(java.util.Arrays.asList("InRange", "Far"), deck());
    }

    @Test
    public void likePassAndRewind() throws Exception {
        returningUser();
        locateInBerlin();
        person("fb2", "Lena", 27, 1, 0, "w_for_m", 0.2);
        person("fb3", "Mia", 24, 1, 0, "w_for_m", 0.4);
        signIn();
        assertEquals(2, deck().size());

        // Offline, a like is turned back: the card stays and nothing is recorded
        FirebaseDatabase.getInstance().goOffline();
        activity.findViewById(R.id.like_button).performClick();
        assertEquals(java.util.Arrays.asList("Lena", "Mia"), deck());
        assertNull(get("swiped/" + ME + "/fb2"));
        FirebaseDatabase.getInstance().goOnline();

        // Like by button
        activity.findViewById(R.id.like_button).performClick();
        assertEquals(Collections.singletonList("Mia"), deck());
        // A like writes three records: swiped and liked under the user, and a pending entry under
        // the liked person keyed by the user.
        assertEquals(true, get("swiped/" + ME + "/fb2"));
        assertEquals(true, get("liked/" + ME + "/fb2"));
        assertEquals(true, get("pending/fb2/" + ME));

        // Pass by dragging the card to the left
        SwipeDeck cardStack = activity.swipeFragment.cardStack;
        long time = SystemClock.uptimeMillis();
        // Starts at the card centre and moves left by x/6 per step over 10 steps, ending at x -
        // 10x/6. For a 480 px wide stack that runs from 240 to -160, past the left edge, which the
        // deck takes as a pass.
        float x = cardStack.getWidth() / 2f, y = cardStack.getHeight() / 2f;
        cardStack.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            cardStack.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x - step * x / 6, y, 0));
        }
        // The gesture ends 120 ms after it began, at the same point as the last move.
        cardStack.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x - 10 * x / 6, y, 0));
        assertTrue(deck().isEmpty());
        assertEquals(true, get("swiped/" + ME + "/fb3"));
        // A pass is recorded as swiped only, with no like.
        assertNull(get("liked/" + ME + "/fb3"));

        // Rewind brings the passed card back on top, once
        activity.findViewById(R.id.rewind_button).performClick();
        // After two presses the deck still holds just the one card brought back.
        activity.findViewById(R.id.rewind_button).performClick();
        assertEquals(Collections.singletonList("Mia"), deck());
        assertEquals("Mia - 24", topCardName());
    }

    @Test
    public void likeLimitShowsTheCountdown() throws Exception {
        // Two likes are allowed; restoreConfig resets both fields after the test.
        AppConfig.shouldLimitLikes = true;
        AppConfig.likeLimit = 2;
        locateInBerlin();
        person("fb2", "Lena", 27, 1, 0, "w_for_m", 0.2);
        person("fb3", "Mia", 24, 1, 0, "w_for_m", 0.3);
        person("fb4", "Sophie", 31, 1, 0, "w_for_m", 0.4);
        signIn();
        assertEquals(3, deck().size());

        activity.findViewById(R.id.like_button).performClick();
        deck();
        // Under the limit, no lift time is stored.
        assertNull(get("user_settings/" + ME + "/likeLimitLifted"));
        activity.findViewById(R.id.like_button).performClick();
        deck();
        // Reaching the limit stores the time it lifts, in seconds, and resets the counter to zero.
        long lifted = (Long) get("user_settings/" + ME + "/likeLimitLifted");
        // Expected value is now in seconds plus likeLimitTime, with 5 seconds of slack for the
        // time that passed since the write.
        assertEquals(System.currentTimeMillis() / 1000 + AppConfig.likeLimitTime, lifted, 5);
        assertEquals(0L, get("user_settings/" + ME + "/numberLiked"));

        // The third like is refused: the card stays and the countdown shows
        activity.findViewById(R.id.like_button).performClick();
        assertEquals(Collections.singletonList("Sophie"), deck());
        assertNull(get("liked/" + ME + "/fb4"));
        DialogFragment limit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_like_limit");
        TextView label = limit.getView().findViewById(R.id.like_limit_timer);
        String timer = label.getText().toString();
        // Shown as hh:mm:ss with 11 or 12 in the hours field and minutes and seconds from 00 to
        // 59.
        assertTrue(timer, timer.matches("1[12]:[0-5]\\d:[0-5]\\d"));

        // Closed early, its countdown stops
        limit.getDialog().onBackPressed();
        // Three seconds of looper time pass; a running countdown would have changed the label.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(timer, label.getText().toString());
    }

    // A profile whose full profile has no location yet, as the saved deck parcels it
    @Test
    public void profileWithoutLocationParcels() {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Only a name is given, so location is still unset when the profile is written.
        new UserProfile("fb2", Collections.<String, Object>singletonMap("name", "Lena")).writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first written field.
        parcel.setDataPosition(0);
        UserProfile copy = UserProfile.CREATOR.createFromParcel(parcel);
        assertEquals("Lena", copy.name);
        assertNull(copy.location);
    }

    @Test
    public void pendingLikerComesFirstOnceAndALikeMatches() throws Exception {
        locateInBerlin();
        person("fb3", "Mia", 24, 1, 0, "w_for_m", 0.2);
        // The pending fb2 is farther away (0.4 km against 0.2 km) but is still dealt first.
        person("fb2", "Lena", 27, 1, 0, "w_for_m", 0.4);
        put("pending/" + ME + "/fb2", true);
        signIn();
        assertEquals(java.util.Arrays.asList("Lena", "Mia"), deck());

        activity.findViewById(R.id.like_button).performClick();
        deck();
        // Liking someone who already liked the user is a match, and that pending entry under the
        // user is removed.
        assertNull(get("pending/" + ME + "/fb2"));
        Map<?, ?> myDialogs = (Map<?, ?>) get("user_dialogs/" + ME);
        // The dialog id is the single key under the user's user_dialogs, and the other side holds
        // the same key.
        String dialogId = (String) myDialogs.keySet().iterator().next();
        assertEquals(true, get("user_dialogs/fb2/" + dialogId));
        Map<?, ?> occupants = (Map<?, ?>) get("dialogs/" + dialogId + "/occupants");
        assertEquals(2, occupants.size());
        assertTrue(occupants.containsKey("fb2") && occupants.containsKey(ME));

        // The match screen leads to the chat with her
        MatchedFragment matched = (MatchedFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_matched");
        assertTrue(((TextView) matched.getView().findViewById(R.id.message_text_view)).getText().toString().contains("Lena"));
        matched.getView().findViewById(R.id.chat_button).performClick();
        idle();
        assertEquals(dialogId, ((ChatFragment) current()).dialog.getDialog_id());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
