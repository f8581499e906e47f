/*
 * Lets a signed-in user choose who they want to see, set their own gender, a maximum distance and
 * an age range, and also log out, read credits or delete the account. onCreateView seeds the
 * sliders from the shared settings object and the switches and gender group from the current
 * profile, then wires listeners. The gender and interest listeners write straight into the
 * profile, while distance and age stay in fields until onStop copies them into the settings
 * object. All four listeners raise a change flag that onStart clears, and onStop uses that flag to
 * decide whether the swipe screen reloads. Deleting the account runs as a chain of asynchronous
 * steps: confirm, re-authenticate, remove database entries, delete the auth user, then log out,
 * with one shared error path that hides the spinner and shows an alert.
 */
package co.syraria.Tung.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.syraria.Tung.Activities.MainActivity;
import co.syraria.Tung.AppConfig;
import co.syraria.Tung.Helpers.UnitLocale;
import co.syraria.Tung.MyApplication;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.SparkerSingleton;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.apptik.widget.MultiSlider;

import java.util.HashMap;
import java.util.Map;

//__________________________________________________________________
//
//  Purpose:
//  Settings screen fragment where user can make adjustments to filters and log out.
//__________________________________________________________________

public class SettingsFragment extends Fragment {

    // Activity for communication
    private MainActivity mActivity;

    // UI Elements
    private SwitchCompat showMenSwitch, showWomenSwitch;
    private SegmentedGroup genderControl;
    private MultiSlider distanceSlider, ageRangeSlider;
    private TextView distanceLabel,  ageRangeLabel, countryField;
    /**
     * Spinner shown while an account deletion is in progress; it stays null until the first
     * deletion attempt, which is why hideProgressHUD checks for null.
     */
    private KProgressHUD deleteProgressHUD;
    // Filters
    private int distanceValue = 50;
    /**
     * Defaults used until a slider reports a value; 60 as the upper age also marks the open-ended
     * top of the range, shown with a trailing plus in the label.
     */
    private int ageMin = 18;
    private int ageMax = 60;

    // UI settings
    private boolean settingsChanged = false;
    /**
     * Set by the host before the view is created; when true, only the save button is offered and
     * the menu, credits, logout and delete buttons are hidden.
     */
    public boolean isFirstLaunch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the profile check below fails, this view is returned with no listeners attached and
        // logout is left to reset state.
        View view = inflater.inflate(R.layout.fragment_settings,container, false);

