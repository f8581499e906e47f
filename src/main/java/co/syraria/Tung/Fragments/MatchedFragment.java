/*
 * Dialog shown after a match: a message naming the opponent and the first photos of both users.
 * The caller must set opponent before the view is created, because onCreateView reads it at once.
 * The chat button opens the first dialog in ChatService whose occupants include the opponent's
 * userID, or the chats list if none is found yet. The chat button and the keep-swiping button both
 * pop the back stack.
 */
package co.syraria.Tung.Fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.syraria.Tung.Models.Dialog;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.Services.SparkerSingleton;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.FirebaseStorage;

public class MatchedFragment extends DialogFragment {

    /**
     * Must be non-null before onCreateView runs.
     */
    public UserProfile opponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_matched, container, false);

        TextView messageTextView = (TextView) view.findViewById(R.id.message_text_view);
        messageTextView.setText(getString(R.string.matched_message, opponent.name));
        // A null current profile falls back to the placeholder inside loadImage.
        loadImage(SparkerSingleton.getInstance().currentUserProfile, (ImageView) view.findViewById(R.id.my_image_view));
        loadImage(opponent, (ImageView) view.findViewById(R.id.opponent_image_view));

        Button chatButton = (Button) view.findViewById(R.id.chat_button);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the chat with the opponent, or the chats list while the new dialog has not arrived
                Fragment fragment = new DialogsFragment();
                for (Dialog dialog : ChatService.getInstance().dialogs) {
                    // Occupants are keyed by user id; the first dialog that matches wins.
                    if (dialog.getOccupants().containsKey(opponent.userID)) {
                        ChatFragment chatFragment = new ChatFragment();
                        chatFragment.dialog = dialog;
                        fragment = chatFragment;
                        break;
                    }
                }
                // Pops the top entry of this fragment's manager before the new page is pushed onto
                // the activity's manager.
                getFragmentManager().popBackStack();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.layout, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        Button keepSwipingButton = (Button) view.findViewById(R.id.keep_swiping_button);
        keepSwipingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /**
     * Loads the first image path under the Firebase Storage root. A null profile or an empty image
     * list shows the placeholder.
     */
    private void loadImage(UserProfile profile, ImageView imageView) {
        if (profile != null && profile.images.size() > 0) {
            Glide.with(getContext())
                    .using(new FirebaseImageLoader())
                    .load(FirebaseStorage.getInstance().getReference().child(profile.images.get(0)))
                    .placeholder(R.drawable.placeholder)
                    .dontAnimate()
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.placeholder);
        }
    }
}
