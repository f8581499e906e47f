/*
 * Shows one chat conversation. The list holds the dialog's messages from ChatService, with an ad
 * row inserted at every advertMessagesMin-th position. A header shows the opponent's photo and
 * name, and a field lets the user send text. The public dialog field must be set before the view
 * is created, because getCount, onCreateView and the send button all read it. While the fragment
 * is started it is registered as a ChatListener: messages for this dialog refresh the list and may
 * play a sound, while messages for other dialogs raise a notification. Local broadcasts toggle the
 * connecting header and the send button, and a Handler reloads the ad every 30 seconds until the
 * view is destroyed.
 */
package co.syraria.Tung.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Activities.MainActivity;
import co.syraria.Tung.Models.Dialog;
import co.syraria.Tung.Models.Message;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.ChatListener;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.Services.SparkerSingleton;
import co.syraria.Tung.UI.CircleImageView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.FirebaseStorage;

public class ChatFragment extends Fragment implements ChatListener {

    private MainActivity mActivity;
    private LayoutInflater mInflater;
    private ListView listView;
    /**
     * Built in the constructor, so it exists before any view. Its methods read dialog, mInflater
     * and loadedAdView only when the list asks for rows, so they see whatever values those fields
     * hold at that moment.
     */
    private BaseAdapter mListAdapter;

    // Dialogs
    public Dialog dialog;
    private UserProfile dialogOpponent;

    // UI
    private ImageButton backButton;
    private CircleImageView profileImageView;
    private TextView titleTextView;
    private EditText messageField;
    private Button sendButton;

    // Connectivity header
    private TextView connectingHeader;
    private NativeAd nativeAd;
    /**
     * Holds the most recently rendered ad, or null after a load error. A single view is shared by
     * every ad row, so getView moves it between rows.
     */
    private View loadedAdView;
    /**
     * Replaced on every loadAd call; only the latest instance has a pending reload posted.
     */
    Handler adTimer;

    // Adverts
    private int advertMessagesMin = 50;

