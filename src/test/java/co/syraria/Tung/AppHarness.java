/*
 * Base class for the app's Robolectric tests. Before each test it writes the sign-in user data to
 * a temp JSON file and points system properties at that file and at a fresh storage directory.
 * After each test it destroys the activity and nulls the static singletons, so no state leaks
 * between tests. Its helpers drive the main looper, seed and read the database, and walk the UI
 * through launch, sign-in and opening a chat. signIn and openChat depend on the activity that
 * launch sets, so they run in that order.
 */
package co.syraria.Tung;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Activities.MainActivity;
import co.syraria.Tung.Fragments.ChatFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Runs the app under Robolectric with the stand-ins reset between tests and input made by the tests.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public abstract class AppHarness {

    /**
     * The device user "10001" from the JSON below with an "fb" prefix, the form every user key in
     * these tests takes.
     */
    public static final String ME = "fb10001";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    // The Facebook users of the sign-in stand-in: me, two women nearby and their friends and likes
    @Before
    public void writeFacebookUsers() throws Exception {
        // A file: URI of a local image, resolved against the working directory.
        String picture = new File("stubs/facebook-pictures/10001.png").getAbsoluteFile().toURI().toString();
        String json = "{\"device_user\": \"10001\", \"users\": {"
                + "\"10001\": {\"first_name\": \"Jonas\", \"birthday\": \"06/15/1990\", \"gender\": \"male\","
                + " \"picture\": {\"is_silhouette\": false, \"url\": \"" + picture + "\"},"
                + " \"friends\": [\"10003\", \"10004\"], \"likes\": [{\"id\": \"1\", \"name\": \"Jazz\", \"image\": \"" + picture + "\"}]},"
                + "\"10002\": {\"first_name\": \"Lena\", \"birthday\": \"04/03/1999\", \"gender\": \"female\","
                + " \"friends\": [\"10003\", \"10004\", \"10005\"], \"likes\": [{\"id\": \"1\", \"name\": \"Jazz\"}, {\"id\": \"2\", \"name\": \"Film\"}]},"
                + "\"10003\": {\"first_name\": \"Mia\", \"friends\": []}, \"10004\": {\"first_name\": \"Sophie\", \"friends\": []}}}";
        // A new temp file for each test, removed when the JVM exits rather than after the test.
        File file = File.createTempFile("facebook-users", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Both properties are set before any test body runs, so anything that reads them at launch
        // sees this test's file and an empty storage directory.
        System.setProperty("facebook.users", file.getPath());
        System.setProperty("firebase.storage.dir", Files.createTempDirectory("storage").toString());
    }

    // Robolectric keeps the app's static state between tests: drop the singletons
    @After
    public void resetSingletons() throws Exception {
        // Tests that never launch leave controller null; otherwise the activity is paused, stopped
        // and destroyed before the singletons go.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Each name is resolved by reflection, so renaming one of these classes or its instance
        // field makes every teardown throw.
        reset("co.syraria.Tung.Services.SparkerSingleton", "instance");
        reset("co.syraria.Tung.Services.ChatService", "instance");
        reset("com.google.firebase.database.Tree", "instance");
        reset("com.google.firebase.database.FirebaseDatabase", "instance");
        reset("com.google.firebase.auth.FirebaseAuth", "instance");
        com.facebook.AccessToken.setCurrentAccessToken(null);
        // The listener registries and the geocoder answers are static collections, so they are
        // emptied here as well.
        MyApplication.activeFirebaseChildListeners.clear();
        MyApplication.activeFirebaseValueListeners.clear();
        GeocoderAnswers.here.clear();
        GeocoderAnswers.places.clear();
    }

    /**
     * Passing null as the target works only because the field is static.
     */
    private static void reset(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main looper (and lets background tasks run) until the condition holds
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls at most 200 times with a 10 ms sleep that lets other threads post back, then
        // asserts once more so that a timeout fails with a message.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    // A user who has been through the first-launch screens
    protected static void returningUser() {
        // commit() writes synchronously, so the flag is in place before any later launch.
        app().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE).edit().putBoolean("firstLaunchNew", false).commit();
    }

    // The device's part: location permission, a position and its place name
    protected static void setDeviceLocation(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Registered as the GPS provider's last known fix, stamped with the current time.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    // Writes a value into the backend stand-in
    protected static void put(String path, Object value) {
        // Idles after the write so that listeners on the main looper see the value before the test
        // goes on.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    // Reads a value back from the backend stand-in
    protected static Object get(String path) {
        // A one-element array lets the anonymous listener hand the value out; it stays null if
        // nothing is stored there, the read is cancelled, or the listener has not fired by the
        // idle.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    // A map of key-value pairs, for backend input
    protected static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value, and each key must be a String; map("a", 1, "b", 2)
        // gives {a=1, b=2}, while an odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    protected MainActivity launch() {
        // setup() runs create, start, post-create, resume and visible, so the activity is fully
        // shown before idle() drains its posted work.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    // Launches the app and logs in as the Facebook user
    protected MainActivity signIn() throws Exception {
        launch();
        activity.findViewById(R.id.login_button).performClick();
        // Sign-in counts as done once the swipe fragment exists and is resumed; the null check
        // comes first because the field is unset until then.
        idleUntil(() -> activity.swipeFragment != null && activity.swipeFragment.isResumed());
        return activity;
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout);
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    // A match of me with another user: the dialog (with its last message when text is not null), both users'
    // dialog lists and the other's summary
    protected static void putMatch(String dialogId, String other, String name, long createdAt, int myUnread,
                                   String text, long date) {
        Map<String, Object> dialog = new HashMap<>();
        Map<String, Object> occupants = new HashMap<>();
        // Occupants map each user id to that user's unread count; the other user starts at zero.
        occupants.put(ME, myUnread);
        occupants.put(other, 0);
        dialog.put("occupants", occupants);
        dialog.put("created_at", createdAt);
        if (text != null) {
            dialog.put("last_message_text", text);
            dialog.put("last_message_date", date);
            dialog.put("last_message_user_id", other);
        }
        Map<String, Object> summary = new HashMap<>();
        summary.put("name", name);
        summary.put("gender", 1);
        // The summary is written before the dialog and both user_dialogs entries, so it already
        // exists when the dialog is found.
        put("user_summary/" + other, summary);
        put("dialogs/" + dialogId, dialog);
        put("user_dialogs/" + ME + "/" + dialogId, true);
        put("user_dialogs/" + other + "/" + dialogId, true);
    }

    // Opens the chats list from the swipe screen and taps a row once its opponent's name shows
    protected void openChat(int row) throws Exception {
        activity.findViewById(R.id.chats_button).performClick();
        idle();
        ListView list = activity.findViewById(R.id.list_view);
        // The row check comes first, so getChildAt cannot return null to the name lookup.
        idleUntil(() -> list.getChildCount() > row
                && ((TextView) list.getChildAt(row).findViewById(R.id.name_text_view)).length() > 0);
        list.performItemClick(list.getChildAt(row), row, 0);
        idle();
        assertTrue(current() instanceof ChatFragment);
    }
}
