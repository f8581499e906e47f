/*
 * Shows the users who liked one image. It reads the like record for imageRef once from the
 * Firebase database, then fetches each liker's summary separately and fills the list only after
 * every fetch has reported back. loadUser and loadedUser share two counters: one set from the
 * number of likers, and one incremented per finished fetch however it ended. Each row shows a
 * user's name and the first image in their profile, loaded from Firebase Storage.
 */
package co.syraria.Tung.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Models.ImageLike;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.R;
import co.syraria.Tung.UI.CircleImageView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Map;

public class ImageLikesFragment extends Fragment {

    /**
     * Must be set before onCreateView runs; left null, nothing is loaded and the list stays empty.
     */
    public String imageRef;
    private ListView listView;
    private ArrayList<UserProfile> users = new ArrayList<>();
    /**
     * Number of likers taken from the like record; loadedUser waits until this many fetches have
     * finished.
     */
    private int expectedUserLoadCount = 0;
    private int actualUserLoadCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_likes, container, false);

        // Setup back button
        ImageButton backButton = (ImageButton)view.findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Setup the list
        listView = (ListView)view.findViewById(R.id.list_view);

        // Load the likes for this image
        if (imageRef != null) {
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("image_likes/" + imageRef);

            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    ImageLike imageLike = dataSnapshot.getValue(ImageLike.class);

                    if (imageLike != null) {

                        // Each key of the likes map is treated as a user ID. With no likers this
                        // stays 0 and no fetch runs, so no adapter is set.
                        expectedUserLoadCount = imageLike.likes.size();

                        for (String userID : imageLike.likes.keySet()) {
                            loadUser(userID);
                        }

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        return view;
    }

    private void loadUser(String userID) {

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("user_summary/" + userID);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Only map values become profiles; a missing or differently shaped summary is
                // skipped but still counted below.
                if (dataSnapshot.getValue() instanceof  Map) {
                    try {
                        UserProfile user = new UserProfile(dataSnapshot.getKey(), (Map) dataSnapshot.getValue());
                        users.add(user);

                    }
                    catch (Exception e) {
                        Log.d("SparkerDebug", "Failed to cast snapshot value to map.");
                    }
                }

                // Counted on every outcome, including a failed parse or a cancelled read, so the
                // finished count can reach the expected count.
                loadedUser();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadedUser();
            }
        });

    }

    private void loadedUser() {

        synchronized (this) {
            actualUserLoadCount++;

            // Example: with 3 likers, the first two calls return here and the third goes on to set
            // the adapter.
            if (actualUserLoadCount < expectedUserLoadCount) {
                return;
            }
        }

        // The user may have left the list before the last liker loaded
        if (!isAdded()) return;
        // Users appear in the order their fetches completed, not in the order of the like record.
        listView.setAdapter(new UsersAdapter(getContext(), users));

    }



    /**
     * Binds each loaded UserProfile to an item_like_user row.
     */
    private class UsersAdapter extends ArrayAdapter<UserProfile> {

        Context mContext;

        public UsersAdapter(Context context, ArrayList<UserProfile> users) {
            super(context, 0, users);

            mContext = context;

        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            UserProfile user = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_like_user, parent, false);
            }

            CircleImageView imageView = (CircleImageView)convertView.findViewById(R.id.image_view);
            TextView textView = (TextView)convertView.findViewById(R.id.text_view);

            // Reset first because a recycled row may still show the previous user's photo.
            imageView.setImageResource(R.drawable.placeholder);

            if (user != null)  {

                textView.setText(user.name);

                // Users with no images keep the placeholder.
                if (user.images.size() > 0) {

                    // Download and setup the image view
                    Glide.with(mContext)
                            .using(new FirebaseImageLoader())
                            .load(FirebaseStorage.getInstance().getReference().child(user.images.get(0)))
                            .placeholder(R.drawable.placeholder)
                            .dontAnimate()
                            .into(imageView);

                }
            }

            return convertView;

        }


    }

}
