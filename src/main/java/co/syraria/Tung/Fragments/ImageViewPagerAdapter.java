/*
 * Shows a profile's images as swipeable pages, each with a like bar backed by the Realtime
 * Database path "image_likes/<image ref>". The constructor and notifyDataSetChanged copy the image
 * refs into the private list; every page is rebuilt from that list because getItemPosition returns
 * POSITION_NONE. Each page loads its image from Storage, reads the like count and whether the
 * signed-in user has liked it, and toggles that like in a transaction. When a transaction
 * completes, notifyDataSetChanged runs, so the visible pages are rebuilt and their like data is
 * read again.
 */
package co.syraria.Tung.Fragments;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.syraria.Tung.Models.ImageLike;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.SparkerSingleton;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;

/**
 * Adapter for view pager
 * Takes an ArrayList view of remote Firebase Storage image refs
 */
class ImageViewPagerAdapter extends PagerAdapter {
    /**
     * Image refs used both as Storage child paths and as keys under "image_likes/"; the list is
     * replaced, not mutated.
     */
    private ArrayList<String> data;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Profile whose images are shown; when it is null, notifyDataSetChanged keeps the current list
     * and the like button stays hidden.
     */
    private UserProfile user;

    @Override
    public void notifyDataSetChanged() {
        // Take the images again: loading the full profile replaces the user's image list
        if (user != null) {
            // After the first refresh, the list comes from user.images rather than the
            // constructor's imageData.
            data = (ArrayList<String>) user.images.clone();
        }
        super.notifyDataSetChanged();
    }

    // Pass in context and data (ArrayList of image refs), creates a mutable clone of data
    public ImageViewPagerAdapter(Context context, ArrayList<String> imageData, UserProfile user) {
        this.user = user;
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Works on a copy, so later changes to the caller's list do not change the page count
        // until a refresh.
        data = (ArrayList<String>) imageData.clone();
    }

    @Override
    public int getCount() {
        // An empty list still yields one page, e.g. 0 images gives 1 page whose position 0 takes
        // the placeholder branch below.
        return (data.size() == 0) ? 1 : data.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so a refresh destroys and re-instantiates each visible page
        // and its like data is fetched again.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.imagepager_item, container, false);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        final LinearLayout likeBar = (LinearLayout) itemView.findViewById(R.id.image_like_bar);
        final ImageButton likeImageButton = (ImageButton) itemView.findViewById(R.id.likeImageButton);
        final Button likeCountButton = (Button) itemView.findViewById(R.id.likeCountButton);

        // Hide button if current user is owner of profile
        if (user == null || SparkerSingleton.getInstance().currentUserProfile == null
                || user.userID.equals(SparkerSingleton.getInstance().currentUserProfile.userID)) {
            // Users cannot like their own images; the button is also hidden while the shown or
            // current profile is unknown.
            likeImageButton.setVisibility(View.GONE);
        } else {
            likeImageButton.setVisibility(View.VISIBLE);
        }

        // Populate the data into the template view using the data object
        if (data.size() > position) {
            likeBar.setVisibility(View.VISIBLE);
            // The image ref is stored as a tag so the click handlers read the path from the view
            // instead of the position.
            likeImageButton.setTag(data.get(position));
            likeCountButton.setTag(data.get(position));
            Glide.with(mContext)
                    .using(new FirebaseImageLoader())
                    .load(FirebaseStorage.getInstance().getReference().child(data.get(position)))
                    .placeholder(R.drawable.placeholder)
                    .into(imageView);

            DatabaseReference likeRef = FirebaseDatabase.getInstance().getReference().child("image_likes/" + data.get(position));
            likeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int likeCount = 0;
                    ImageLike imageLike = dataSnapshot.getValue(ImageLike.class);
                    if (imageLike != null) likeCount = imageLike.likeCount;
                    // Pluralises the label, e.g. 0 gives "0 likes", 1 gives "1 like" and 2 gives
                    // "2 likes"; a missing node counts as 0.
                    likeCountButton.setText(likeCount + " like" + (likeCount == 1 ? "" : "s"));
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            // With no signed-in user, getCurrentUser() returns null, the call throws, the error is
            // logged, and the button keeps its default unselected state.
            try {
                DatabaseReference currentLikeRef = FirebaseDatabase.getInstance().getReference().child("image_likes/" + data.get(position) + "/likes/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
                currentLikeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The button shows as selected only when the current user's uid exists
                        // under this image's "likes" map.
                        likeImageButton.setSelected(dataSnapshot.exists());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            } catch (Exception e) {
                Log.d("SparkerDebug", "Error getting current user like status");
            }


            likeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String user_id;
                    try {
                        // Resolved at click time, so a tap while signed out only logs and does
                        // nothing.
                        user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    } catch (Exception e) {
                        Log.d("SparkerDebug", "Current user is null!");
                        return;
                    }

                    DatabaseReference likeRef = FirebaseDatabase.getInstance().getReference().child("image_likes/" + likeImageButton.getTag());
                    likeRef.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            ImageLike imageLike = mutableData.getValue(ImageLike.class);
                            // The first like on an image has no node yet, so a zero-count record
                            // is created.
                            if (imageLike == null) {
                                imageLike = new ImageLike(0);
                            }

                            // Toggles the like, keeping likeCount in step with the map, e.g. count
                            // 3 without this uid becomes 4 and the uid is added, while a second
                            // tap returns it to 3.
                            if (imageLike.likes.containsKey(user_id)) {
                                // Unlike the image and remove self from likes
                                imageLike.likeCount = imageLike.likeCount - 1;
                                imageLike.likes.remove(user_id);
                            } else {
                                // Like the image and add self to likes
                                imageLike.likeCount = imageLike.likeCount + 1;
                                imageLike.likes.put(user_id, true);
                                }

                            // Set value and report transaction success
                            mutableData.setValue(imageLike);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b,
                                               DataSnapshot dataSnapshot) {
                            // Transaction completed
                            Log.d("SparkerDebug", "postTransaction:onComplete:" + databaseError);
                            // Rebuilds the pages so the count label and selected state are read
                            // again from the database.
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            likeCountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageLikesFragment likesFrag = new ImageLikesFragment();
                    likesFrag.imageRef = (String) likeCountButton.getTag();
                    // Requires mContext to be an AppCompatActivity; the likes list replaces the
                    // content of R.id.layout.
                    FragmentTransaction transaction = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.layout, likesFrag);
                    // Back navigation returns to the profile pager.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        } else {
            likeBar.setVisibility(View.GONE);
            // Used for the single page shown when there are no images.
            imageView.setImageResource(R.drawable.placeholder);

        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the inflated item root to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }
}