    public ChatFragment() {

        // Create the list adapter
        mListAdapter = new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {

                // Throws if dialog is null, so dialog must be set before the list is attached.
                int count = ChatService.getInstance().messagesForDialogID(dialog.getDialog_id()).size();
                int adCount = count/advertMessagesMin;
                // Adding ad rows can push the total past another multiple of 50, which needs one
                // more ad, so the loop repeats until the count is stable. Example: with 99
                // messages, adCount starts at 1, then (99+1)/50 = 2 raises it to 2, and (99+2)/50
                // = 2 stops the loop, giving 101 rows with ads at positions 50 and 100.
                while (((count+adCount)/advertMessagesMin) > adCount) {
                    adCount = (count+adCount)/advertMessagesMin;
                }
                Log.d("SparkerDebug", "Count: " + count + ", adCount: " + adCount);
                return count + adCount;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View rowView;

                // If we should display an ad
                if (position != 0 && position % advertMessagesMin == 0) {

                    // Every 50th position except 0 is an ad row, matching the ads counted in
                    // getCount. A view can have only one parent, so the shared loadedAdView is
                    // first removed from any earlier row before it is added here, and at most one
                    // ad row shows it at a time.
                    rowView = mInflater.inflate(R.layout.chat_advert_item, parent, false);

                    // If we have a loaded Ad
                    if (loadedAdView != null) {

                        // Remove the ad view should it be in an existing parent view
                        if (loadedAdView.getParent() != null) {
                            ((FrameLayout)loadedAdView.getParent()).removeView(loadedAdView);
                        }

                        // Place the loaded ad
                        ((FrameLayout)rowView.getRootView()).addView(loadedAdView);

                    // Otherwise, shrink the height to 0
                    } else {
                        // Without a loaded ad, the row stays in the list but collapses to zero
                        // height, so message positions do not shift.
                        rowView.getLayoutParams().height = 0;
                    }
                }

                // Otherwise, simply display a message
                else {
                    // Subtracting the ad rows above maps a list position to a message index.
                    // Example: position 73 has one ad above it (at 50), so it shows message 72.
                    int adCount = position / advertMessagesMin;
                    Message message = ChatService.getInstance().messagesForDialogID(dialog.getDialog_id()).get(position - adCount);
                    int layout;
                    int textColor;
                    int bubbleColor;

                    // If outgoing message, use the right-aligned layout
                    if (message.getSender_id().equals(SparkerSingleton.getInstance().currentUserProfile.userID)) {
                        // A sender ID equal to the current user's ID selects the right-aligned
                        // layout with white text; all other messages use the left layout with
                        // mainColor text.
                        layout = R.layout.right_message_item;
                        bubbleColor = R.color.messageBubbleColor;
                        textColor = android.R.color.white;
                    } else {
                        layout = R.layout.left_message_item;
                        bubbleColor = R.color.opponentMessageBubbleColor;
                        textColor = R.color.mainColor;
                    }

                    rowView = mInflater.inflate(layout, parent, false);
                    TextView tv = (TextView) rowView.findViewById(R.id.message_text_view);
                    tv.setTextColor(getResources().getColor(textColor));
                    // The cast requires the message text view's background to be a
                    // GradientDrawable; its fill is set to the bubble color chosen above.
                    GradientDrawable tvBackground = (GradientDrawable) tv.getBackground();
                    tvBackground.setColor(getResources().getColor(bubbleColor));
                    tv.setText(message.getText());

                    TextView dateLabel = (TextView) rowView.findViewById(R.id.message_date_label);
                    // Messages from today show a relative time span. Older ones use
                    // getRelativeDateTimeString with minute resolution, which switches to an
                    // absolute date once the message is more than a week old.
                    if (DateUtils.isToday(message.getDate_sent().getTime())) {
                        dateLabel.setText(DateUtils.getRelativeTimeSpanString(getContext(), message.getDate_sent().getTime(), false));
                    } else {
                        dateLabel.setText(DateUtils.getRelativeDateTimeString(getContext(), message.getDate_sent().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    }

                }

                return rowView;
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
        mInflater = inflater;
        // The inflater was stored just above so the adapter's getView can create rows later.
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        backButton = (ImageButton) rootView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Dismiss input keyboard
                View currentFocusView = getActivity().getCurrentFocus();
                // Hides the keyboard only when some view holds focus, then pops the back stack to
                // leave the chat.
                if (currentFocusView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
                }
                getFragmentManager().popBackStack();
            }
        });

        // User profile
        profileImageView = (CircleImageView) rootView.findViewById(R.id.profile_image_view);

        // Load setup User Profile
        dialogOpponent = ChatService.getInstance().getDialogOpponent(dialog);
        // A null opponent leaves the image and title as the layout defines them, and a profile
        // with no images gets the placeholder.
        if (dialogOpponent != null) {
            if (dialogOpponent.images.size() > 0) {
                // The first image entry is used as a child path under the Firebase Storage root.
                // The placeholder shows while the image loads, and dontAnimate turns off Glide's
                // transition.
                Glide.with(getContext())
                        .using(new FirebaseImageLoader())
                        .load(FirebaseStorage.getInstance().getReference().child(dialogOpponent.images.get(0)))
                        .placeholder(R.drawable.placeholder)
                        .dontAnimate()
                        .into(profileImageView);
            } else {
                profileImageView.setImageResource(R.drawable.placeholder);
            }
        }

        // Profile Image View OnClick
        profileImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Prepare Profile Fragment
                ProfileFragment fragment = new ProfileFragment();
                // Opens the opponent's profile marked as already matched; adding the transaction
                // to the back stack lets Back return to this chat.
                fragment.user = dialogOpponent;
                fragment.alreadyMatched = true;

                // Replace layout with fragment
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.layout, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Title
        titleTextView = (TextView) rootView.findViewById(R.id.chat_title_text);
        if (dialogOpponent != null && dialogOpponent.name != null) {
            titleTextView.setText(dialogOpponent.name);
        }

        // listView
        listView = (ListView) rootView.findViewById(R.id.chat_list_view);
        // After the adapter is attached, selecting index getCount(), one past the last row,
        // scrolls the list to its end.
        listView.setAdapter(mListAdapter);

        // Scroll to bottom of view
        listView.setSelection(mListAdapter.getCount());

        // Detect Touch
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Any exception, for example mActivity being null when the host is not a
                    // MainActivity, is only logged. Returning false leaves the touch to the list,
                    // so scrolling still works while each touch also hides the keyboard.
                    InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
                } catch (Exception e) {
                    Log.d("SparkerDebug", "Error dismissing keyboard.");
                }

