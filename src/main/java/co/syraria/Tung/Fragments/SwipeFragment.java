/*
 * Runs the card-swiping screen. Startup is a chain of asynchronous steps: refreshCurrentUser loads
 * settings, then the profile, then Facebook details and the picture, and processedFacebookResponse
 * finally starts location updates and the pending-likes listener. Each location fix rebuilds
 * GeoFire radius queries over one or two gender-pair nodes. Keys they find are checked against
 * loadedIDs and the "swiped" tree, then their summaries are fetched, age-filtered and added to
 * cardProfiles, which the inner adapter reads directly. Swipes write swiped, liked and pending
 * entries, and a like that meets an existing pending entry creates a dialog. Shared counters
 * decide when a search round is complete and the radius should double.
 */
package co.syraria.Tung.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.syraria.Tung.Activities.MainActivity;
import co.syraria.Tung.AppConfig;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.Models.UserSettings;
import co.syraria.Tung.MyApplication;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.Services.MyFirebaseInstanceIDService;
import co.syraria.Tung.Services.SparkerSingleton;
import co.syraria.Tung.UI.CircleImageView;
import co.syraria.Tung.UI.LockableScrollView;
import co.syraria.Tung.UI.SquareImageButton;

import com.bumptech.glide.Glide;
import com.daprlabs.cardstack.SwipeDeck;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Implementing the Play Services LocationListener lets startUpdatingLocation pass this fragment
 * straight to the fused location API, which delivers fixes to onLocationChanged.
 */
public class SwipeFragment extends Fragment implements LocationListener {

    // Views
    private MainActivity mActivity;
    /**
     * Shows the first stored image of the current user, or the placeholder.
     * resaveLocalProfilePicture fills it and keeps it in step with the menu's flyout image.
     */
    public ImageView profileImageView;
    /**
     * Its icon reflects the "activeLocation" preference: a location pin for 0 (the device
     * position) and a plane otherwise. Its on-screen bounds are also passed to the passport menu
     * so the menu can anchor to it.
     */
    public SquareImageButton passportButton;
    /**
     * Only ever dismissed here, through hideProgressHUD and onDestroy, and only when it is
     * non-null and showing.
     */
    private KProgressHUD loginProgressHUD;
    /**
     * Scrolling is switched off while a finger is down on a card, so vertical drags move the card
     * instead of the page.
     */
    private LockableScrollView scrollView;
    private Toolbar navigationBar;
    private LinearLayout containingView, buttonsContainer;
    private RelativeLayout profileImageContainer;
    /**
     * The unread-messages dot. checkForUnreadIndicator sets its visibility from ChatService on
     * resume and on each "dialogs-updated" broadcast.
     */
    private View messageIndicator;
    /**
     * Shown by incrementSwipeCount once enough swipes have passed. It is loaded again after each
     * dismissal so the next show has an ad ready.
     */
    private InterstitialAd interstitialAd;

    // Ad view
    private FrameLayout adContainer;
    /**
     * Replaced on every loadAd run; the old instance is destroyed before the new one is created,
     * and onDestroyView destroys the last one.
     */
    private NativeAd nativeAd;
    /**
     * Holds the pending 30-second refresh posted by loadAd. Each run reassigns it, so
     * onDestroyView cancels whichever refresh is still queued.
     */
    private Handler adTimer;

    // Variables
    private ArrayList<GeoQuery> nearbyGeoQueries = new ArrayList<>();
    /**
     * Set to false when location updates are requested and to true on the first fix.
     */
    private Boolean foundLocation;
    /**
     * GeoFire query radius in kilometres. It starts at 0.5, doubles in checkForRadiusIncrease up
     * to the user's maximum distance, and goes back to 0.5 in resetCards.
     */
    private double searchRadius = 0.5;
    /**
     * Response counters. The Facebook pair gates processedFacebookResponse so the post-login steps
     * run once every Graph request has been handled. The search pair counts expected against
     * received geo-query callbacks, and the nearby pair checks that every widened query has
     * reported ready again before the radius grows further.
     */
    private int expectedFacebookResponses = 0, actualFacebookResponses = 0, expectedSearchResponses = 0,
            actualSearchResponses = 0, nearbyQueriesFinished = 0, expectedNearbyQueriesFinished = 0;
    /**
     * The deck's backing list; index 0 is always treated as the top card. Pending likers are
     * inserted at the front and nearby users are appended at the end.
     */
    private ArrayList<UserProfile> cardProfiles = new ArrayList<>();
    /**
     * Only left swipes set this. A rewind puts it back at the top and clears it, so one rewind is
     * possible per pass.
     */
    private UserProfile previousProfile = null;
    /**
     * Ids already dealt into the deck or still being checked. haveSwipedUser adds an id before its
     * lookup, so the same key from overlapping queries or the pending listener is reported as
     * already swiped and never dealt twice.
     */
    private ArrayList<String> loadedIDs = new ArrayList<>();
    /**
     * True when the user has no summary record yet; only then does refreshFBDetails apply the
     * Facebook gender to the profile.
     */
    private Boolean creatingUser = false;
    /**
     * Swipes since the last interstitial; reset only when an ad is actually shown.
     */
    private int cardSwipeCount = 0;
    /**
     * Recreated by each setupView call; every change to cardProfiles is followed by
     * notifyDataSetChanged on it.
     */
    public SwipeDeckAdapter adapter;
    private boolean scrollViewDisabled = false;

    // Callback interface
    private interface SwipeCheckCallback {
        void hasSwiped();

        void hasNotSwiped();
    }

    public SwipeFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public SwipeDeck cardStack;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires up the views and buttons, then starts the permission request, the interstitial and
        // the native ad. Card sizing and the adapter wait for the first layout pass through
        // view.post.
        View view = inflater.inflate(R.layout.fragment_swipe, container, false);

        scrollView = (LockableScrollView) view.findViewById(R.id.scroll_view);
        navigationBar = (Toolbar) view.findViewById(R.id.my_toolbar);
        containingView = (LinearLayout) view.findViewById(R.id.containing_view);
        adContainer = (FrameLayout) view.findViewById(R.id.ad_container);
        buttonsContainer = (LinearLayout) view.findViewById(R.id.buttons_container);
        profileImageContainer = (RelativeLayout) view.findViewById(R.id.profile_image_container);
        messageIndicator = view.findViewById(R.id.message_indicator);

