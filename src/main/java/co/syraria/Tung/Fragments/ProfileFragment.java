/*
 * Shows one user's profile inside the main activity: photos in a square pager, name, age, distance
 * and bio, a native ad reloaded on a timer, and, for another user, mutual friends and likes
 * fetched through a database request and answer. onCreateView binds the views and, from the shown
 * user and the signed-in profile, decides which buttons and sections appear. It fills the labels
 * at once with setupInitialProfile and fills them again with setupProfile once the full profile
 * loads. The user and alreadyMatched fields are read in onCreateView, so they must be set before
 * the view is created. The like, pass and report paths go back to the swipe screen and swipe its
 * top card after a delay, and onDestroyView stops the ad timer and the database listener.
 */
package co.syraria.Tung.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import co.syraria.Tung.Activities.MainActivity;
import co.syraria.Tung.Helpers.UnitLocale;
import co.syraria.Tung.Models.Dialog;
import co.syraria.Tung.Models.FacebookObject;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.Services.SparkerSingleton;
import co.syraria.Tung.UI.SquareViewPager;

import com.facebook.AccessToken;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileFragment extends Fragment {

    CirclePageIndicator imagePageControl;

    TextView recommendBanner;
    TextView nameAgeLabel;

    View distanceContainer;
    TextView distanceLabel;
    TextView lastActiveLabel;

    TextView bioHeadingLabel;
    TextView bioLabel;

    /**
     * adContainer holds the rendered ad, nativeAd is the current ad, destroyed when it is replaced
     * or when the view goes, and adTimer is the handler holding the next scheduled reload.
     */
    FrameLayout adContainer;
    NativeAd nativeAd;
    Handler adTimer;

    TextView mutualFriendsHeading;
    RecyclerView mutualFriendsView;
    TextView mutualLikesHeading;
    RecyclerView mutualLikesView;

    ImageButton passButton;

    /**
     * The profile on show; when it is null, onCreateView gives the pager an empty image list and
     * loads no labels, mutual data or ad.
     */
    public UserProfile user;
    /**
     * When true, the like and pass buttons are not shown, and dismissing the report dialog deletes
     * the chat with this user instead of swiping a card.
     */
    public Boolean alreadyMatched = false;

    ImageViewPagerAdapter imageViewAdapter;

    /**
     * Both lists are filled by the database listener and cleared on each answer that exists, then
     * handed to the adapters in mutualFriendsLoaded.
     */
    ArrayList<FacebookObject> mutualFriends = new ArrayList<FacebookObject>();
    ArrayList<FacebookObject> mutualLikes = new ArrayList<FacebookObject>();
    /**
     * Kept as fields so the listener can be removed both when the answer arrives and in
     * onDestroyView.
     */
    DatabaseReference mutualFriendsResultRef;
    ValueEventListener mutualFriendsListener;

    /**
     * Set by either onAttach overload only when the host is a MainActivity; the report dialog uses
     * it to open the chat list.
     */
    private MainActivity mActivity;

    public ProfileFragment() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        final ImageButton backButton = (ImageButton)view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        final ImageButton likeButton = (ImageButton)view.findViewById(R.id.like_button);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe fragment is captured before the back stack is popped, because the
                // delayed runnable runs after this fragment has left the screen.
                final SwipeFragment swipeFragment = ((MainActivity)getActivity()).swipeFragment;

                // Wait a moment then swipe the card
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeFragment.cardStack.swipeTopCardRight(250);
                    }
                }, 250);

                // Popping at once brings the swipe screen back within this click, so the swipe
                // posted for 250 ms later acts on the card stack that is now showing.
                getFragmentManager().popBackStackImmediate();
            }
        });

        passButton = (ImageButton)view.findViewById(R.id.pass_button);
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the like button, except the top card is swiped left.
                final SwipeFragment swipeFragment = ((MainActivity)getActivity()).swipeFragment;

                // Wait a moment then swipe the card
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeFragment.cardStack.swipeTopCardLeft(250);
                    }
                }, 250);

                getFragmentManager().popBackStackImmediate();
            }
        });

        Button editButton = (Button)view.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileFragment newFragment = new EditProfileFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The edit screen replaces the whole layout container and the change goes on the
                // back stack, so back returns here.
                transaction.replace(R.id.layout, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        Button reportButton = (Button)view.findViewById(R.id.report_button);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmReport calls report directly, so a single tap stores the report.
                confirmReport();
            }
        });

        // An empty list keeps the adapter usable when no user is set; otherwise the user's own
        // image list is passed in.
        ArrayList<String> userImages = new ArrayList<String>();
        if (user != null) {
            userImages = user.images;
        }

        imageViewAdapter = new ImageViewPagerAdapter(getContext(), userImages, user);

        SquareViewPager imageViewPager = (SquareViewPager)view.findViewById(R.id.image_pager);
        imageViewPager.setAdapter(imageViewAdapter);
        // Keeps up to six pages on each side of the current one alive, so paging back and forth
        // through photos does not rebuild them.
        imageViewPager.setOffscreenPageLimit(6);

        imagePageControl = (CirclePageIndicator)view.findViewById(R.id.image_page_control);
        imagePageControl.setViewPager(imageViewPager);

        recommendBanner = (TextView)view.findViewById(R.id.recommended_banner);
        nameAgeLabel = (TextView)view.findViewById(R.id.name_age_label);
        distanceContainer = view.findViewById(R.id.distance_container);
        distanceLabel = (TextView)view.findViewById(R.id.distance_label);
        lastActiveLabel = (TextView)view.findViewById(R.id.last_active_label);
        bioHeadingLabel = (TextView)view.findViewById(R.id.bio_heading_label);
        bioLabel = (TextView)view.findViewById(R.id.bio_label);

        adContainer = (FrameLayout)view.findViewById(R.id.ad_container);

        mutualFriendsHeading = (TextView)view.findViewById(R.id.mutual_friends_heading);
        mutualFriendsView = (RecyclerView)view.findViewById(R.id.mutual_friends_view);
        mutualLikesHeading = (TextView)view.findViewById(R.id.mutual_likes_heading);
        mutualLikesView = (RecyclerView)view.findViewById(R.id.mutual_likes_view);

        // Both profiles are needed to tell one's own profile from another's; with either one null,
        // the edit, like and pass buttons keep the visibility the layout gives them and no mutual
        // data is fetched.
        if(user != null && SparkerSingleton.getInstance().currentUserProfile != null) {
            // On one's own profile only the edit button is shown and the distance row is hidden.
            if(user.userID.equals(SparkerSingleton.getInstance().currentUserProfile.userID)) {
                editButton.setVisibility(View.VISIBLE);
                distanceContainer.setVisibility(View.GONE);
            } else {
                if (!alreadyMatched) {
                    likeButton.setVisibility(View.VISIBLE);
                    passButton.setVisibility(View.VISIBLE);
                }

                loadMutualFriends();
            }
        }

        if (user != null) {
            // Labels are filled first from what the user already holds, then again once
            // loadFullProfile reports back.
            setupInitialProfile();
            user.loadFullProfile(new UserProfile.ProfileLoadCallback() {
                @Override
                public void onFullProfileLoaded() {
                    // The user may have left the profile before it loaded
                    if (isAdded())
                        setupProfile();
                }
            });

            loadAd();
        }

        return view;
    }

    // Loads a Facebook native ad and schedules another load after 30 seconds
    private void loadAd() {
        // The refreshed ad replaces the previous one
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Each call builds a new ad and arms a fresh 30-second reload, so one call from
        // onCreateView keeps reloading until onDestroyView clears the pending callback.
        nativeAd = new NativeAd(getContext(), "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // On failure the container is hidden so no empty ad space is left in the profile.
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (adContainer != null) {
                    // Renders the ad in the library's HEIGHT_300 template and swaps it in place of
                    // any earlier ad view.
                    View adView = NativeAdView.render(getContext(), nativeAd, NativeAdView.Type.HEIGHT_300);
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                    adContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();

        // The previous reload has already fired by the time this runs, so the new handler holds
        // the only pending callback, which onDestroyView removes.
        adTimer = new Handler();
        adTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 30000);
    }

    // Sets the text contents of the name/age, distance, and "about me" labels
    // so they are still available while the full profile is loaded
    public void setupInitialProfile() {
        setupNameLabel();

        if (user.location != null) {
            // The distance is rounded to a whole number and divided by 1000; for example 12345.6
            // becomes 12346 and then 12.346.
            Double dist = Math.round(user.location.distanceTo(SparkerSingleton.getInstance().currentUserProfile.location)) / 1000.0;

            // The imperial branch multiplies by 0.621371, so 12.346 becomes about 7.671 before
            // formatting.
            if (UnitLocale.getDefault() == UnitLocale.Imperial) {
                Double distMiles = dist * 0.621371;
                distanceLabel.setText(String.format(getString(R.string.profile_distance_imperial), distMiles));
            } else {
                distanceLabel.setText(String.format(getString(R.string.profile_distance_metric), dist));
            }
        }

        // The about heading is formatted with the user's name.
        bioHeadingLabel.setText(String.format(getString(R.string.profile_aboutheading), user.name));
    }

    private void setupNameLabel() {
        // A null or empty location name picks the shorter format that omits the place.
        if (user.locationName != null && !user.locationName.isEmpty()) {
            nameAgeLabel.setText(String.format(getString(R.string.profile_nameage), user.name, user.age, user.locationName));
        } else {
            nameAgeLabel.setText(String.format(getString(R.string.profile_nameageNoCountry), user.name, user.age));
        }
    }

    public void setupProfile() {
        setupInitialProfile();
        // After the full load the pager is told its data changed, and the bio is set only here,
        // not in setupInitialProfile.
        imageViewAdapter.notifyDataSetChanged();

        bioLabel.setText(user.bio);
    }

    // Loads mutual friends and likes
    // This stores a temporary request under "mutual_friends/req" and listens for the result
    // under "mutual_friends/rec" with the same key. The result is deleted once it has been read.
    private void loadMutualFriends() {
        // Mutual data needs the user's Facebook ID and a current Facebook access token; without
        // them the mutual sections are left as they are.
        if (!user.fbID.isEmpty() && AccessToken.getCurrentAccessToken() != null) {

            // push creates a unique key, and the result path reuses that key so the answer is tied
            // to this request.
            DatabaseReference mutualFriendsRequestRef = FirebaseDatabase.getInstance().getReference().child("mutual_friends/req").push();
            mutualFriendsResultRef = FirebaseDatabase.getInstance().getReference().child("mutual_friends/rec/" + mutualFriendsRequestRef.getKey());

            // The listener fires first with the current value, which the exists check below
            // ignores while no answer is stored, and fires again when the answer is written.
            mutualFriendsListener = mutualFriendsResultRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Response received (again when the view is recreated)
                    if (dataSnapshot.exists()) {
                        // Clearing first keeps a repeated answer from adding the same entries
                        // twice.
                        mutualFriends.clear();
                        mutualLikes.clear();
                        if (dataSnapshot.hasChild("friends") && dataSnapshot.child("friends").hasChildren()) {
                            Iterable<DataSnapshot> friends = dataSnapshot.child("friends").getChildren();
                            for (DataSnapshot snapFriend : friends) {
                                FacebookObject newMutualFriend = snapFriend.getValue(FacebookObject.class);
                                if (newMutualFriend != null) {
                                    mutualFriends.add(newMutualFriend);
                                }
                            }
                        }

                        if (dataSnapshot.hasChild("total_friends")) {
                            // A total is used only when the database returns it as a Long, its
                            // type for whole numbers; any other type leaves the heading text
                            // unchanged.
                            if (dataSnapshot.child("total_friends").getValue() instanceof Long) {
                                mutualFriendsHeading.setText(String.format(getString(R.string.mutual_friends_heading), dataSnapshot.child("total_friends").getValue()));
                            }
                        }

                        if (dataSnapshot.hasChild("likes") && dataSnapshot.child("likes").hasChildren()) {
                            Iterable<DataSnapshot> likes = dataSnapshot.child("likes").getChildren();
                            for (DataSnapshot snapLike : likes) {
                                FacebookObject newMutualLike = snapLike.getValue(FacebookObject.class);
                                if (newMutualLike != null) {
                                    mutualLikes.add(newMutualLike);
                                }
                            }
                        }

                        if (dataSnapshot.hasChild("total_likes")) {
                            if (dataSnapshot.child("total_likes").getValue() instanceof Long) {
                                mutualLikesHeading.setText(String.format(getString(R.string.mutual_likes_heading), dataSnapshot.child("total_likes").getValue()));
                            }
                        }

                        // The answer is read once: the listener is dropped and the stored result
                        // is deleted before the lists are shown.
                        mutualFriendsResultRef.removeEventListener(this);
                        mutualFriendsResultRef.setValue(null);

                        mutualFriendsLoaded();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            // The request holds the current access token and the target's Facebook ID and is
            // written after the listener is attached; its answer is read from the rec path with
            // the same key.
            Map<String, String> mutualFriendsMap = new HashMap<String, String>();
            mutualFriendsMap.put("access_token", AccessToken.getCurrentAccessToken().getToken());
            mutualFriendsMap.put("to_fbid", user.fbID);
            mutualFriendsRequestRef.setValue(mutualFriendsMap);
        }
    }

    private void mutualFriendsLoaded() {
        // Each section appears only when its list has entries; an empty list leaves its heading
        // and list visibility unchanged.
        if (mutualFriends.size() > 0) {
            mutualFriendsHeading.setVisibility(View.VISIBLE);
            mutualFriendsView.setVisibility(View.VISIBLE);

            FBObjectAdapter mutualFriendsAdapter = new FBObjectAdapter(getContext(), mutualFriends);
            mutualFriendsView.setAdapter(mutualFriendsAdapter);

            // A horizontal, non-reversed layout, so the items scroll sideways in list order.
            LinearLayoutManager friendsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            mutualFriendsView.setLayoutManager(friendsLayoutManager);
        }

        if (mutualLikes.size() > 0) {
            mutualLikesHeading.setVisibility(View.VISIBLE);
            mutualLikesView.setVisibility(View.VISIBLE);

            FBObjectAdapter mutualLikesAdapter = new FBObjectAdapter(getContext(), mutualLikes);
            mutualLikesView.setAdapter(mutualLikesAdapter);

            LinearLayoutManager likesLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            mutualLikesView.setLayoutManager(likesLayoutManager);
        }
    }

    private void confirmReport() {
        report();
    }

    private void report() {
        UserProfile currentUser = SparkerSingleton.getInstance().currentUserProfile;
        // A report needs both user IDs present and non-empty; otherwise nothing is stored and no
        // dialog is shown.
        if (currentUser != null && !currentUser.userID.isEmpty() && user != null && !user.userID.isEmpty()) {
            String currentUserID = currentUser.userID;

            Map<String, Object> reportData = new HashMap<String, Object>();
            reportData.put("reported_by", currentUserID);
            // ServerValue.TIMESTAMP is replaced by the database server's own time when the write
            // is applied.
            reportData.put("reported_at", ServerValue.TIMESTAMP);

            // Reports are grouped under the reported user's ID, each one a new pushed child, so
            // repeated reports do not overwrite each other.
            DatabaseReference reportRef = FirebaseDatabase.getInstance().getReference().child("report").child(user.userID).push();
            reportRef.setValue(reportData);

            AlertDialogFragment alert = new AlertDialogFragment();
            alert.setCancelable(true);
            alert.setTitle(getString(R.string.profile_reportconfirmtitle));
            alert.setMessage(getString(R.string.profile_reportconfirmtext));
            alert.addNeutralButton(getString(R.string.all_dismiss), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A matched user has a chat instead of a card: the first dialog listing this
                    // user among its occupants is deleted and the chat list is opened.
                    if (alreadyMatched) {
                        for (Dialog thisDialog : ChatService.getInstance().dialogs) {
                            if (thisDialog.getOccupants().containsKey(user.userID)) {
                                ChatService.getInstance().deleteDialog(thisDialog);
                                break;
                            }
                        }

                        // The transaction runs only when onAttach stored a MainActivity and its
                        // isDestroyed flag is false.
                        if (mActivity != null && !mActivity.isDestroyed) {
                            DialogsFragment dialogsFragment = new DialogsFragment();
                            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.layout, dialogsFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else {
                        // For an unmatched user, dismissing the dialog acts like the pass button,
                        // with the same delayed left swipe and immediate pop.
                        final SwipeFragment swipeFragment = ((MainActivity)getActivity()).swipeFragment;

                        // Wait a moment then swipe the card
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeFragment.cardStack.swipeTopCardLeft(250);
                            }
                        }, 250);

                        getFragmentManager().popBackStackImmediate();
                    }
                }
            });

            // The tag names the dialog in the fragment manager.
            alert.show(getFragmentManager(), "user_reported_dialog");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With the support library's Fragment, onAttach(Context) also calls the Activity overload
        // through super, so mActivity may be assigned twice with the same value.
        if(context instanceof MainActivity){
            mActivity=(MainActivity)context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MainActivity){
            mActivity=(MainActivity)activity;
        }
    }

    @Override
    public void onDestroyView() {
        // No ad is loaded when there is no user
        if (nativeAd != null) {
            // Destroying the ad and clearing the timer stops the 30-second reload from running
            // after the view is gone.
            nativeAd.destroy();
        }
        if (adTimer != null) {
            adTimer.removeCallbacksAndMessages(null);
        }
        // The answer is asked again when the view is recreated
        if (mutualFriendsListener != null) {
            mutualFriendsResultRef.removeEventListener(mutualFriendsListener);
        }
        super.onDestroyView();
    }
}