        // Verify current user exists
        if(SparkerSingleton.getInstance().currentUserProfile == null) {
            // Something went wrong allow reset of state
            ((MainActivity)getActivity()).logout();
        }
        else {

            // Find elements
            showMenSwitch = (SwitchCompat) view.findViewById(R.id.show_men_switch);
            showWomenSwitch = (SwitchCompat) view.findViewById(R.id.show_women_switch);
            genderControl = (SegmentedGroup) view.findViewById(R.id.gender_control);
            distanceSlider = (MultiSlider) view.findViewById(R.id.distance_slider);
            distanceLabel = (TextView) view.findViewById(R.id.distance_label);

            // Setup distance slider
            // Listen for changes for live updates
            distanceSlider.setOnThumbValueChangeListener(distanceChanged);
            // Set starting value
            distanceSlider.getThumb(0).setValue(SparkerSingleton.getInstance().userSettings.getMaxDistance());

            // Setup age range slider
            ageRangeSlider = (MultiSlider) view.findViewById(R.id.age_range_slider);
            ageRangeLabel = (TextView) view.findViewById(R.id.age_range_label);
            // Listen for changes for live updates
            ageRangeSlider.setOnThumbValueChangeListener(ageRangeChanged);
            // Set starting values
            ageRangeSlider.getThumb(0).setValue(SparkerSingleton.getInstance().userSettings.getMinAge());
            // Thumb 0 holds the lower age and thumb 1 the upper, matching the thumbIndex test in
            // ageRangeChanged.
            ageRangeSlider.getThumb(1).setValue(SparkerSingleton.getInstance().userSettings.getMaxAge());

            // Logout button
            Button logoutButton = (Button) view.findViewById(R.id.logout_button);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset app state
                    ((MainActivity) getActivity()).logout();
                }
            });

            // Credits button
            Button creditsButton = (Button) view.findViewById(R.id.credits_button);
            // Only the visibility is switched off by the config flag; the click listener below is
            // still attached to the hidden button.
            if(!AppConfig.enableCredits)
                creditsButton.setVisibility(View.GONE);
            creditsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Give modal credits for app icons from FreePik
                    new AlertDialog.Builder(getContext())
                            .setTitle("Credits")
                            .setMessage("All icons made by FreePik (www.freepik.com) from FlatIcon (www.flaticon.com) and licensed under CC BY 3.0.")
                            .setPositiveButton("Dismiss", null)
                            .setNeutralButton("Visit FreePik", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_VIEW with a web URI hands the address to whatever app
                                    // handles links, normally a browser.
                                    Uri uri = Uri.parse("http://www.freepik.com");
                                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(i);
                                }
                            })
                            .setNegativeButton("Visit FlatIcon", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri uri = Uri.parse("http://www.flaticon.com");
                                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(i);
                                }
                            })
                            .show();
                }
            });

            // Delete account button
            Button deleteButton = (Button) view.findViewById(R.id.delete_account_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is deleted here; deletion only starts from the positive button of
                    // the confirmation dialog.
                    confirmDelete();
                }
            });

            // Menu toggle button
            ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).toggleMenu();
                }
            });


            // Continue to swipe screen button
            Button saveButton = (Button) view.findViewById(R.id.save_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Verify required data
                    if(verifyInput()) {
                        // Upate user creation state
                        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Clearing creatingUser means later visits read false and load the
                        // switches and gender from the profile. commit writes synchronously, so
                        // both flags are stored before the swipe screen is presented.
                        editor.putBoolean("firstLaunchNew", false);
                        editor.putBoolean("creatingUser", false);
                        editor.commit();

                        // mActivity is assigned in onAttach when the host is a MainActivity.
                        mActivity.presentSwipeScreen();
                    }
                }
            });

            // Check if the user is creating a profile and hide unrelated elements
            if (isFirstLaunch) {
                // During profile creation the user must pass verifyInput and leave through the
                // save button rather than the menu.
                saveButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.GONE);
                creditsButton.setVisibility(View.GONE);
                logoutButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }

            // Check if the user is just creating an account
            if(!MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE).getBoolean("creatingUser", false)) {
                // Setup menu items with values from user profile
                long interestedIn = SparkerSingleton.getInstance().currentUserProfile.interestedIn;
                // Interest codes match those written by interestedInListener: 0 men only, 1 women
                // only, 2 both. Any other stored value, such as -1, leaves both switches
                // unchecked.
                if(interestedIn == 2) {
                    showMenSwitch.setChecked(true);
                    showWomenSwitch.setChecked(true);
                }
                else if (interestedIn == 1) {
                    showWomenSwitch.setChecked(true);
                }
                else if (interestedIn == 0) {
                    showMenSwitch.setChecked(true);
                }
                // The stored gender is used as a child index in the segmented group, so 0 selects
                // the first button and 1 the second, and that child's id is then checked.
                genderControl.check(genderControl.getChildAt((int) SparkerSingleton.getInstance().currentUserProfile.gender).getId());
            }

            // Setup listeners for other menu elements
            genderControl.setOnCheckedChangeListener(genderChanged);
            // Listeners are attached only after the switches and gender group have been seeded, so
            // the setChecked and check calls above neither raise the change flag nor write back to
            // the profile.
            showMenSwitch.setOnCheckedChangeListener(interestedInListener);
            showWomenSwitch.setOnCheckedChangeListener(interestedInListener);
        }

        // When no profile exists, logout has already been requested and this bare view is
        // returned.
        return view;
    }

    /**
     * Checks run in order and stop at the first failure, showing one alert and returning false. A
     * gender must be picked, which getCheckedRadioButtonId reports as -1 when none is, and at
     * least one interest switch must be on. Only the save button calls this.
     */
    private boolean verifyInput() {
        // Check interested in and gender settings

        // Gender must be set
        if(genderControl.getCheckedRadioButtonId() == -1) {
            // Create simple alert
            final AlertDialogFragment alert = new AlertDialogFragment();
            alert.setCancelable(true);
            alert.setTitle(getString(R.string.alert_errortitle));
            alert.setMessage(getString(R.string.settings_gender_error));
            alert.addNeutralButton(getString(R.string.all_close), null);
            // Each alert gets its own tag so the fragment manager can tell the dialogs apart.
            alert.show(getFragmentManager(), "user_settings_no_gender_alert");
            return false;
        }

        // Must be interested in someone ( showing no one makes no sense )
        if(!showMenSwitch.isChecked() && !showWomenSwitch.isChecked()) {
            // Create simple alert
            final AlertDialogFragment alert = new AlertDialogFragment();
            alert.setCancelable(true);
            alert.setTitle(getString(R.string.alert_errortitle));
            alert.setMessage(getString(R.string.settings_interestedin_error));
            alert.addNeutralButton(getString(R.string.all_dismiss), null);
            alert.show(getFragmentManager(), "user_settings_no_interesed_in_alert");
            return false;
        }

        return true;
    }

    /**
     * Shows a cancelable confirmation; Dismiss does nothing and the positive button starts
     * deleteAccount.
     */
    private void confirmDelete() {
        // Create simple alert
        final AlertDialogFragment alert = new AlertDialogFragment();
        alert.setCancelable(true);
        alert.setTitle(getString(R.string.settings_delete_title));
        alert.setMessage(getString(R.string.settings_delete_message));
        alert.addNeutralButton(getString(R.string.all_dismiss), null);
        alert.addPositiveButton(getString(R.string.settings_delete_button), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAccount();
            }
        });
        alert.show(getFragmentManager(), "user_delete_confirm_dialog");
    }

    /**
     * Runs only when a Firebase user is signed in; otherwise the tap does nothing and no spinner
     * appears. The user is re-authenticated with a credential built from the current Facebook
     * access token before any data is removed, and cleanUpAccount runs only after that succeeds.
     */
    private void deleteAccount() {

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Show progress spinner
            deleteProgressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .show();

            // Now re-authenticate user for Firebase
            AuthCredential credential = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());

            // Exceptions thrown while starting the request go to the same error path as an
            // asynchronous failure.
            try {
                FirebaseAuth.getInstance().getCurrentUser().reauthenticate(credential)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            // Only a successful task moves on to cleanup; a failed one is left to
                            // the failure listener, so the error alert appears once.
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // Clean up other accounts like profile, dialogs, messages (a failure is shown below)
                                if (task.isSuccessful())
                                    cleanUpAccount();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Something went wrong during re-auth
                                deleteAccountError();
                            }
                        });
            } catch (Exception e) {
                Log.d("SparkerDebug", "Error reauthenticating.");
                deleteAccountError();
            }
        }
    }

    /**
     * Removes the user's entries under each per-user node by uid without waiting for the writes to
     * finish. It then reads user_dialogs once to find the dialog keys to delete from dialogs and
     * messages, and ends in deleteAndLogout.
     */
    private void cleanUpAccount() {

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Read user ID
            try {
                // The uid is captured once into a final local so the nested callbacks use the same
                // id even after the auth user is deleted.
                final String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();

                // Clear entries in user_summary, user_profile, all contact lists ( m_for_m, m_for_w, w_for_m, w_for_w ), swiped, pending, user_dialogs
                FirebaseDatabase.getInstance().getReference().child("user_summary").child(user_id).removeValue();
                FirebaseDatabase.getInstance().getReference().child("user_profile").child(user_id).removeValue();
                FirebaseDatabase.getInstance().getReference().child("m_for_m").child(user_id).removeValue();
                FirebaseDatabase.getInstance().getReference().child("m_for_w").child(user_id).removeValue();
                FirebaseDatabase.getInstance().getReference().child("w_for_m").child(user_id).removeValue();
                FirebaseDatabase.getInstance().getReference().child("w_for_w").child(user_id).removeValue();
                FirebaseDatabase.getInstance().getReference().child("swiped").child(user_id).removeValue();
                FirebaseDatabase.getInstance().getReference().child("pending").child(user_id).removeValue();

                // build a hashmap of dialogs to null
                FirebaseDatabase.getInstance().getReference().child("user_dialogs").child(user_id)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Get all dialogs and remove them from dialogs/ and messages/
                                final Map<String, Object> dialogs_to_update = new HashMap<>();
                                // Each dialog key is mapped to null, and updateChildren treats a
                                // null value as a delete. For example, keys a and b give {a: null,
                                // b: null}, which removes dialogs/a and dialogs/b in a single
                                // write.
                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                    dialogs_to_update.put(postSnapshot.getKey(), null);
                                }

                                // Check if the user had any dialogs
                                if(dialogs_to_update.size() == 0)
                                    // No dialogs exist, Clean up is complete
                                    deleteAndLogout();
                                else {
                                    // User has related dialogs which need cleanup
                                    // Delete user dialogs
                                    FirebaseDatabase.getInstance().getReference().child("user_dialogs").child(user_id).removeValue();
                                    // Bulk delete dialogs we found for the user
                                    FirebaseDatabase.getInstance().getReference().child("dialogs").updateChildren(dialogs_to_update,
                                            new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                                    // A failed dialog delete is only logged; the chain
                                                    // still continues to messages.
                                                    if(databaseError != null)
                                                        // Nothing to do
                                                        Log.d("SparkerDebug", "Error deleting dialogs!");

                                                    // Messages currently are stored separately from dialogs table
                                                    FirebaseDatabase.getInstance().getReference().child("messages").updateChildren(dialogs_to_update,
                                                            new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                                                    // As with dialogs, an error is only logged and
                                                                    // deleteAndLogout runs either way, so a partial
                                                                    // cleanup still ends with the auth user being
                                                                    // deleted.
                                                                    if(databaseError != null)
                                                                        // Nothing to do
                                                                        Log.d("SparkerDebug", "Error deleting messages!");

                                                                    // Clean up is complete
                                                                    deleteAndLogout();
                                                                }
                                                            });
                                                }
                                            });
                                }
                            }

                            // A failed or denied read stops the chain before the auth user is
                            // deleted. deleteAccountError already hides the spinner, and the
                            // second hide finds it dismissed and does nothing.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Error occurred.
                                deleteAccountError();
                                // Hide progress
                                hideProgressHUD();
                            }
                        });
            } catch (Exception e) {
                // Error occurred
                deleteAccountError();
                // Hide progress
                hideProgressHUD();
            }
        }
    }

    /**
     * This is the last step of the chain: it deletes the Firebase auth user itself. On success,
     * and only while the host activity is attached and not destroyed, the spinner is hidden and
     * logout resets app state.
     */
    private void deleteAndLogout() {

        // Now delete user account from auth
        FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                // A failure is shown below and the user stays signed in
                if (task.isSuccessful() && mActivity != null && !mActivity.isDestroyed) {

                    // Hide progress
                    hideProgressHUD();

                    // Log the user out directly
                    mActivity.logout();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Something went wrong when trying to delete the user
                // User will still see account, but no foreign objects would be left
                deleteAccountError();
                // The database entries are already gone at this point, so only the auth record
                // remains.
                Log.d("SparkerDebug", "Error deleting user!");
            }
        });
    }

    /**
     * Shared end of every failed deletion step: it dismisses the spinner and shows a cancelable
     * error alert.
     */
    private void deleteAccountError() {

        // Hide progress
        hideProgressHUD();

        // Create alert with error
        final AlertDialogFragment alert = new AlertDialogFragment();
        alert.setCancelable(true);
        alert.setTitle(getString(R.string.alert_errortitle));
        alert.setMessage(getString(R.string.settingsalert_errordeletingaccount));
        alert.addNeutralButton(getString(R.string.all_dismiss), null);
        alert.show(getFragmentManager(), "user_delete_confirm_dialog");
    }

    /**
     * Does nothing when no spinner has been created or it is already dismissed, so any error path
     * can call it.
     */
    private void hideProgressHUD() {
        // Check if currently displayed and confirm
        if(deleteProgressHUD != null) {
            if(deleteProgressHUD.isShowing())
                deleteProgressHUD.dismiss();
        }
    }

    /**
     * Maps the two switches to an interest code on the profile. For example, men on and women off
     * gives 0, women only gives 1, and both on gives 2. With neither on it stores -1, which
     * verifyInput rejects on the save path.
     */
    private CompoundButton.OnCheckedChangeListener interestedInListener = new SwitchCompat.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Set flag that settings have changed
            settingsChanged = true;

            if(showMenSwitch.isChecked() && showWomenSwitch.isChecked())
                SparkerSingleton.getInstance().currentUserProfile.setInterestedIn(2);
            else if(showMenSwitch.isChecked())
                SparkerSingleton.getInstance().currentUserProfile.setInterestedIn(0);
            else if(showWomenSwitch.isChecked())
                SparkerSingleton.getInstance().currentUserProfile.setInterestedIn(1);
                // Show no one clears any filtration
            else
                SparkerSingleton.getInstance().currentUserProfile.setInterestedIn(-1);
        }
    };

    /**
     * Stores the index of the checked button within the group as the gender; checking the second
     * segment stores 1. The button is looked up through the activity's view tree by its id.
     */
    private RadioGroup.OnCheckedChangeListener genderChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
            // Set flag that settings have changed
            settingsChanged = true;

            SparkerSingleton.getInstance().currentUserProfile.setGender(radioGroup.indexOfChild(getActivity().findViewById(radioId)));
        }
    };

    /**
     * The slider value is kept in kilometres. Only the label converts it: under imperial units 50
     * km becomes 50 × 0.621371 = 31.07, rounded to "31mi", while metric shows "50km".
     */
    private MultiSlider.OnThumbValueChangeListener distanceChanged = new MultiSlider.OnThumbValueChangeListener() {
        @Override
        public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
            // Set flag that settings have changed
            settingsChanged = true;

            // Set new value
            distanceValue = value;

            // Update distance label
            // Check default measurement unit locale
            if(UnitLocale.getDefault() == UnitLocale.Imperial)
                // Convert back to miles
                distanceLabel.setText(Math.round(distanceValue * 0.621371) + "mi");
            else
                distanceLabel.setText(distanceValue + "km");
        }
    };

    /**
     * Thumb 0 updates the minimum and any other thumb updates the maximum. Both ends are shown, so
     * 25 and 45 give "25 - 45", and 25 and 60 give "25 - 60+".
     */
    private MultiSlider.OnThumbValueChangeListener ageRangeChanged = new MultiSlider.OnThumbValueChangeListener() {
        @Override
        public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
            // Set flag that settings have changed
            settingsChanged = true;

            // Set new value
            if(thumbIndex == 0)
                ageMin = value;
            else
                ageMax = value;

            // Adjust the labels
            String ageLabel = ageMin + " - " + ageMax;
            if(ageMax == 60)
                ageLabel += "+";
            ageRangeLabel.setText(ageLabel);
        }
    };

    /**
     * onCreateView runs before onStart, so this clears any flag raised while the sliders were
     * being set up and counts only changes made while the screen is shown.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reset settings flag
        settingsChanged = false;
    }

    /**
     * The field values are always copied into the settings object, but the swipe screen reloads
     * only when the flag is set and a host with a swipe fragment is attached.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Update the settings object with adjusted values
        SparkerSingleton.getInstance().userSettings.setMinAge(ageMin);
        SparkerSingleton.getInstance().userSettings.setMaxAge(ageMax);
        SparkerSingleton.getInstance().userSettings.setMaxDistance(distanceValue);

        // If changes have been made, reload the swiper to reflect updates
        if (settingsChanged && mActivity != null && mActivity.swipeFragment != null) {
            ((MainActivity) getActivity()).swipeFragment.settingsChanged();
        }
    }

    /**
     * Stores the host only when it is a MainActivity; otherwise mActivity stays null and the null
     * checks in onStop and deleteAndLogout skip their work.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Both onAttach overloads store the same host reference, so running both leaves the same
        // value.
        super.onAttach(activity);

        if (activity instanceof MainActivity) {
            mActivity = (MainActivity) activity;
        }
    }
}