                return false;
            }
        });

        // Text Field
        messageField = (EditText) rootView.findViewById(R.id.message_text_field);

        // Send Button
        sendButton = (Button) rootView.findViewById(R.id.send_message_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String message = messageField.getText().toString();
                // Only exactly empty text is ignored, so whitespace-only text is still sent. The
                // field is cleared after sendMessage is called.
                if (!message.equals("")) {
                    ChatService.getInstance().sendMessage(message, dialog);
                    messageField.setText("");
                }
            }
        });

        connectingHeader = (TextView) rootView.findViewById(R.id.connecting_header);
        // The starting state comes from SparkerSingleton.isConnected; the two receivers registered
        // below then keep it in step.
        if (SparkerSingleton.getInstance().isConnected) {
            connectingHeader.setVisibility(View.GONE);
            sendButton.setEnabled(true);
        } else {
            connectingHeader.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
        }
        // Listens for the local broadcasts didDisconnect and didReconnect; both receivers are
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(disconnectReceiver, new IntentFilter("didDisconnect"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(connectReceiver, new IntentFilter("didReconnect"));


        loadAd();

        return rootView;
    }

    // Facebook Ad
    private void loadAd() {

        nativeAd = new NativeAd(getContext(), "YOUR_PLACEMENT_ID");
        // Both callbacks call notifyDataSetChanged so that ad rows redraw: with the rendered view
        // after a load, or collapsed to zero height after an error.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                loadedAdView = null;
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loadedAdView = NativeAdView.render(getContext(), nativeAd, NativeAdView.Type.HEIGHT_300);
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}
        });
        nativeAd.loadAd();

        // Reload the ad every 30 seconds
        adTimer = new Handler();
        // Each run calls loadAd again, which creates a new Handler and posts the next reload on
        // it. Only the latest adTimer therefore holds a pending callback, and that is the one
        // onDestroyView clears.
        adTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 30000);
    }


    // Connectivity
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sending is disabled while disconnected; connectReceiver reverses both changes.
            connectingHeader.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
        }
    };
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectingHeader.setVisibility(View.GONE);
            sendButton.setEnabled(true);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered as a listener only between onStart and onStop, so messages
        // that arrive while it is stopped do not reach it.
        ChatService.getInstance().addChatListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismiss keyboard
        if (mActivity != null && !mActivity.isDestroyed) {
            // Skips hiding the keyboard when mActivity is null or its isDestroyed field is set.
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = mActivity.getCurrentFocus();
            if (currentFocus != null) {
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }

        // Marks this dialog's messages as read through ChatService each time the fragment stops,
        // and only then removes the listener.
        ChatService.getInstance().readMessagesInDialog(dialog);
        ChatService.getInstance().removeChatListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(disconnectReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(connectReceiver);
    }

    /**
     * ChatService calls this for each message while the fragment is registered. A sound plays only
     * for incoming messages in this dialog, and only once currentUserProfile is known.
     */
    @Override
    public void chatDidReceiveMessage(Message message) {

        // If the message belongs to this fragment
        if (message.getDialog_id().equals(dialog.getDialog_id())) {

            // Update the list
            mListAdapter.notifyDataSetChanged();

            // Play a notification if the message is incoming
            if (SparkerSingleton.getInstance().currentUserProfile != null && !message.getSender_id().equals(SparkerSingleton.getInstance().currentUserProfile.userID)) {
                ChatService.getInstance().playAudibleNotification();
            }

        // Otherwise, present notification
        } else {
            // If the sender lookup returns null or a profile without a name, the notification
            // shows only the message text.
            UserProfile user = ChatService.getInstance().getUserProfileByID(message.getSender_id());
            if (user != null && user.name != null) {
                ChatService.getInstance().presentNotification(getString(R.string.notification_message), user.name + ": " + message.getText());
            } else {
                ChatService.getInstance().presentNotification(getString(R.string.notification_message), message.getText());
            }
        }
    }

    // Activity

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both onAttach overloads keep the host only if it is a MainActivity; otherwise mActivity
        // stays null, so the stop-time keyboard code is skipped and the touch handler's failure is
        // caught.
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

    @Override
    public void onDestroyView() {
        // Destroys the current ad and cancels the pending reload before the view goes away. Both
        // were set by loadAd in onCreateView, so this requires onCreateView to have run.
        nativeAd.destroy();
        adTimer.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
