/*
 * Lists the conversations held by ChatService in the order getSortedDialogs returns them, and
 * opens a ChatFragment for the tapped one. The list is rebuilt from that shared state when the
 * view is created and on each local "dialogs-updated" broadcast. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so it lives only as long as the view. Each row
 * shows the opponent's name and first Storage image, the last message text and an unread dot.
 */
package co.syraria.Tung.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Models.Dialog;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.UI.CircleImageView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.FirebaseStorage;

public class DialogsFragment extends Fragment {

    /**
     * A new adapter is built on each onCreateView, so it always belongs to the current view.
     */
    private DialogsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialogs, container, false);

        ImageButton backButton = (ImageButton) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack entry that put this page up, going back to the screen
                // beneath it.
                getFragmentManager().popBackStack();
            }
        });

        adapter = new DialogsAdapter(getContext());
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatFragment fragment = new ChatFragment();
                // The chat page gets the Dialog object through a field assignment, not through a
                // Bundle of arguments.
                fragment.dialog = adapter.getItem(position);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.layout, fragment);
                transaction.addToBackStack(null);
                // Plain commit throws IllegalStateException if the activity has already saved its
                // state.
                transaction.commit();
            }
        });

        // The list is filled before the receiver is registered, so it shows data even if no
        // broadcast arrives.
        refreshDialogs();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDialogsUpdatedNotification,
                new IntentFilter("dialogs-updated"));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView; both use the same receiver field.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDialogsUpdatedNotification);
        super.onDestroyView();
    }

    /**
     * Built once per fragment instance, so the object that is unregistered is the one that was
     * registered.
     */
    private BroadcastReceiver mDialogsUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDialogs();
        }
    };

    /**
     * clear and then addAll each notify the list, since ArrayAdapter notifies on change by
     * default. For example, going from 3 dialogs to 4 empties the list and then adds all four in
     * sorted order.
     */
    private void refreshDialogs() {
        adapter.clear();
        adapter.addAll(ChatService.getInstance().getSortedDialogs());
    }

    private class DialogsAdapter extends ArrayAdapter<Dialog> {

        DialogsAdapter(Context context) {
            // Resource id 0 because getView below inflates item_dialog itself.
            super(context, 0);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled rows are reused, so every view below is set on each call; otherwise values
            // from an earlier row would show.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog, parent, false);
            }
            Dialog dialog = getItem(position);
            CircleImageView imageView = (CircleImageView) convertView.findViewById(R.id.image_view);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            TextView messageTextView = (TextView) convertView.findViewById(R.id.message_text_view);
            View unreadIndicator = convertView.findViewById(R.id.unread_indicator);

            // The opponent is fetched when missing, then "dialogs-updated" refreshes the list
            UserProfile opponent = ChatService.getInstance().getDialogOpponent(dialog);
            // The name stays empty until the opponent's profile is loaded.
            nameTextView.setText(opponent != null ? opponent.name : "");
            if (opponent != null && opponent.images.size() > 0) {
                Glide.with(getContext())
                        .using(new FirebaseImageLoader())
                        .load(FirebaseStorage.getInstance().getReference().child(opponent.images.get(0)))
                        .placeholder(R.drawable.placeholder)
                        .dontAnimate()
                        .into(imageView);
            } else {
                // Resetting to the placeholder matters on recycled rows, which would otherwise
                // keep another user's picture.
                imageView.setImageResource(R.drawable.placeholder);
            }
            messageTextView.setText(dialog.getLast_message_text());
            // INVISIBLE rather than GONE keeps the dot's space, so the row layout does not shift.
            unreadIndicator.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }
    }
}