        // Toggle menu button
        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.toggleMenu();
            }
        });

        // Show chat screen button
        ImageButton chatsButton = (ImageButton) view.findViewById(R.id.chats_button);
        chatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogsFragment dialogsFragment = new DialogsFragment();
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.layout, dialogsFragment);
                transaction.addToBackStack(null);
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // has saved its state, at the cost of losing it on restore.
                transaction.commitAllowingStateLoss();
            }
        });

        // Load profile image
        profileImageView = (ImageView) view.findViewById(R.id.profile_image_view);
        // When the profile isn't loaded yet, the picture is drawn later by
        // processedFacebookResponse at the end of the startup chain.
        if (SparkerSingleton.getInstance().currentUserProfile != null) {
            resaveLocalProfilePicture();
        }

        // Animated circle view
        ImageView animatedCircle = (ImageView) view.findViewById(R.id.animated_circle_view);
        Animation expandAnim = AnimationUtils.loadAnimation(getContext(), R.anim.swipe_circle_anim);
        expandAnim.setRepeatCount(Animation.INFINITE);
        animatedCircle.startAnimation(expandAnim);

        // Setup swipe stuff
        cardStack = (SwipeDeck) view.findViewById(R.id.swipe_deck);
        // The callbacks ignore the adapter position and always use cardProfiles.get(0), because
        // the deck only ever removes the top card.
        cardStack.setEventCallback(new SwipeDeck.SwipeEventCallback() {
            @Override
            public void cardSwipedLeft(int position) {
                Log.d("SparkerDebug", "Card swiped left, position in adapter:" + position);

                // Swipes are ignored when signed out or when the list is empty, so get(0) below
                // cannot run on an empty list.
                if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                        cardProfiles.size() == 0) return;

                UserProfile profile = cardProfiles.get(0);
                // Only left swipes are kept for rewind; right swipes write likes that the rewind
                // does not undo.
                previousProfile = profile;
                loadAnotherCard(profile, false);

                incrementSwipeCount();
            }

            @Override
            public void cardSwipedRight(int position) {
                Log.d("SparkerDebug", "Card swiped right, position in adapter:" + position);

                if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                        cardProfiles.size() == 0) return;

                final UserProfile profile = cardProfiles.get(0);

                // If not connected, immediately rewind the card
                if (!SparkerSingleton.getInstance().isConnected) {
                    // Offline likes are undone straight away, so nothing is removed from
                    // cardProfiles and no database write is attempted.
                    cardStack.rewindLastLiked();
                    return;
                }

                // If the user has reached their like limit, show the dialog
                if (AppConfig.shouldLimitLikes && !mActivity.isSubscribed() && !SparkerSingleton.getInstance().currentUserProfile.isOverridePremium() &&
                        (SparkerSingleton.getInstance().userSettings.getLikeLimitLifted() > Math.round((new Date().getTime()) / 1000))) {

                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    LikeLimitDialogFragment likeFragment = new LikeLimitDialogFragment();
                    likeFragment.show(fm, "fragment_like_limit");

                    cardStack.rewindLastLiked();
                    return;
                }

                // The card leaves cardProfiles before the pending lookup, so a refill can start
                // while the match check is still running.
                loadAnotherCard(profile, true);
                SparkerSingleton.getInstance().userSettings.incrementLiked();

                try {
                    final String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();

                    // If pending/{me}/{them} exists, that user liked me first, so the entry is
                    // consumed and a dialog is created. Otherwise pending/{them}/{me} is written,
                    // which their own right swipe will find later.
                    FirebaseDatabase.getInstance().getReference().child("pending").child(user_id).child(profile.userID)
                            .addListenerForSingleValueEvent(new ValueEventListener() {

                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Been liked by this person, setup a match
                                    if (dataSnapshot.exists()) {
                                        // Remove pending value
                                        FirebaseDatabase.getInstance().getReference().child("pending").child(user_id).child(profile.userID).removeValue();

                                        // Create new match
                                        setupNewMatch(profile.userID);

                                    }
                                    // Add pending if not matched
                                    else {
                                        FirebaseDatabase.getInstance().getReference().child("pending").child(profile.userID).child(user_id).setValue(true);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                } catch (Exception e) {
                    Log.d("SparkerDebug", "Error executing pending functions");
                }
                // Counts only likes that got past the offline and like-limit checks, since those
                // cases return earlier.
                incrementSwipeCount();

            }

            @Override
            public void cardsDepleted() {

            }

            @Override
            public void cardActionDown() {
                // Paired with cardActionUp to restore scrolling once the finger lifts.
                scrollView.setScrollingEnabled(false);
            }

            @Override
            public void cardActionUp() {
                scrollView.setScrollingEnabled(true);
            }
        });
        // "activeLocation" 0 means search around the device position. A value n above 0 selects
        // saved location n-1 in addNearbyListener.
        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE);

        // Find the buttons
        SquareImageButton rewindButton = (SquareImageButton) view.findViewById(R.id.rewind_button);
        SquareImageButton likeButton = (SquareImageButton) view.findViewById(R.id.like_button);
        SquareImageButton passButton = (SquareImageButton) view.findViewById(R.id.pass_button);
        passportButton = (SquareImageButton) view.findViewById(R.id.passport_button);

        // Set correct image for passport button
        if (settings.getInt("activeLocation", 0) == 0) {
            passportButton.setImageResource(R.drawable.icon_location);
        } else {
            passportButton.setImageResource(R.drawable.icon_plane);
        }

        // Setup the buttons
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the same cardSwipedRight callback as a drag, so all the like checks
                // apply to button presses too.
                cardStack.swipeTopCardRight(250);
            }
        });
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Triggers cardSwipedLeft, which also records previousProfile for rewind.
                cardStack.swipeTopCardLeft(250);
            }
        });
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before attach or before the profile loads do nothing, because the premium
                // checks below need both.
                if (mActivity == null || SparkerSingleton.getInstance().currentUserProfile == null)
                    return;

                // Rewind is premium
                if (AppConfig.rewindIsPremium &&
                        (!mActivity.isSubscribed() && !SparkerSingleton.getInstance().currentUserProfile.isOverridePremium())) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    UpgradeDialogFragment upgradeDialog = new UpgradeDialogFragment();
                    upgradeDialog.show(fm, "fragment_upgrade");
                    return;
                }

                // Rewind logic
                if (previousProfile != null) {
                    cardProfiles.add(0, previousProfile);
                    cardStack.rewindToPreviousCard();
                    previousProfile = null;
                }
            }
        });

        // Hide rewind button
        if (!AppConfig.rewindEnabled) {
            rewindButton.setVisibility(View.INVISIBLE);
        }
        // Hide passport button
        if (!AppConfig.passportEnabled) {
            passportButton.setVisibility(View.INVISIBLE);
        }

        // Add passport button
        passportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity == null || SparkerSingleton.getInstance().currentUserProfile == null)
                    return;


                // Show the upgrade dialog
                if (AppConfig.passportIsPremium &&
                        (!mActivity.isSubscribed() && !SparkerSingleton.getInstance().currentUserProfile.isOverridePremium())) {

                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    UpgradeDialogFragment upgradeDialog = new UpgradeDialogFragment();
                    upgradeDialog.show(fm, "fragment_upgrade");
                }
                // Passport is unlocked
                else {
                    showPassportMenu();
                }

            }
        });

        // Checks for the unread indicator
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDialogsUpdatedNotification,
                new IntentFilter("dialogs-updated"));

        // The permission result goes to the activity, because the request is made through
        // ActivityCompat with the activity.
        requestLocationPermissions();
        setupInterstitialAd();

        // Deferred until after layout because setupView reads measured heights, which are zero
        // before the first layout pass.
        view.post(new Runnable() {
            @Override
            public void run() {
                setupView();
            }
        });

        loadAd();
        return view;
    }

    /**
     * Each call replaces the native ad, shows the rendered view in adContainer once it loads (or
     * hides the container on error), and schedules itself again after 30000 ms. This keeps
     * refreshing until onDestroyView removes the queued callback.
     */
    private void loadAd() {
        // The refreshed ad replaces the previous one
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = new NativeAd(getContext(), "YOUR_NATIVE_AD_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Renders the ad with the SDK's fixed 300-high template, replacing any previously
                // rendered ad view in the container.
                View adView = NativeAdView.render(getContext(), nativeAd, NativeAdView.Type.HEIGHT_300);
                adContainer.removeAllViews();
                adContainer.addView(adView);
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        nativeAd.loadAd();

        adTimer = new Handler();
        adTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 30000);

    }


    /**
     * Fits the profile area and the card deck to the space below the toolbar. For example, a
     * 1800px containing view with a 150px toolbar gives mainHeight 1650 for the profile container;
     * with 250px of buttons the deck gets 1400. A new adapter is created on each call, and its
     * getCount and getView read this fragment's cardProfiles.
     */
    private void setupView() {
        // Set the heights
        int mainHeight = containingView.getMeasuredHeight() - navigationBar.getMeasuredHeight();
        profileImageContainer.getLayoutParams().height = mainHeight;
        profileImageContainer.requestLayout();
        cardStack.getLayoutParams().height = mainHeight - buttonsContainer.getMeasuredHeight();
        cardStack.requestLayout();

        adapter = new SwipeDeckAdapter(SparkerSingleton.getInstance().cardProfiles, getContext());
        cardStack.setAdapter(adapter);
    }

    /**
     * Loads one interstitial when the view is created. Only onInterstitialDismissed reloads it, so
     * after an error none is loaded until the next view creation.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(getContext(), "YOUR_INTERSTITIAL_AD_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Empty
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Empty
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Empty
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Empty
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Empty
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putParcelableArrayList stores the current deck and radius in the saved state bundle.
        outState.putParcelableArrayList("cardProfiles", cardProfiles);
        outState.putDouble("searchRadius", searchRadius);
        super.onSaveInstanceState(outState);
    }


    /**
     * Until onAttach has set mActivity, it retries every 1500 ms. Once attached, it asks for fine
     * location only if the permission isn't granted yet, using request code 0.
     */
    private void requestLocationPermissions() {
        if (mActivity == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestLocationPermissions();
                }
            }, 1500);
            return;
        }

        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    /**
     * Passes the passport button's bounds to PassportMenuFragment. y is converted from window
     * coordinates to coordinates relative to this fragment's view: with a 1920px screen and an
     * 1848px view, topOffset is 72, so a button at window y 1700 is sent as 1628.
     */
    public void showPassportMenu() {
        if (mActivity != null) {
            PassportMenuFragment passportMenuFragment = new PassportMenuFragment();
            Bundle bundle = new Bundle();

            // Get the bottom of the screen
            View globalView = this.getView();
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            int topOffset = screenHeight - globalView.getMeasuredHeight();

            // Find the position of the button
            int[] coordinates = new int[2];
            passportButton.getLocationInWindow(coordinates);

            bundle.putInt("x", coordinates[0]);
            bundle.putInt("y", coordinates[1] - topOffset);
            bundle.putInt("width", passportButton.getMeasuredWidth());
            bundle.putInt("height", passportButton.getMeasuredHeight());

            passportMenuFragment.setArguments(bundle);
            FragmentManager fm = mActivity.getSupportFragmentManager();
            passportMenuFragment.show(fm, "fragment_passport");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the users countdown timer (if there is one)
        SparkerSingleton.getInstance().invalidateLoadMoreUsersTimer();
    }

    /**
     * Refreshes the unread dot and restarts the startup chain if no profile is loaded. It also
     * resyncs the passport icon with a preference that may have changed elsewhere, and rebuilds
     * card sizing and the adapter after the next layout.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkForUnreadIndicator();


        if (SparkerSingleton.getInstance().currentUserProfile == null) {
            refreshCurrentUser();
        }

        // Set correct image for passport button
        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE);
        if (settings.getInt("activeLocation", 0) == 0) {
            passportButton.setImageResource(R.drawable.icon_location);
        } else {
            passportButton.setImageResource(R.drawable.icon_plane);
        }


        if (containingView != null) {
            containingView.post(new Runnable() {
                @Override
                public void run() {
                    setupView();
                }
            });
        }
    }

    /**
     * Fires on the local "dialogs-updated" broadcast and only refreshes the unread dot.
     */
    private BroadcastReceiver mDialogsUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForUnreadIndicator();
        }
    };

    private void checkForUnreadIndicator() {
        // Update red dot
        if (ChatService.getInstance().shouldShowUnreadIndicator()) {
            messageIndicator.setVisibility(View.VISIBLE);
        } else {
            messageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Start of the login chain. A forced token refresh runs in parallel and logs out if it fails,
     * while loadUserSettings runs whatever the token outcome. The complete listener is scoped to
     * mActivity, so it is dropped if the activity stops first.
     */
    public void refreshCurrentUser() {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            if (mActivity == null || mActivity.isDestroyed)
                return;
            mActivity.logout();
        } else {
            // If the token can't be refreshed, log out
            try {
                user.getToken(true)
                        .addOnCompleteListener(mActivity, new OnCompleteListener<GetTokenResult>() {
                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                if (task.isSuccessful()) {
                                    Log.d("SparkerDebug", "Token refreshed");
                                } else {
                                    String exception = task.getException().toString();
                                    Log.e("SparkerDebug", "exception=" + exception);
                                    if (mActivity == null || mActivity.isDestroyed)
                                        return;
                                    mActivity.logout();
                                }
                            }
                        });
            } catch (Exception e) {
                Log.d("SparkerDebug", "Error getting token");
            }


            // Load the user settings
            loadUserSettings();
        }
    }

    /**
     * Loads user_summary for the signed-in user. A missing or non-map record starts a new, empty
     * profile marked fully loaded; otherwise the summary is parsed and the full profile loads
     * before finishedRefreshingUser runs. The creatingUser flag is also persisted in preferences.
     */
    private void loadUser() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            if (mActivity == null || mActivity.isDestroyed)
                return;
            mActivity.logout();
        } else {
            FirebaseDatabase.getInstance().getReference().child("user_summary/" + user.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor settingsEdit = settings.edit();

                            // A record that isn't a map, for example a bare value, is treated the
                            // same as a missing record and leads to profile creation.
                            if (dataSnapshot.getKey() == null || !(dataSnapshot.getValue() instanceof Map)) {
                                creatingUser = true;
                                settingsEdit.putBoolean("creatingUser", true);
                                settingsEdit.commit();

                                SparkerSingleton.getInstance().currentUserProfile = new UserProfile(user.getUid(), null);
                                SparkerSingleton.getInstance().currentUserProfile.fullProfileLoaded = true;

                                finishedRefreshingUser();
                            } else {
                                creatingUser = false;
                                settingsEdit.putBoolean("creatingUser", false);
                                settingsEdit.commit();

                                SparkerSingleton.getInstance().currentUserProfile = new UserProfile(dataSnapshot.getKey(), (Map<String, Object>) dataSnapshot.getValue());

                                // Load the full user profile
                                SparkerSingleton.getInstance().currentUserProfile.loadFullProfile(new UserProfile.ProfileLoadCallback() {
                                    @Override
                                    public void onFullProfileLoaded() {
                                        // Continue processing
                                        finishedRefreshingUser();
                                    }
                                });
                            }

                            try {
                                // Runs straight after the branch, before loadFullProfile finishes.
                                // Without a Facebook access token the call throws, and the
                                // exception is only logged.
                                SparkerSingleton.getInstance().currentUserProfile.setFbID(AccessToken.getCurrentAccessToken().getUserId());
                            } catch (Exception e) {
                                Log.d("SparkerDebug", "Error setting FB ID!");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Failing to read the summary logs the user out, unless the activity
                            // is gone.
                            if (mActivity == null || mActivity.isDestroyed)
                                return;
                            mActivity.logout();
                        }
                    });
        }
    }

    /**
     * Runs only with a loaded profile. It starts the chat and location listeners, registers the
     * push token, then continues the chain with refreshFBDetails.
     */
    private void finishedRefreshingUser() {
        if (SparkerSingleton.getInstance().currentUserProfile != null) {
            // Listen for dialog updates
            ChatService.getInstance().setupDialogsListeners();

            // Setup the locations listener
            SparkerSingleton.getInstance().setupLocationsListener();

            // Notify firebase of push id to be sent notifications
            String token = FirebaseInstanceId.getInstance().getToken();
            // getToken can return null before an instance id exists, in which case registration is
            // skipped.
            if (token != null) {
                MyFirebaseInstanceIDService.sendRegistrationToServer(token);
            }
            refreshFBDetails();
        }
    }


    /**
     * After a 2000 ms delay, opens EditProfileFragment when "firstLaunchNew" is unset or true and
     * the activity is still alive. The flag isn't changed here.
     */
    private void tryShowingProfileInit() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE);
                boolean firstLaunch = settings.getBoolean("firstLaunchNew", true);
                if (firstLaunch && (mActivity != null && !mActivity.isDestroyed)) {
                    EditProfileFragment editProfileFragment = new EditProfileFragment();
                    editProfileFragment.isFirstLaunch = true;
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.layout, editProfileFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        }, 2000);
    }

    /**
     * Loads user_settings before the profile, because profileWithinFilters, checkForRadiusIncrease
     * and the like limit all read userSettings. A missing value, a non-map value or a failed
     * mapping all fall back to a default UserSettings before loadUser runs.
     */
    private void loadUserSettings() {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            if (mActivity == null || mActivity.isDestroyed)
                return;
            mActivity.logout();
        } else {
            FirebaseDatabase.getInstance().getReference().child("user_settings").child(user.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() instanceof Map) {
                                SparkerSingleton.getInstance().userSettings = dataSnapshot.getValue(UserSettings.class);
                                if (SparkerSingleton.getInstance().userSettings == null) {
                                    SparkerSingleton.getInstance().userSettings = new UserSettings();
                                }
                            } else {
                                SparkerSingleton.getInstance().userSettings = new UserSettings();
                            }
                            loadUser();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (mActivity == null || mActivity.isDestroyed)
                                return;
                            mActivity.logout();
                        }
                    });
        }
    }

    /**
     * Refreshes the Facebook access token. If the public_profile permission is granted, it
     * requests name, birthday, gender and picture. A failed refresh or a Graph error logs the user
     * out. When the permission is missing, no request is made and processedFacebookResponse is not
     * reached from here.
     */
    private void refreshFBDetails() {


        // Refresh the access token
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {

                Log.d("SparkerDebug", "Successfully refreshed access token");

                if (AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile")) {
                    GraphRequest request;
                    // Refresh the FB details
                    Log.d("SparkerDebug", "Requesting FB public profile");
                    request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {

                                    if (response.getError() != null) {
                                        Log.d("SparkerDebug", "Error getting FB public profile, logging out");
                                        Log.d("SparkerDebug", response.getError().getErrorMessage());
                                        hideProgressHUD();
                                        if (mActivity == null || mActivity.isDestroyed)
                                            return;
                                        mActivity.logout();
                                    } else {
                                        Log.d("SparkerDebug", "Successfully got FB public profile");
                                        // Save the details
                                        try {
                                            // Age is the year difference, minus one if this year's
                                            // day number hasn't reached the birth day number. For
                                            // example, born 06/15/1990 and checked on 03/01/2024:
                                            // 2024-1990=34, day 61 < 167, so the age is 33. A
                                            // missing or unparsable birthday gives 18.
                                            if (object.has("birthday")) {
                                                Date birthday = new SimpleDateFormat("MM/dd/yyyy").parse((String) object.get("birthday"));

                                                int yearNow = Calendar.getInstance().get(Calendar.YEAR);
                                                Calendar ageCalendar = Calendar.getInstance();
                                                ageCalendar.setTime(birthday);
                                                int birthYear = ageCalendar.get(Calendar.YEAR);
                                                int age = yearNow - birthYear;
                                                int dayNow = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                                int birthDayOfYear = ageCalendar.get(Calendar.DAY_OF_YEAR);
                                                if (dayNow < birthDayOfYear) {
                                                    age--;
                                                }
                                                SparkerSingleton.getInstance().currentUserProfile.setAge(age);
                                            } else {
                                                SparkerSingleton.getInstance().currentUserProfile.setAge(18);
                                            }
                                        } catch (Exception e) {
                                            SparkerSingleton.getInstance().currentUserProfile.setAge(18);
                                            Log.d("SparkerDebug", "Error getting birthday!");
                                        }

                                        try {
                                            SparkerSingleton.getInstance().currentUserProfile.setName(object.getString("first_name"));
                                        } catch (Exception e) {

                                        }

                                        // Gender is only applied to new users. Any gender value
                                        // first sets female (1) interested in men (0); "male" then
                                        // changes it to gender 0 interested in women (1).
                                        if (creatingUser) {
                                            try {
                                                // Gender
                                                if (object.has("gender")) {
                                                    SparkerSingleton.getInstance().currentUserProfile.setGender(1L);
                                                    SparkerSingleton.getInstance().currentUserProfile.setInterestedIn(0L);
                                                    if (object.get("gender").equals("male")) {
                                                        SparkerSingleton.getInstance().currentUserProfile.setGender(0L);
                                                        SparkerSingleton.getInstance().currentUserProfile.setInterestedIn(1L);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Log.d("SparkerDebug", "Error getting FB gender");
                                            }
                                        }

                                        // Every successful Graph response continues here, and each
                                        // path through it reports exactly one
                                        // processedFacebookResponse.
                                        processFBProfilePicture(object);
                                    }
                                }

                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "first_name,birthday,gender,work,education,picture.width(500).height(500)");
                    request.setParameters(parameters);
                    // Incremented before executeAsync, so the expected count is already raised
                    // when the response is counted in processedFacebookResponse.
                    expectedFacebookResponses++;
                    request.executeAsync();

                }
            }


            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Log.d("SparkerDebug", "Error refreshing FB token");

                Log.d("SparkerDebug", exception.getMessage());

                hideProgressHUD();
                if (mActivity == null || mActivity.isDestroyed)
                    return;
                mActivity.logout();
            }
        });
    }


    /**
     * Imports the Facebook picture only when the profile has no images and the picture has a url
     * and is_silhouette false. In that case the download is started and the response is reported
     * later by the download or upload path; every other path, including exceptions, reports at
     * once.
     */
    private void processFBProfilePicture(JSONObject object) {

        try {
            if (SparkerSingleton.getInstance().currentUserProfile.images.size() == 0 &&
                    object.has("picture") && object.getJSONObject("picture").has("data")) {

                JSONObject pictureData = object.getJSONObject("picture").getJSONObject("data");

                if (pictureData.has("is_silhouette") && (!pictureData.getBoolean("is_silhouette") && pictureData.has("url"))) {
                    // Upload the image to firebase storage
                    URL url = new URL(pictureData.getString("url"));
                    new getFBProfilePicture().execute(url);
                    return;

                }
            }
        } catch (Exception e) {
            Log.d("SparkerDebug", "Error getting profile picture");
        }
        processedFacebookResponse();
    }


    /**
     * Downloads the picture off the main thread into a fixed file in the temp directory,
     * overwriting the previous download. It returns null when the download fails, and
     * onPostExecute then reports the response without uploading.
     */
    class getFBProfilePicture extends AsyncTask<URL, Void, File> {
        private Exception exception;

        protected File doInBackground(URL... urls) {
            File file;
            for (URL url : urls) {
                try {
                    String tDir = System.getProperty("java.io.tmpdir");
                    String path = tDir + File.separator + "fbprofileimg.jpg";
                    file = new File(path);
                    file.deleteOnExit();
                    FileUtils.copyURLToFile(url,file);
                    return file;


                } catch (Exception e) {
                    Log.d("SparkerDebug", "Error uploading FB Profile Picture: " + e.getLocalizedMessage());
                }
            }
            return null;
        }

        protected void onPostExecute(File file) {

            // uploadFBProfilePicture reports the response when the upload ends
            if (file != null) {
                uploadFBProfilePicture(file);
            } else {
                Log.d("SparkerDebug", "File is null, error getting input stream for FB image");
                processedFacebookResponse();
            }
        }
    }

    /**
     * Uploads the downloaded JPEG to user_images/{userID}/{random UUID}. On success the storage
     * path, not a download URL, is added to the profile, and later image loads resolve it against
     * the storage root. Success and failure both report the Facebook response.
     */
    private void uploadFBProfilePicture(File file) {

        if (SparkerSingleton.getInstance().currentUserProfile == null) {
            // User profile isn't created yet
            processedFacebookResponse();
            return;
        }
        Uri fileUri = Uri.fromFile(file);
        // Create file metadata including the content type
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build();

        final StorageReference ref = FirebaseStorage.getInstance().getReference()
                .child("user_images/")
                .child(SparkerSingleton.getInstance().currentUserProfile.userID + "/")
                .child(UUID.randomUUID().toString());

        UploadTask uploadTask = ref.putFile(fileUri, metadata);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d("SparkerDebug", "Uploading FB profile pic failed!");
                processedFacebookResponse();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d("SparkerDebug", "Finished uploading FB profile picture!");

                SparkerSingleton.getInstance().currentUserProfile.addImage(ref.getPath());

                processedFacebookResponse();

            }
        });

    }

    /**
     * Dismisses only a HUD that exists and is showing, so calling it with nothing on screen does
     * nothing.
     */
    private void hideProgressHUD() {
        if (loginProgressHUD != null && loginProgressHUD.isShowing()) {
            loginProgressHUD.dismiss();
        }
    }

    /**
     * Draws the current user's first image into both this screen's profile view and the menu's
     * circular view, found on the activity, or puts the placeholder in both. It returns early when
     * the fragment isn't attached to a live activity or has no context.
     */
    public void resaveLocalProfilePicture(){

        if(mActivity == null || mActivity.isDestroyed || getContext() == null) return;
        CircleImageView cImg = (CircleImageView) mActivity.findViewById(R.id.menu_profile_image_view);
        UserProfile curProfile = SparkerSingleton.getInstance().currentUserProfile;
        if(curProfile != null && curProfile.images.size() > 0 && profileImageView != null){
            // Save card image
            Glide.with(getContext())
                    .using(new FirebaseImageLoader())
                    .load(FirebaseStorage.getInstance().getReference().child(curProfile.images.get(0)))
                    .placeholder(R.drawable.placeholder)
                    .dontAnimate()
                    .into(profileImageView);

            // Save flyout image
            Glide.with(getContext())
                    .using(new FirebaseImageLoader())
                    .load(FirebaseStorage.getInstance().getReference().child(curProfile.images.get(0)))
                    .placeholder(R.drawable.placeholder)
                    .dontAnimate()
                    .into(cImg);
        }
        else {
            profileImageView.setImageResource(R.drawable.placeholder);
            cImg.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * Requests high-accuracy fused updates every 10 s (5 s at the fastest). The first fix removes
     * them again, so in practice one fix is taken per call. While the activity or Google API
     * client isn't ready, or the request fails for a reason other than permission, it retries
     * every 2000 ms.
     */
    private void startUpdatingLocation() {

        if (mActivity == null || mActivity.isDestroyed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null || mActivity.isDestroyed)
                        return;
                    startUpdatingLocation();
                }
            }, 2000);

            return;
        }


        if (mActivity.mGoogleApiClient.isConnected()) {
            foundLocation = false;
            // Initialize location requests
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Start receiving location updates
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mActivity.mGoogleApiClient, mLocationRequest, this);
            } catch (SecurityException e) {
                Log.d("SparkerDebug", "Permissions error get location updates");


                // A missing permission shows an alert that can't be dismissed; Cancel logs the
                // user out and the other button opens this app's details page in system settings.
                AlertDialogFragment alert = new AlertDialogFragment();
                alert.setCancelable(false);
                alert.setTitle("Location Settings");
                alert.setMessage("We need access to your location to show potential matches.\nPlease enable the Location permission in app settings.");
                alert.addNeutralButton(getString(R.string.all_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.logout();
                    }
                });
                alert.addPositiveButton(getString(R.string.settings_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Open settings
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                mActivity.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                // commitAllowingStateLoss lets the alert show even if the activity has already
                // saved its state.
                getFragmentManager().beginTransaction().add(alert, "Location Alert").commitAllowingStateLoss();
            } catch (Exception e) {
                Log.d("SparkerDebug", "Error getting location updates");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed)
                            return;

                        startUpdatingLocation();
                    }
                }, 2000);
                return;

            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null || mActivity.isDestroyed)
                        return;
                    startUpdatingLocation();
                }
            }, 2000);

            Log.d("SparkerDebug", "Google API Client not connected!");
            return;
        }

    }

    /**
     * Counts finished Facebook responses under a lock and goes on only once as many have arrived
     * as were requested. For example, with 1 expected, the first call runs the rest. The later
     * steps are drawing the profile picture, starting location updates, listening for pending
     * likes and maybe prompting for profile setup.
     */
    private void processedFacebookResponse() {
        synchronized (this) {
            actualFacebookResponses++;
            if (actualFacebookResponses < expectedFacebookResponses)
                return;

        }

        resaveLocalProfilePicture();
        startUpdatingLocation();
        setupPendingUsersListener();
        tryShowingProfileInit();
    }

    /**
     * Drops every query, card and loaded id, and goes back to the 0.5 radius before searching
     * again from the current location.
     */
    public void resetCards() {
        // Remove all nearby listeners
        removeNearbyListeners();
        searchRadius = 0.5;
        cardProfiles.clear();
        loadedIDs.clear();
        locationChanged();
    }

    /**
     * The threshold comes from the "interstitial_swipes" remote config value, and the check is
     * strictly greater. With 10, the 11th swipe shows an ad if one is loaded; without a loaded ad
     * the count keeps growing until one is ready.
     */
    private void incrementSwipeCount() {
        cardSwipeCount++;
        if(interstitialAd != null &&  interstitialAd.isAdLoaded() && cardSwipeCount > mActivity.mFirebaseRemoteConfig.getLong("interstitial_swipes")){
            // Show interstitial
            interstitialAd.show();
            cardSwipeCount = 0;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Removing the updates right away makes each startUpdatingLocation call yield one fix.
        foundLocation = true;

        if (mActivity.mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mActivity.mGoogleApiClient, this);
        }

        // Without a profile the fix is dropped and no search starts.
        if (SparkerSingleton.getInstance().currentUserProfile == null) return;

        // Update the location name
        getLocationName(location);

        // Set and save location
        SparkerSingleton.getInstance().currentUserProfile.setLocation(location);

        // Send notification to ping user that location was updated
        Intent intent = new Intent("location-updated");
        // Sent on the application context so listeners outside this fragment hear the
        // "location-updated" broadcast.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);

        // A new fix drops the old queries and searches again at the current radius.
        locationChanged();
    }

    /**
     * Reverse-geocodes up to 5 addresses and stores a display name on the profile. The geocoder
     * call is blocking, and on no results or any exception the previous name is kept.
     */
    private void getLocationName(Location location) {
        try {
            Geocoder mGeocoder = new Geocoder(mActivity, Locale.getDefault());
            List<Address> addresses;

            addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);

            if (addresses == null || addresses.size() == 0) {
                Log.e("SparkerDebug", "No addresses returned!");
                return;
            }

            SparkerSingleton.getInstance().currentUserProfile.setLocationName(this.getClosestAddressName(addresses));

        } catch (IOException e) {
            Log.e("SparkerDebug", "I/O exception!");
        } catch (IllegalArgumentException e) {
            Log.e("SparkerDebug", "Illegal arguments");
        } catch (Exception e) {
            Log.e("SparkerDebug", "Other exception");
        }

    }

    /**
     * The country comes from the first address that has one. The place comes from the first
     * non-empty locality across all addresses, then admin area, then sub-locality, each followed
     * by ", " and the country. For example, [{admin "Ontario", country "Canada"}, {locality
     * "Toronto"}] gives "Toronto, Canada".
     */
    private String getClosestAddressName(List<Address> addresses) {
        // Try and get the country of this address
        String country = "";

        for (Address address : addresses) {
            if (address.getCountryName() != null && !address.getCountryName().isEmpty()) {
                country = address.getCountryName();
                break;
            }
        }

        for (Address address : addresses) {
            // Prefer the city name
            if (address.getLocality() != null &&
                    !address.getLocality().isEmpty()) {
                return address.getLocality() + ", " + country;
            }
        }

        for (Address address : addresses) {
            // Check for state names
            if (address.getAdminArea() != null
                    && !address.getAdminArea().isEmpty()) {
                return address.getAdminArea() + ", " + country;
            }
        }

        for (Address address : addresses) {
            // Check subLocalities
            if (address.getSubLocality() != null
                    && !address.getSubLocality().isEmpty()) {
                return address.getSubLocality() + ", " + country;
            }
        }

        // Country name only (may be empty)
        return country;
    }

    /**
     * Picks the GeoFire node from interestedIn (0 men, 1 women, 2 both) and gender (0 male,
     * otherwise female). For example, a woman with interestedIn 2 gets queries on m_for_w and
     * w_for_w. An interestedIn value outside 0–2 adds no query.
     */
    private void locationChanged() {

        // Remove all nearby listeners
        removeNearbyListeners();

        final UserProfile user = SparkerSingleton.getInstance().currentUserProfile;
        if (user == null) return;


        // Setup nearby geo queries
        if (user.interestedIn == 0) {
            // Looking for guys
            if (user.gender == 0) {
                // Guy
                addNearbyListener(FirebaseDatabase.getInstance().getReference().child("m_for_m"));
            } else {
                // Girl
                addNearbyListener(FirebaseDatabase.getInstance().getReference().child("m_for_w"));
            }

        } else if (user.interestedIn == 1) {
            // Looking for girls
            if (user.gender == 0) {
                // Guy
                addNearbyListener(FirebaseDatabase.getInstance().getReference().child("w_for_m"));
            } else {
                // Girl
                addNearbyListener(FirebaseDatabase.getInstance().getReference().child("w_for_w"));
            }

        } else if (user.interestedIn == 2) {
            // Looking for both
            if (user.gender == 0) {
                // Guy
                addNearbyListener(FirebaseDatabase.getInstance().getReference().child("m_for_m"));
                addNearbyListener(FirebaseDatabase.getInstance().getReference().child("w_for_m"));
            } else {
                // Girl
                addNearbyListener(FirebaseDatabase.getInstance().getReference().child("m_for_w"));
                addNearbyListener(FirebaseDatabase.getInstance().getReference().child("w_for_w"));
            }
        }

    }

    /**
     * Keeps a live listener on pending/{me}, and every change re-walks all children. A liker who
     * isn't already swiped is fetched as a pending card and goes to the top of the deck. An
     * already-swiped liker's entry is removed unless that id is loaded in this session. The
     * listener is recorded in MyApplication.activeFirebaseValueListeners.
     */
    private void setupPendingUsersListener() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;

        try {
            // Pending stuff
            final String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            DatabaseReference pendingRef = FirebaseDatabase.getInstance().getReference().child("pending/" + userId);
            ValueEventListener listener = pendingRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    // Each child's key is a user who liked me
                    for (final DataSnapshot pendingSnapshot : dataSnapshot.getChildren()) {
                        haveSwipedUser(pendingSnapshot.getKey(), new SwipeCheckCallback() {
                            @Override
                            public void hasSwiped() {
                                // User has swiped, remove the child (a user already in the deck keeps the like)
                                if (!loadedIDs.contains(pendingSnapshot.getKey()))
                                    FirebaseDatabase.getInstance().getReference().child("pending/" + userId + "/" + pendingSnapshot.getKey()).removeValue();
                            }

                            @Override
                            public void hasNotSwiped() {
                                // The Location has no coordinates set; pending cards are fetched
                                // with isPending true, so they skip the search-response counting.
                                getProfileSummary(pendingSnapshot.getKey(), new Location("Android"), true);
                            }
                        });
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            MyApplication.activeFirebaseValueListeners.put(pendingRef, listener);

        } catch (Exception e) {

        }
    }

    /**
     * Adds one GeoFire query on ref, but only once the profile has a location. The centre is the
     * device position when activeLocation is 0 or beyond the saved list; otherwise it is saved
     * location activeLocation-1. For example, 2 with three saved locations uses index 1, and 2
     * with one saved location falls back to the device.
     */
    private void addNearbyListener(DatabaseReference ref) {
        if (SparkerSingleton.getInstance().currentUserProfile
                .location != null) {
            GeoLocation userLocation;

            int activeLocation = MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE).getInt("activeLocation", 0);

            if (activeLocation == 0 || SparkerSingleton.getInstance().getUserLocations().size() < activeLocation) {
                userLocation = new GeoLocation(SparkerSingleton.getInstance().currentUserProfile
                        .location.getLatitude(),
                        SparkerSingleton.getInstance().currentUserProfile
                                .location.getLongitude());
            } else {
                userLocation = new GeoLocation(SparkerSingleton.getInstance().getUserLocations().get(activeLocation - 1).getLatitude(),
                        SparkerSingleton.getInstance().getUserLocations().get(activeLocation - 1).getLongitude());

            }

            GeoQuery newQuery = new GeoFire(ref).queryAtLocation(userLocation, searchRadius);
            nearbyGeoQueries.add(newQuery);

            newQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                @Override
                public void onKeyEntered(final String key, final GeoLocation location) {
                    if (key == null || location == null) {
                        return;
                    }
                    // Counted before the asynchronous swipe check. The check reports back through
                    // checkForRadiusIncrease, directly for hasSwiped and through the summary fetch
                    // for hasNotSwiped.
                    expectedSearchResponses++;

                    haveSwipedUser(key, new SwipeCheckCallback() {
                        @Override
                        public void hasSwiped() {
                            // User has been swiped already
                            checkForRadiusIncrease();
                        }

                        @Override
                        public void hasNotSwiped() {
                            Location nearbyUserLocation = new Location("GeoFire");
                            nearbyUserLocation.setLatitude(location.latitude);
                            nearbyUserLocation.setLongitude(location.longitude);

                            getProfileSummary(key, nearbyUserLocation, false);
                        }
                    });

                }

                @Override
                public void onKeyExited(String s) {

                }

                @Override
                public void onKeyMoved(String s, GeoLocation geoLocation) {

                }

                @Override
                public void onGeoQueryReady() {
                    // A ready event raises both the expected and the received count, so it can
                    // never hold a round open; it also marks one query as finished for the
                    // widening check.
                    expectedSearchResponses++;
                    nearbyQueriesFinished++;
                    checkForRadiusIncrease();
                }

                @Override
                public void onGeoQueryError(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Each call counts one received response. Once all expected responses are in and every widened
     * query has reported ready, it grows the search if the deck has fewer than 5 cards and the
     * radius is still below the maximum distance. With a maximum of 10, the radius goes 0.5, 1, 2,
     * 4, 8, 10. Widening resets the counters, and each setRadius call produces new key events plus
     * another ready event.
     */
    private void checkForRadiusIncrease() {

        synchronized (this) {
            actualSearchResponses++;
            if (actualSearchResponses < expectedSearchResponses || nearbyQueriesFinished < expectedNearbyQueriesFinished) {
                return;
            }
        }

        if (cardProfiles.size() >= 5) {
            return;
        }

        int maxSearchRadius = SparkerSingleton.getInstance().userSettings.getMaxDistance();

        if (searchRadius >= maxSearchRadius) {
            // Out of users
            Log.d("SparkerDebug", "No more users!");
            return;
        }

        // Capped at the maximum, so a radius of 8 with a maximum of 10 becomes 10 instead of 16,
        // and the next check stops.
        searchRadius = Math.min(maxSearchRadius, searchRadius * 2);
        actualSearchResponses = 0;
        expectedSearchResponses = 0;
        nearbyQueriesFinished = 0;
        expectedNearbyQueriesFinished = 0;

        // Increase the radius of all geo queries
        for (GeoQuery query : nearbyGeoQueries) {
            Log.d("SparkerDebug", "Increasing search radius to " + searchRadius);
            expectedNearbyQueriesFinished++;
            query.setRadius(searchRadius);
        }

    }

    /**
     * Resets every search counter along with the queries, so callbacks for a new round start
     * counting from zero.
     */
    private void removeNearbyListeners() {
        // Reset the search parameters
        actualSearchResponses = 0;
        expectedSearchResponses = 0;
        nearbyQueriesFinished = 0;
        expectedNearbyQueriesFinished = 0;

        // Remove all nearby listeners
        for (GeoQuery query : nearbyGeoQueries) {
            query.removeAllListeners();
        }
        nearbyGeoQueries.clear();
    }

    /**
     * Answers the callback synchronously for the user's own id or an already loaded id. Otherwise
     * it reserves the id in loadedIDs and looks up swiped/{me}/{key}. A hit frees the id again and
     * reports hasSwiped. A cancelled read or an exception also reports hasSwiped. When signed out,
     * the callback is never called.
     */
    private void haveSwipedUser(final String key, final SwipeCheckCallback callback) {

        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;

        try {

            final String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            if (userId.equals(key) || loadedIDs.contains(key)) {
                // We already set this user
                callback.hasSwiped();
                return;
            }
            // Record the user dealt into the deck
            loadedIDs.add(key);

            // Check if we've swiped user
            FirebaseDatabase.getInstance().getReference().child("swiped/" + userId + "/" + key)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // We have
                                loadedIDs.remove(key);
                                callback.hasSwiped();
                            } else {
                                // We haven't
                                callback.hasNotSwiped();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.hasSwiped(); // Just to be safe
                        }
                    });


        } catch (Exception e) {
            callback.hasSwiped();
        }
    }

    /**
     * Loads user_summary/{key} and deals the user into the deck if the age filter passes. Pending
     * users go to the top and nearby users to the end. Only non-pending fetches count as a search
     * response, and they count even when the record is missing or filtered out.
     */
    private void getProfileSummary(String key, final Location location, final boolean isPending) {

        // Load the profile summary of this ID
        FirebaseDatabase.getInstance().getReference().child("user_summary/" + key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() instanceof Map) {
                            // Add to the list of swipeable cards
                            UserProfile user = new UserProfile(dataSnapshot.getKey(), (Map<String, Object>) dataSnapshot.getValue());

                            // Set the user's location
                            user.setLocation(location);

                            // Ensure that the profile fits the search filter
                            if (profileWithinFilters(user)) {
                                if (isPending) {
                                    cardProfiles.add(0, user);
                                } else {
                                    cardProfiles.add(user);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }

                        if (!isPending) {
                            // Increment the number of received responses (to be able to tell when finished)
                            checkForRadiusIncrease();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Both bounds are inclusive: with settings 18–30, an age of 30 passes and 31 fails.
     */
    private boolean profileWithinFilters(UserProfile user) {
        // Check age
        return SparkerSingleton.getInstance().userSettings.getMinAge() <= user.age &&
                SparkerSingleton.getInstance().userSettings.getMaxAge() >= user.age;
    }

    public void settingsChanged() {
        // Search settings changed, reload the cards
        resetCards();
    }

    /**
     * Serves cards straight from the fragment's cardProfiles, with item ids equal to positions.
     * The card title is "name - age", or just the age when the name is null, and tapping a card
     * opens the profile at index 0.
     */
    public class SwipeDeckAdapter extends BaseAdapter {

        private Context context;

        public SwipeDeckAdapter(ArrayList<UserProfile> objects, Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return cardProfiles.size();

        }

        @Override
        public Object getItem(int position) {
            return cardProfiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final UserProfile profile = cardProfiles.get(position);
            View v = convertView;

            // Inflates only when the deck hands over no recycled view, and fills the image and
            // text again on every call.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Normally use a viewholder
                v = inflater.inflate(R.layout.card_view, parent, false);
            }
            ImageView iV = ((ImageView) v.findViewById(R.id.imageView));
            TextView nameTV = ((TextView) v.findViewById(R.id.nameTextView));

            Context theContext = getContext();
            // theContext is the fragment's context, which is null once the fragment is detached,
            // and then the placeholder is shown instead.
            if (profile.images != null && profile.images.size() > 0 && theContext != null) {
                Glide.with(theContext)
                        .using(new FirebaseImageLoader())
                        .load(FirebaseStorage.getInstance().getReference().child(profile.images.get(0)))
                        .placeholder(R.drawable.placeholder)
                        .into(iV);
            } else {
                iV.setImageResource(R.drawable.placeholder);
            }

            String nameAgeText = "";

            // Set value
            if (cardProfiles.get(position).name != null) {
                nameAgeText += cardProfiles.get(position).name + " - ";
            }
            nameAgeText += cardProfiles.get(position).age;
            nameTV.setText(nameAgeText);


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses index 0 instead of position because the only card that can be tapped is
                    // the top one.
                    if (cardProfiles.size() > 0) {
                        didTapProfile(cardProfiles.get(0));
                    }
                }
            });

            return v;
        }
    }

    private void didTapProfile(UserProfile profile) {
        // Opens a non-matched ProfileFragment for the given profile, unless the activity is gone
        // or the deck is empty.
        if (mActivity == null || mActivity.isDestroyed || cardProfiles.size() == 0) return;

        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.user = profile;
        profileFragment.alreadyMatched = false;
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout, profileFragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    public void showOwnProfile() {

        if (mActivity == null || mActivity.isDestroyed || SparkerSingleton.getInstance().currentUserProfile == null) {
            return;
        }

        // Same navigation as didTapProfile, but with the user's own profile and alreadyMatched
        // left at its default.
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.user = SparkerSingleton.getInstance().currentUserProfile;
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout, profileFragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * Creates a dialog under a generated push key, with a server timestamp and both user ids as
     * occupants with value 0. It indexes the dialog under user_dialogs for both users, then shows
     * the match screen. Exceptions are swallowed silently.
     */
    public void setupNewMatch(final String user_id) {

        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;

        try {
            final String cur_user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();


            // Setup a new bubble
            DatabaseReference dialog_ref = FirebaseDatabase.getInstance().getReference().child("dialogs").push();
            String dialog_key = dialog_ref.getKey();

            // Create dialog data
            Map<String, Object> data = new HashMap<>();
            data.put("created_at", ServerValue.TIMESTAMP);

            // Occupants map
            Map<String, Integer> occupants = new HashMap<>();
            occupants.put(user_id, 0);
            occupants.put(cur_user_id, 0);
            data.put("occupants", occupants);

            dialog_ref.setValue(data);

            // Add dialog to user_dialogs
            FirebaseDatabase.getInstance().getReference().child("user_dialogs").child(cur_user_id).child(dialog_key).setValue(true);
            FirebaseDatabase.getInstance().getReference().child("user_dialogs").child(user_id).child(dialog_key).setValue(true);

            // Show a match screen
            showMatchScreen(user_id);

        } catch (Exception e) {

        }

    }

    public void showMatchScreen(final String userID) {

        // The match screen is only shown while this fragment is visible and attached to a live
        // activity with a loaded profile.
        if (SparkerSingleton.getInstance().currentUserProfile == null || !isVisible() || mActivity == null || mActivity.isDestroyed)
            return;

        // Load the profile of the opponent
        FirebaseDatabase.getInstance().getReference().child("user_summary").child(userID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() instanceof Map) {
                            UserProfile profile = new UserProfile(dataSnapshot.getKey(), (Map<String, Object>) dataSnapshot.getValue());

                            MatchedFragment matchFragment = new MatchedFragment();
                            matchFragment.opponent = profile;
                            FragmentTransaction matchTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                            // Added by tag without a container, so the fragment's own dialog or
                            // layout presentation decides how it appears. addToBackStack lets Back
                            // remove it.
                            matchTransaction.add(matchFragment, "fragment_matched");
                            matchTransaction.addToBackStack(null);
                            matchTransaction.commitAllowingStateLoss();

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }


    /**
     * Removes the card by equality and records it under swiped/{me} (and under liked/{me} for
     * likes). Below 5 cards it asks checkForRadiusIncrease for a refill, and that call itself
     * counts as one received search response.
     */
    private void loadAnotherCard(UserProfile cardProfile, boolean addLike) {

        cardProfiles.remove(cardProfile);

        // Add to the profiles I have seen
        if (cardProfile != null && SparkerSingleton.getInstance().currentUserProfile != null) {
            FirebaseDatabase.getInstance().getReference().child("swiped")
                    .child(SparkerSingleton.getInstance().currentUserProfile.userID).child(cardProfile.userID).setValue(true);

            if (addLike) {
                FirebaseDatabase.getInstance().getReference().child("liked")
                        .child(SparkerSingleton.getInstance().currentUserProfile.userID).child(cardProfile.userID).setValue(true);
            }
        }

        // Load more cards
        if (cardProfiles.size() < 5) {
            checkForRadiusIncrease();
        }

        adapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroyView() {
        // Cancels the queued native-ad refresh so loadAd doesn't run against a destroyed view.
        if (adTimer != null) {
            adTimer.removeCallbacksAndMessages(null);
        }
        nativeAd.destroy();
        super.onDestroyView();
        // Paired with the registration in onCreateView, so the unread receiver follows the view's
        // lifetime.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDialogsUpdatedNotification);
    }

    @Override
    public void onDestroy() {
        // The interstitial is created with the view but released here, at fragment destruction.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
        if (loginProgressHUD != null && loginProgressHUD.isShowing()) {
            loginProgressHUD.dismiss();
            loginProgressHUD = null;
        }
    }


    //<editor-fold desc="Listen for MainActivity creation and destroy">
    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads set mActivity, so older platforms that only call the Activity
        // version still provide it. Other host types leave it null, and the many mActivity null
        // checks then skip their work.
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mActivity = (MainActivity) activity;
        }
    }
//</editor-fold>

}
