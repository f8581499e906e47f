/*
 * A user's profile, built first from a summary map, then filled in from the user_profile node of
 * Firebase Realtime Database by loadFullProfile, and passed between Android components as a
 * Parcelable. Each setter updates the field. It writes the value back to user_summary or
 * user_profile only when userID matches the signed-in Firebase user. Changes to gender, interest
 * or location also rebuild the user's entry in four GeoFire indexes, chosen by gender and
 * interestedIn. The first image lives in the summary and the rest in the profile; loadFullProfile
 * joins them into one list.
 */
package co.syraria.Tung.Models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UserProfile implements Parcelable {
    public String fbID, userID, name, bio, locationName;
    /**
     * updateLocationEntries reads gender 0 as M and any other value as W, and interestedIn 0, 1
     * and 2 as M, W and both.
     */
    public long age, gender, interestedIn;
    /**
     * Set by loadFullProfile once its read returns data, whether or not the node held a map.
     */
    public boolean fullProfileLoaded = false;
    public ArrayList<String> images;
    public Location location;

    /**
     * Kept local only: its setter writes nothing to Firebase, and it is left out of the parcel.
     */
    private boolean overridePremium = false;

    public UserProfile() {
    }

    /**
     * Each key is used only if it holds the expected type, otherwise a default applies. For
     * example, an age stored as a Double or missing gives 18, and a missing interested_in gives 1
     * (W). A null map gives all defaults and an empty image list.
     */
    public UserProfile(String aUserID, Map<String, Object> aDataSummary) {
        userID = aUserID;

        if (aDataSummary != null && aDataSummary.get("fb_id") instanceof String)
            fbID = (String) aDataSummary.get("fb_id");
        else
            fbID = "";

        if (aDataSummary != null && aDataSummary.get("name") instanceof String)
            name = (String) aDataSummary.get("name");
        else
            name = "";

        if (aDataSummary != null && aDataSummary.get("age") instanceof Long)
            age = (Long) aDataSummary.get("age");
        else
            age = 18;

        if (aDataSummary != null && aDataSummary.get("gender") instanceof Long)
            gender = (Long) aDataSummary.get("gender");
        else
            gender = 0;

        if (aDataSummary != null && aDataSummary.get("interested_in") instanceof Long)
            interestedIn = (Long) aDataSummary.get("interested_in");
        else
            interestedIn = 1;

        // Starts with at most one image, the summary's image; loadFullProfile puts the rest after
        // it.
        images = new ArrayList<>();

        if (aDataSummary != null && aDataSummary.get("image") instanceof String) {
            images.add((String) aDataSummary.get("image"));
        }

        if (aDataSummary != null && aDataSummary.get("overridePremium") instanceof Boolean)
            overridePremium = (Boolean) aDataSummary.get("overridePremium");
        else
            overridePremium = false;

    }

    public interface ProfileLoadCallback {
        void onFullProfileLoaded();
    }

    /**
     * Reads user_profile/<userID> once and overwrites only the fields whose keys are present with
     * the expected type. onCancelled is empty, so on a cancelled read the callback never runs and
     * fullProfileLoaded stays false.
     */
    public void loadFullProfile(final ProfileLoadCallback callback) {
        FirebaseDatabase.getInstance().getReference().child("user_profile/" + userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() instanceof Map) {
                    if (((Map) dataSnapshot.getValue()).get("bio") instanceof String) {
                        // Goes through setBio, so for the current user the bio just read is
                        // written back to the same path.
                        setBio((String) ((Map) dataSnapshot.getValue()).get("bio"));
                    }

                    // Only a list value is taken; any other shape leaves images unchanged.
                    if (((Map) dataSnapshot.getValue()).get("images") instanceof ArrayList) {

                        // Puts the summary image in front, so summary "a" and profile [b, c] give
                        // [a, b, c]. setImages then writes a and [b, c] back for the current user.
                        ArrayList<String> newImages = (ArrayList<String>) ((Map) dataSnapshot.getValue()).get("images");

                        if (images.size() > 0)
                            newImages.add(0, images.get(0));
                        setImages(newImages);
                    }

                    // Any failure here is caught and logged, such as a missing location node or a
                    // value that isn't a map of Doubles, and location keeps its old value.
                    try {
                        Map<String, Double> tmpLocation = (Map<String, Double>) ((Map) dataSnapshot.getValue()).get("location");
                        if (tmpLocation.containsKey("lat") && tmpLocation.containsKey("lon")) {
                            location = new Location("FB");
                            location.setLatitude(tmpLocation.get("lat"));
                            location.setLongitude(tmpLocation.get("lon"));
                        }
                    } catch (Exception e) {
                        Log.d("SparkerDebug", "Location not loaded");
                    }

                    if (((Map) dataSnapshot.getValue()).get("locationName") instanceof String) {
                        locationName = (String) ((Map) dataSnapshot.getValue()).get("locationName");
                    }
                }

                // Marked loaded and the callback is run even when the snapshot held no map.
                fullProfileLoaded = true;
                if (callback != null)
                    callback.onFullProfileLoaded();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void setFbID(String aFbID) {
        fbID = aFbID;
        // When this is another user's profile, only the local copy changes.
        if (isCurrentUser())
            FirebaseDatabase.getInstance().getReference().child("user_summary/" + userID + "/fb_id").setValue(fbID);
    }

    public void setName(String aName) {
        name = aName;
        if (isCurrentUser())
            FirebaseDatabase.getInstance().getReference().child("user_summary/" + userID + "/name").setValue(name);
    }

    public void setAge(long aAge) {
        age = aAge;
        if (isCurrentUser())
            FirebaseDatabase.getInstance().getReference().child("user_summary/" + userID + "/age").setValue(aAge);
    }

    public void setGender(long aGender) {
        gender = aGender;
        if (isCurrentUser()) {
            FirebaseDatabase.getInstance().getReference().child("user_summary/" + userID + "/gender").setValue(aGender);
            // Gender picks the GeoFire index, so the entries are rebuilt after the change.
            updateLocationEntries();
        }
    }

    public void setInterestedIn(long aInterestedIn) {
        interestedIn = aInterestedIn;
        if (isCurrentUser()) {
            FirebaseDatabase.getInstance().getReference().child("user_summary/" + userID + "/interested_in").setValue(aInterestedIn);
            updateLocationEntries();
        }
    }

    public void setBio(String aBio) {
        bio = aBio;
        if (isCurrentUser())
            FirebaseDatabase.getInstance().getReference().child("user_profile/" + userID + "/bio").setValue(bio);
    }

    /**
     * Appends, then passes the same list through setImages so the current user's stored images are
     * rewritten.
     */
    public void addImage(String aImage) {
        images.add(aImage);
        setImages(images);
    }

    public void setImages(ArrayList<String> aImages) {
        images = aImages;
        if (isCurrentUser()) {
            // [a, b, c] stores a as the summary image and [b, c] as the profile images; [a] stores
            // a and an empty list.
            if (images.size() > 0) {
                FirebaseDatabase.getInstance().getReference().child("user_summary/" + userID + "/image").setValue(aImages.get(0));
                // With one image left, the rest list is cleared so a removed photo does not come back
                FirebaseDatabase.getInstance().getReference().child("user_profile/" + userID + "/images").setValue(aImages.subList(1, aImages.size()));
            } else {
                // An empty list removes both the summary image and the profile images.
                FirebaseDatabase.getInstance().getReference().child("user_summary/" + userID + "/image").removeValue();
                FirebaseDatabase.getInstance().getReference().child("user_profile/" + userID + "/images").removeValue();
            }
        }
    }

    /**
     * For the current user aLocation must be non-null, since its coordinates are read; lat and lon
     * are written as two separate values.
     */
    public void setLocation(Location aLocation) {
        location = aLocation;
        if (isCurrentUser()) {
            FirebaseDatabase.getInstance().getReference().child("user_profile/" + userID + "/location/lat").setValue(aLocation.getLatitude());
            FirebaseDatabase.getInstance().getReference().child("user_profile/" + userID + "/location/lon").setValue(aLocation.getLongitude());
            updateLocationEntries();
        }
    }

    public void setLocationName(String aLocationName) {
        locationName = aLocationName;
        if (isCurrentUser()) {
            FirebaseDatabase.getInstance().getReference().child("user_profile/" + userID + "/locationName").setValue(aLocationName);
        }
    }

    public boolean isOverridePremium() {
        return overridePremium;
    }

    public void setOverridePremium(boolean aOP) {
        overridePremium = aOP;
    }

    /**
     * Returns false when no user is signed in, and also when any exception is thrown, for example
     * when userID is null.
     */
    private boolean isCurrentUser() {
        try {
            if (FirebaseAuth.getInstance().getCurrentUser() != null && userID.equals(FirebaseAuth.getInstance().getCurrentUser().getUid()))
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing without both a userID and a location. It first removes the user from all four
     * indexes, so afterwards only the indexes for the current gender and interest hold the user.
     */
    private void updateLocationEntries() {
        if (userID != null && location != null) {
            FirebaseDatabase.getInstance().getReference().child("m_for_w").child(userID).removeValue();
            FirebaseDatabase.getInstance().getReference().child("m_for_m").child(userID).removeValue();
            FirebaseDatabase.getInstance().getReference().child("w_for_m").child(userID).removeValue();
            FirebaseDatabase.getInstance().getReference().child("w_for_w").child(userID).removeValue();

            // Example: gender 1 and interestedIn 2 add the user to w_for_w and w_for_m. A value
            // outside 0 to 2 leaves the user in no index at all.
            switch ((int) interestedIn) {
                case 0: // M
                    if (gender == 0) // M
                        new GeoFire(FirebaseDatabase.getInstance().getReference().child("m_for_m")).setLocation(userID, new GeoLocation(location.getLatitude(), location.getLongitude()));
                    else // W
                        new GeoFire(FirebaseDatabase.getInstance().getReference().child("w_for_m")).setLocation(userID, new GeoLocation(location.getLatitude(), location.getLongitude()));
                    break;

                case 1: // W
                    if (gender == 0) // M
                        new GeoFire(FirebaseDatabase.getInstance().getReference().child("m_for_w")).setLocation(userID, new GeoLocation(location.getLatitude(), location.getLongitude()));
                    else // W
                        new GeoFire(FirebaseDatabase.getInstance().getReference().child("w_for_w")).setLocation(userID, new GeoLocation(location.getLatitude(), location.getLongitude()));
                    break;

                case 2: // Both
                    if (gender == 0) {// M
                        new GeoFire(FirebaseDatabase.getInstance().getReference().child("m_for_m")).setLocation(userID, new GeoLocation(location.getLatitude(), location.getLongitude()));
                        new GeoFire(FirebaseDatabase.getInstance().getReference().child("m_for_w")).setLocation(userID, new GeoLocation(location.getLatitude(), location.getLongitude()));
                    } else {// W
                        new GeoFire(FirebaseDatabase.getInstance().getReference().child("w_for_w")).setLocation(userID, new GeoLocation(location.getLatitude(), location.getLongitude()));
                        new GeoFire(FirebaseDatabase.getInstance().getReference().child("w_for_m")).setLocation(userID, new GeoLocation(location.getLatitude(), location.getLongitude()));
                    }
                    break;
            }
        }
    }

    // Parcelable Methods
    private UserProfile(Parcel in) {
        // Must read fields in exactly the order writeToParcel writes them. fbID and
        // overridePremium aren't parcelled, so they come back as null and false.
        fullProfileLoaded = in.readByte() != 0;
        userID = in.readString();
        name = in.readString();
        age = in.readLong();
        gender = in.readLong();
        interestedIn = in.readLong();
        bio = in.readString();
        images = new ArrayList<>();
        in.readList(images, null);
        // Location travels as a list of [longitude, latitude]; an empty list means no location.
        List loc = new ArrayList<>();
        in.readList(loc, null);
        if (!loc.isEmpty()) {
            location = new Location("Android");
            location.setLongitude((Double) loc.get(0));
            location.setLatitude((Double) loc.get(1));
        }
        locationName = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (fullProfileLoaded ? 1 : 0));
        dest.writeString(userID);
        dest.writeString(name);
        dest.writeLong(age);
        dest.writeLong(gender);
        dest.writeLong(interestedIn);
        dest.writeString(bio);
        dest.writeList(images);
        // Writes an empty list instead of null so the reader can test isEmpty; the element order
        // must match the reads at indexes 0 and 1.
        dest.writeList(location == null ? new ArrayList<Double>() : Arrays.asList(location.getLongitude(), location.getLatitude()));
        dest.writeString(locationName);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
