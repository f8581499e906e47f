/*
 * Opens the profile behind a dealt card and checks what it shows and does: name, distance, bio,
 * photos, reporting, photo likes, and the mutual friends and likes lists. openLenasProfile seeds
 * one person 2 km north with a summary photo and one more profile photo, signs in as a returning
 * user and clicks the top card. Tests seed extra data before calling it, because that data must
 * exist before signIn. withTag finds the like and count controls that a photo's page marks with
 * the photo's path.
 */
package co.syraria.Tung;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Fragments.ImageLikesFragment;
import co.syraria.Tung.Fragments.ProfileFragment;
import co.syraria.Tung.Models.UserProfile;

import com.daprlabs.cardstack.SwipeDeck;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// A card's profile, photo likes, mutual friends and likes
public class ProfileTest extends AppHarness {

    /**
     * Storage path of the summary photo; it is also the key under image_likes and the tag on its
     * page controls.
     */
    static final String PHOTO = "/user_images/fb2/a";

    // Lena, 2 km away, with a bio, two photos and her Facebook id; the deck shows her
    View openLenasProfile() throws Exception {
        returningUser();
        DeckTest.locateInBerlin();
        DeckTest.person("fb2", "Lena", 27, 1, 0, "w_for_m", 2);
        put("user_summary/fb2/fb_id", "10002");
        put("user_summary/fb2/image", PHOTO);
        Map<String, Object> profile = new HashMap<>();
        profile.put("bio", "Hi, I'm Lena");
        profile.put("images", Arrays.asList("/user_images/fb2/b"));
        profile.put("locationName", "Berlin");
        // 2 km north, the same offset person uses, so the stored location agrees with the GeoFire
        // one.
        profile.put("location", map("lat", DeckTest.LAT + 2 / 111.2, "lon", DeckTest.LON));
        put("user_profile/fb2", profile);
        signIn();
        // Waits until the single card is dealt before touching the stack.
        idleUntil(() -> activity.swipeFragment.adapter.getCount() == 1);

        SwipeDeck cardStack = activity.swipeFragment.cardStack;
        // The last child is the top card, and clicking it opens the profile.
        cardStack.getChildAt(cardStack.getChildCount() - 1).performClick();
        idle();
        return ((ProfileFragment) current()).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, parent before children. For PHOTO this yields the like toggle first and the
     * Button with the count second.
     */
    static List<View> withTag(View view, Object tag) {
        List<View> found = new ArrayList<>();
        if (tag.equals(view.getTag())) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found.addAll(withTag(((android.view.ViewGroup) view).getChildAt(i), tag));
            }
        }
        return found;
    }

    @Test
    public void cardProfileShowsThePersonAndReportsThem() throws Exception {
        // She liked me: dealt from pending/, her distance comes from her loaded profile
        put("pending/" + ME + "/fb2", true);
        View view = openLenasProfile();
        idle();

        // Name, age and location name are joined with commas.
        assertEquals("Lena, 27, Berlin", text(view, R.id.name_age_label));
        // 2 km is about 1.24 miles, shown with one decimal.
        assertEquals("1.2 miles away", text(view, R.id.distance_label));
        assertEquals("About Lena", text(view, R.id.bio_heading_label));
        assertEquals("Hi, I'm Lena", text(view, R.id.bio_label));
        // Two pages: the summary photo and the one profile image.
        assertEquals(2, ((ViewPager) view.findViewById(R.id.image_pager)).getAdapter().getCount());
        assertTrue(shown(view.findViewById(R.id.like_button)) && shown(view.findViewById(R.id.pass_button)));
        assertFalse(shown(view.findViewById(R.id.edit_button)));

        // Reporting records it, confirms, and passes the card
        view.findViewById(R.id.report_button).performClick();
        idle();
        Map<?, ?> reports = (Map<?, ?>) get("report/fb2");
        // The report is stored under a generated key below report/fb2 and records who reported.
        assertEquals(ME, ((Map<?, ?>) reports.values().iterator().next()).get("reported_by"));
        View alert = activity.getSupportFragmentManager().findFragmentByTag("user_reported_dialog").getView();
        assertEquals("Profile reported", text(alert, R.id.title_text_view));
        alert.findViewById(R.id.neutral_button).performClick();
        // 300 ms of looper time for the pass that follows closing the dialog.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        idle();
        assertEquals(true, get("swiped/" + ME + "/fb2"));
        // A report passes the card: swiped, with no like.
        assertNull(get("liked/" + ME + "/fb2"));
        assertEquals(0, activity.swipeFragment.adapter.getCount());
    }

    @Test
    public void photoLikesCountAndListWhoLiked() throws Exception {
        put("user_summary/fb3", java.util.Collections.singletonMap("name", "Mia"));
        Map<String, Object> like = new HashMap<>();
        like.put("likeCount", 1);
        like.put("likes", java.util.Collections.singletonMap("fb3", true));
        // Starts with one like, from fb3, on the summary photo.
        put("image_likes" + PHOTO, like);
        View view = openLenasProfile();
        View pager = view.findViewById(R.id.image_pager);
        assertEquals("1 like", ((Button) withTag(pager, PHOTO).get(1)).getText().toString());

        // Tapping the toggle adds the user's like: the count goes from 1 to 2 and the user's id is
        // recorded.
        withTag(pager, PHOTO).get(0).performClick();
        idle();
        assertEquals(2L, get("image_likes" + PHOTO + "/likeCount"));
        assertEquals(true, get("image_likes" + PHOTO + "/likes/" + ME));
        assertTrue(withTag(pager, PHOTO).get(0).isSelected());
        assertEquals("2 likes", ((Button) withTag(pager, PHOTO).get(1)).getText().toString());

        // Who liked it
        withTag(pager, PHOTO).get(1).performClick();
        idle();
        ListView likers = (ListView) ((ImageLikesFragment) current()).getView().findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < likers.getAdapter().getCount(); i++) {
            names.add(((UserProfile) likers.getAdapter().getItem(i)).name);
        }
        // Sorted so the check does not depend on load order; the user's own name appears beside
        // fb3's.
        java.util.Collections.sort(names);
        assertEquals(Arrays.asList("Jonas", "Mia"), names);

        // Unlike
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        // The pager is looked up again from the profile that is now on top.
        pager = ((ProfileFragment) current()).getView().findViewById(R.id.image_pager);
        withTag(pager, PHOTO).get(0).performClick();
        idle();
        // Tapping again removes the like: 2 goes back to 1 and the user's entry is deleted.
        assertEquals(1L, get("image_likes" + PHOTO + "/likeCount"));
        assertNull(get("image_likes" + PHOTO + "/likes/" + ME));
        assertFalse(withTag(pager, PHOTO).get(0).isSelected());
        assertEquals("1 like", ((Button) withTag(pager, PHOTO).get(1)).getText().toString());
        // Back on the profile, her mutual friends show once
        assertEquals(2, ((RecyclerView) current().getView().findViewById(R.id.mutual_friends_view)).getAdapter().getItemCount());

        // Leaving the list before the likers load
        withTag(pager, PHOTO).get(1).performClick();
        // No idle between opening the list and leaving it, so the likers arrive after the list is
        // gone; the profile must still be current.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(current() instanceof ProfileFragment);
    }

    @Test
    public void mutualFriendsAndLikesFromFacebook() throws Exception {
        View view = openLenasProfile();
        idle();

        assertEquals("2 mutual friends", text(view, R.id.mutual_friends_heading));
        assertTrue(shown(view.findViewById(R.id.mutual_friends_view)));
        assertEquals(2, ((RecyclerView) view.findViewById(R.id.mutual_friends_view)).getAdapter().getItemCount());
        assertEquals("1 mutual likes", text(view, R.id.mutual_likes_heading));
        assertEquals(1, ((RecyclerView) view.findViewById(R.id.mutual_likes_view)).getAdapter().getItemCount());
        // Nothing is written under mutual_friends/rec.
        assertNull(get("mutual_friends/rec"));

        // Leaving her profile before the answer arrives
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        SwipeDeck cardStack = activity.swipeFragment.cardStack;
        // Reopens the profile and leaves before its answer arrives; the swipe screen must come
        // back.
        cardStack.getChildAt(cardStack.getChildCount() - 1).performClick();
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(current() instanceof co.syraria.Tung.Fragments.SwipeFragment);
    }
}
