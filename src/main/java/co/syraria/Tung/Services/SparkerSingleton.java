/*
 * Holds app-wide state for one signed-in user: profile, settings, the swipe card stack, chat
 * roster and saved locations, and keeps some of it synced with the Firebase Realtime Database.
 * getInstance builds the single object on first use, and its constructor starts a listener that
 * tracks connection state and writes a per-user presence flag. The card lists are shared with a
 * SwipeFragment, whose adapter is refreshed when they are cleared. The saved-locations list is
 * loaded once by setupLocationsListener; an add appends to the stored list, a remove writes the
 * whole list back.
 */
package co.syraria.Tung.Services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.syraria.Tung.Fragments.AlertDialogFragment;
import co.syraria.Tung.Fragments.SwipeFragment;
import co.syraria.Tung.Helpers.TinyDB;
import co.syraria.Tung.Helpers.UnitLocale;
import co.syraria.Tung.Models.UserLocation;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.Models.UserSettings;
import co.syraria.Tung.MyApplication;
import co.syraria.Tung.R;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.auth.session.QBSession;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.model.QBPrivacyList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// This class will be used as a singleton to store global data for the app.
// ************************************************************************

public class SparkerSingleton {

    public UserProfile currentUserProfile;
    public Location currentLocation;
    public UserSettings userSettings;

    /**
     * Static paging counters, so they are shared across any instance rather than held by the
     * singleton object.
     */
    public static int currentPage = 0;
    public static int items_per_page = 60;
    public static int totalObjects = 0;
    public static Boolean loading = false;

    private UserProfile previousProfile;

    // Connections and Roster
    public QBPrivacyList blockList;
    public QBSession session;
    private QBRoster chatRoster;
    public SwipeFragment listener;
    public boolean hasConnected = false;
    public boolean isConnected = false;

    // Card Profiles
    public ArrayList<UserProfile> cardProfiles = new ArrayList<>();
    public ArrayList<Integer> pendingUsers = new ArrayList<>();
    public ArrayList<Integer> loadedIDs = new ArrayList<>();

    // Timer
    private Handler findMoreUsersHandler = new Handler();

    // Locations
    private ArrayList<UserLocation> userLocations = new ArrayList<>();

    // Singleton initialiser
    private static SparkerSingleton instance = null;
    /**
     * Creates the instance lazily on the first call, which also registers the connection listener;
     * later calls return the same object.
     */
    public static SparkerSingleton getInstance() {
        if(instance == null) {
            instance = new SparkerSingleton();
        }
        return instance;
    }

    public SparkerSingleton() {
        startConnectionListener();
    }

    public void saveUserSettings() {
        // Uses the application context, so settings can be saved without an Activity; they are
        // stored under the key "settings".
        final TinyDB tinyDB = new TinyDB(MyApplication.getAppContext());
        tinyDB.putObject("settings", userSettings);
    }

