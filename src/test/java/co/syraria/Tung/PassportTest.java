/*
 * Tests the passport menu, which picks the point the deck searches from: the current location at
 * row 0, or a saved place after it. Saved places are stored in user_locations, and the choice is
 * remembered as activeLocation in shared preferences. Changing the choice re-deals the deck and
 * swaps the passport button's icon. Places are added by name through GeocoderAnswers.places and
 * removed from their row.
 */
package co.syraria.Tung;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Fragments.PassportMenuFragment;
import co.syraria.Tung.Models.UserLocation;
import co.syraria.Tung.Services.SparkerSingleton;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

// Choose the search location among the current one and saved places
public class PassportTest extends AppHarness {

    ListView openMenu() {
        activity.findViewById(R.id.passport_button).performClick();
        idle();
        PassportMenuFragment menu = (PassportMenuFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_passport");
        // The list is reached through the fragment tagged fragment_passport.
        return (ListView) menu.getView().findViewById(R.id.list_view);
    }

    View row(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading the one on screen, so it reflects
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    int passportIcon() {
        // Identifies the drawable by the resource it was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.passport_button)).getDrawable()).getCreatedFromResId();
    }

    int activeLocation() {
        // -1 when nothing is saved yet; otherwise it matches the list row, 0 for the current
        // location.
        return app().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE).getInt("activeLocation", -1);
    }

    /**
     * The add button sits beside the list, in its parent. The method returns null when the name is
     * accepted and the error dialog's view when it is refused.
     */
    View addPlace(ListView list, String name) {
        ((View) list.getParent()).findViewById(R.id.add_button).performClick();
        idle();
        View alert = activity.getSupportFragmentManager().findFragmentByTag("passport_add_place").getView();
        ((EditText) alert.findViewById(R.id.edit_text)).setText(name);
        alert.findViewById(R.id.positive_button).performClick();
        idle();
        android.support.v4.app.Fragment error = activity.getSupportFragmentManager().findFragmentByTag("passport_place_error");
        // No error dialog means the name was accepted.
        if (error == null) {
            return null;
        }
        View errorView = error.getView();
        // Dismisses the error so the next attempt starts from the menu again.
        errorView.findViewById(R.id.neutral_button).performClick();
        idle();
        return errorView;
    }

    @Test
    public void pickAddAndRemovePlaces() throws Exception {
        DeckTest.locateInBerlin();
        DeckTest.person("fb2", "Lena", 27, 1, 0, "w_for_m", 1);
        // fb3 is first placed at 0 km and then moved to Paris, so only fb2 stays near the device.
        DeckTest.person("fb3", "Amelie", 26, 1, 0, "w_for_m", 0);
        new GeoFire(FirebaseDatabase.getInstance().getReference("w_for_m")).setLocation("fb3", new GeoLocation(48.8566, 2.3522));
        // One saved place: the name goes in as a list item, then its coordinates are written into
        // item 0.
        put("user_locations/" + ME, Collections.singletonList(
                Collections.singletonMap("name", "Paris")));
        put("user_locations/" + ME + "/0/latitude", 48.8566);
        put("user_locations/" + ME + "/0/longitude", 2.3522);
        signIn();
        // Borrows DeckTest's deck reader by handing it this test's activity.
        DeckTest deck = new DeckTest();
        deck.activity = activity;
        assertEquals(Collections.singletonList("Lena"), deck.deck());
        assertEquals(R.drawable.icon_location, passportIcon());

        // Search from Paris
        ListView list = openMenu();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Current location", ((TextView) row(list, 0).findViewById(R.id.name_text_view)).getText().toString());
        assertEquals("Paris", ((TextView) row(list, 1).findViewById(R.id.name_text_view)).getText().toString());
        // Row 1 is Paris; picking it deals from there, so only the person moved to Paris appears.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(Collections.singletonList("Amelie"), deck.deck());
        assertEquals(1, activeLocation());
        assertEquals(R.drawable.icon_plane, passportIcon());

        // Add a place by name; an empty or unknown name is refused
        GeocoderAnswers.places.put("Rome", GeocoderAnswers.address("Rome", "Italy", 41.9, 12.5));
        list = openMenu();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.active_indicator).getVisibility());
        // An empty name and a name the geocoder does not know each bring up the error dialog.
        assertNotNull(addPlace(list, ""));
        assertNotNull(addPlace(list, "Atlantis"));
        assertEquals(null, addPlace(list, "Rome"));
        // Current location, Paris and Rome.
        assertEquals(3, list.getAdapter().getCount());
        List<?> saved = (List<?>) get("user_locations/" + ME);
        // Rome is appended after Paris, at index 1, with the geocoder's coordinates.
        assertEquals(41.9, (Double) ((Map<?, ?>) saved.get(1)).get("latitude"), 1e-9);

        // Removing the active place goes back to the current location
        row(list, 1).findViewById(R.id.remove_button).performClick();
        idle();
        assertEquals(Collections.singletonList("Lena"), deck.deck());
        assertEquals(0, activeLocation());
        assertEquals(R.drawable.icon_location, passportIcon());
        saved = (List<?>) get("user_locations/" + ME);
        assertEquals(Arrays.asList("Rome"), Collections.singletonList(((Map<?, ?>) saved.get(0)).get("name")));

        // A place added while the saved ones are still loading (as on sign-in) keeps them
        SparkerSingleton.getInstance().setupLocationsListener();
        // Added right after the listener restarts and before any idle, while the saved places are
        // still loading; Oslo lands after Rome, at index 1.
        SparkerSingleton.getInstance().addUserLocation(new UserLocation("Oslo", 59.9, 10.7));
        idle();
        saved = (List<?>) get("user_locations/" + ME);
        assertEquals(2, saved.size());
        assertEquals("Oslo", ((Map<?, ?>) saved.get(1)).get("name"));
    }
}
