/*
 * Binds a caller-supplied list of FacebookObject items to RecyclerView rows of item_fb_object,
 * each showing a name and an image that Glide loads from the object's image field, with a
 * placeholder shown meanwhile.
 */
package co.syraria.Tung.Fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.syraria.Tung.Models.FacebookObject;
import co.syraria.Tung.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

// Lists Facebook friends or likes with their picture and name
public class FBObjectAdapter extends RecyclerView.Adapter<FBObjectAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference; after changing it, the caller must notify the adapter for rows to update.
     */
    private ArrayList<FacebookObject> objects;

    public FBObjectAdapter(Context context, ArrayList<FacebookObject> objects) {
        mContext = context;
        this.objects = objects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_fb_object, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FacebookObject object = objects.get(position);
        holder.nameTextView.setText(object.name);
        // dontAnimate makes a recycled row swap its picture without a crossfade from the previous
        // one.
        Glide.with(mContext)
                .load(object.image)
                .placeholder(R.drawable.placeholder)
                .dontAnimate()
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Looks up the two child views once per inflated row, so binding does no findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameTextView;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            nameTextView = (TextView) itemView.findViewById(R.id.text_view);
        }
    }
}