    private void startConnectionListener() {
        // ".info/connected" is Firebase's client-side flag; it fires true on each connect and
        // false on each drop, not only once.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                // Tell the chat screen, which shows its connecting header while disconnected
                LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(new Intent(connected ? "didReconnect" : "didDisconnect"));
                if (connected) {
                    // hasConnected is never reset to false here, so it records that a connection
                    // happened at least once, while isConnected follows the live state.
                    hasConnected = true;
                    isConnected = true;
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        try {
                            final String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
                            FirebaseDatabase.getInstance().getReference().child("presence").child(user_id).setValue(true);
                            // The onDisconnect write is queued on the server and runs when the
                            // link drops, so presence flips back to false even if the app dies.
                            FirebaseDatabase.getInstance().getReference().child("presence").child(user_id).onDisconnect().setValue(false);
                        } catch (Exception e) {
                            Log.d("SparkerDebug", "Error getting user id");
                        }
                    }
                    Log.d("SparkerDebug", "Has Connected");
                } else {
                    isConnected = false;
                    Log.d("SparkerDebug", "Has Disconnected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    public void setupLoadMoreUsersTimer() {

        Log.d("SparkerDebug", "Setup load more users timer");
    }

    public void invalidateLoadMoreUsersTimer() {
        Log.d("SparkerDebug", "Load more users timer invalidated");

        if (findMoreUsersHandler != null) {
            // A null token removes every pending callback and message posted to this handler, not
            // just one runnable.
            findMoreUsersHandler.removeCallbacksAndMessages(null);
        }
    }

    public List<UserProfile> getCardProfiles() {
        // Returns a synchronized view backed by cardProfiles, so changes through it write through
        // to the same list.
        return Collections.synchronizedList(cardProfiles);
    }

    // Reset cards
    public void resetCards() {
        cardProfiles.clear();
        loadedIDs.clear();

        // The adapter is notified after clearing so the swipe UI never shows cards that no longer
        // exist.
        if (listener != null && listener.adapter != null) {
            listener.adapter.notifyDataSetChanged();
        }
    }

    // Logged Out - reset current user and card stack
    public void loggedOut() {
        // resetCards runs first so the card adapter refreshes; settings and saved locations are
        // kept.
        resetCards();
        pendingUsers.clear();
        currentUserProfile = null;
        chatRoster = null;
    }

    // Setup a generic error alert
    public AlertDialogFragment alertWithError(Activity context, String errorMessage) {

        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setCancelable(true);
        // The Activity is only used to resolve the title string; the dismiss button gets no
        // listener, so it just closes the dialog.
        alert.setTitle(context.getString(R.string.alert_errortitle));
        alert.setMessage(errorMessage);
        alert.addNeutralButton("Dismiss", null);
        return alert;
    }

    // Play notification (vibrate)
    public void playNotification() {
        Vibrator v = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 milliseconds.
        v.vibrate(500);
    }

    // Convert height to a string
    public String getHeight(long heightInInches) {
        String heightString;
        if (UnitLocale.getDefault() == UnitLocale.Imperial) {
            // The cast to int applies before the division, so values above the int range would
            // wrap. Example: 70 inches gives 70 / 12 = 5 feet and 70 % 12 = 10 inches, shown as 5'
            // 10".
            int feet = (int)heightInInches / 12;
            int inches = (int)heightInInches % 12;
            heightString = String.valueOf(feet) + "' " + String.valueOf(inches) + "\"";
        }
        else {
            // Metric converts inches to centimetres and rounds, e.g. 70 × 2.54 = 177.8, shown as
            // "178 cm".
            heightString = String.valueOf(Math.round(heightInInches * 2.54)) + " cm";
        }

        return heightString;
    }

    // User Locations
    public void setupLocationsListener() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            // The list is cleared at once, but the read below fills it later and asynchronously,
            // so getUserLocations may return an empty list until the callback runs.
            userLocations.clear();

            // Load the locations
            try {
                final String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
                FirebaseDatabase.getInstance().getReference().child("user_locations").child(user_id).addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                    // Children that do not map to a UserLocation come back null
                                    // and are skipped.
                                    UserLocation userLocation = postSnapshot.getValue(UserLocation.class);
                                    if (userLocation != null) {
                                        userLocations.add(userLocation);
                                    }
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
            } catch (Exception ex) {

            }
        }
    }

    public void addUserLocation(final UserLocation newUserLocation) {
        // The local list is updated even when nobody is signed in; only the Firebase write depends
        // on a user.
        userLocations.add(newUserLocation);

        // Add the location to Firebase
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            try {
                final String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
                // Appended to the stored list, which the in-memory one may not hold yet while it loads
                FirebaseDatabase.getInstance().getReference().child("user_locations").child(user_id).runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        List<Object> storedLocations = new ArrayList<>();
                        if (mutableData.getValue() instanceof List)
                            storedLocations.addAll((List) mutableData.getValue());
                        storedLocations.add(newUserLocation);
                        mutableData.setValue(storedLocations);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    }
                });
            } catch (Exception ex) {
                Log.d("SparkerDebug", "Error updating user locations");
            }
        }
    }

    public void removeUserLocation(int row) {
        // Rows at or beyond the list size are ignored and nothing is written to Firebase.
        if (userLocations.size() > row) {

            // Remove the location from the array
            userLocations.remove(row);

            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                try {
                    final String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    FirebaseDatabase.getInstance().getReference().child("user_locations").child(user_id).setValue(userLocations);
                } catch (Exception ex) {
                    Log.d("SparkerDebug", "Error updating user locations");
                }
            }
        }
    }

    public ArrayList<UserLocation> getUserLocations() {
        // Returns the live list itself, so callers that modify it change the singleton's state
        // without any Firebase write.
        return userLocations;
    }
}
