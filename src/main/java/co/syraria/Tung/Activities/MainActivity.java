/*
 * Runs the app's one screen: a drawer layout whose content area R.id.layout switches between the
 * swipe, chats and settings fragments, with a login view over it until the user is signed in.
 * onCreate sets up the location client, the remote config default, the billing processor and the
 * Facebook login. A successful Facebook login is exchanged for a Firebase sign-in, which then
 * calls presentSwipeScreen; a cached Firebase user goes there at once. logout undoes this: it
 * signs out of both, detaches the Firebase listeners recorded in MyApplication, clears the shared
 * chat and user state and shows the login view again.
 */
package co.syraria.Tung.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import co.syraria.Tung.Fragments.DialogsFragment;
import co.syraria.Tung.Fragments.SettingsFragment;
import co.syraria.Tung.Fragments.SwipeFragment;
import co.syraria.Tung.MyApplication;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.Services.SparkerSingleton;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in presentSwipeScreen and reused on later calls; logout sets it back to null so
     * the next login builds a new one. PassportMenuFragment reads it through this public field.
     */
    public SwipeFragment swipeFragment;
    /**
     * Becomes true at the start of onDestroy and is never reset in this class.
     */
    public boolean isDestroyed = false;
    public boolean mShowingCamera = false;
    public GoogleApiClient mGoogleApiClient;
    /**
     * The only default is interstitial_swipes = 10, which getLong returns until fetched values are
     * activated.
     */
    public FirebaseRemoteConfig mFirebaseRemoteConfig;
    public BillingProcessor bp;

    /**
     * Gets Facebook login results through onActivityResult; without that forwarding the login
     * callback below would never run.
     */
    private CallbackManager callbackManager;
    /**
     * Locked closed while the login view is showing, and unlocked only in presentSwipeScreen.
     */
    private DrawerLayout drawerLayout;
    private View loginView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed so the side menu cannot be swiped open over the login view before sign-in.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        loginView = findViewById(R.id.login_view);

        // Location
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        // connect is asynchronous and is paired with disconnect in onDestroy.
        mGoogleApiClient.connect();

        // Remote config
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        // Stored as a Long because remote config numbers are read back as long.
        defaults.put("interstitial_swipes", 10L);
        mFirebaseRemoteConfig.setDefaults(defaults);

        // In-app billing, no licence key is configured
        bp = new BillingProcessor(this, null, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String productId, TransactionDetails details) {
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
            }
        });

        // Facebook login, then Firebase sign in
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token becomes a Firebase credential. The listener is bound
                // to this activity, so Tasks drops it when the activity stops.
                FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken()))
                        .addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    presentSwipeScreen();
                                } else {
                                    // Logging out of Facebook as well keeps the two sign-ins in
                                    // step, so the next tap on the login button starts a fresh
                                    // Facebook login.
                                    LoginManager.getInstance().logOut();
                                    showLoginError(task.getException().getMessage());
                                }
                            }
                        });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // onCancel does nothing, so the login view stays up with no message.
                showLoginError(error.getMessage());
            }
        });
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through onActivityResult into callbackManager, which then
                // calls the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this,
                        Arrays.asList("public_profile", "user_birthday", "user_friends", "user_likes"));
            }
        });

        // Side menu
        findViewById(R.id.menu_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                // swipeFragment is assigned in presentSwipeScreen, the only place that unlocks the
                // drawer; this line depends on it being set.
                swipeFragment.showOwnProfile();
            }
        });
        findViewById(R.id.menu_chats_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                // Each tap builds a new fragment and pushes it over the swipe screen, so Back
                // returns to the swipe screen.
                showFragment(new DialogsFragment());
            }
        });
        findViewById(R.id.menu_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                showFragment(new SettingsFragment());
            }
        });

        // A returning user with a cached Firebase session skips the login view.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            presentSwipeScreen();
        }
    }

    private void showLoginError(String message) {
        SparkerSingleton.getInstance().alertWithError(this, message).show(getSupportFragmentManager(), "login_error");
    }

    private void showFragment(android.support.v4.app.Fragment fragment) {
        // Replaces the content area and records the change on the back stack so Back undoes it.
        // commitAllowingStateLoss does not throw when the state has already been saved, but the
        // change may then be lost on restore.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * False when bp is null or holds no subscription to the product whose id is in
     * R.string.iap_id.
     */
    public boolean isSubscribed() {
        return bp != null && bp.isSubscribed(getString(R.string.iap_id));
    }

    /**
     * The back stack is emptied first, so chat or settings pages pushed earlier are dropped. The
     * swipe fragment is then put in without a back stack entry, so Back from it leaves the
     * activity.
     */
    public void presentSwipeScreen() {
        loginView.setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (swipeFragment == null) {
            swipeFragment = new SwipeFragment();
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout, swipeFragment).commitAllowingStateLoss();
    }

    public void toggleMenu() {
        // Works on the drawer at the start edge; openDrawer still works while the drawer is locked
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void logout() {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();

        // Remove the active database listeners
        for (Map.Entry<DatabaseReference, ChildEventListener> entry : MyApplication.activeFirebaseChildListeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        MyApplication.activeFirebaseChildListeners.clear();
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : MyApplication.activeFirebaseValueListeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        MyApplication.activeFirebaseValueListeners.clear();

        // Reset the user and chat state
        SparkerSingleton.getInstance().loggedOut();
        ChatService.getInstance().dialogs.clear();
        ChatService.getInstance().messages.clear();
        ChatService.getInstance().userProfiles.clear();

        // Back to the login
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (swipeFragment != null) {
            // Popping the back stack shows it once more before it goes: empty its deck and stop its nearby queries
            swipeFragment.resetCards();
            getSupportFragmentManager().beginTransaction().remove(swipeFragment).commitAllowingStateLoss();
            // Nulling the field makes the next presentSwipeScreen create a fresh fragment rather
            // than reuse this one.
            swipeFragment = null;
        }
        loginView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true only between onResume and onPause.
        ChatService.getInstance().activityActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChatService.getInstance().activityActive = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor looks at the result first. If it handles it, neither the Facebook
        // callback manager nor super sees it.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so it is already true while teardown runs.
        isDestroyed = true;
        mGoogleApiClient.disconnect();
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }
}
