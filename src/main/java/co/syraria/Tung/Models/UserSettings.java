/*
 * Holds the signed-in user's discovery and like-limit settings, starting from defaults. Most
 * setters write the new value to user_settings/<uid> in Firebase when a user is signed in.
 * setActiveLocation instead goes through SparkerSingleton.saveUserSettings, and setNumberLiked
 * changes only the local field. incrementLiked counts likes and, on reaching AppConfig.likeLimit,
 * resets the count and sets the time when liking is allowed again.
 */
package co.syraria.Tung.Models;

import co.syraria.Tung.AppConfig;
import co.syraria.Tung.Services.SparkerSingleton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

public class UserSettings {

    private int minAge = 18;
    private int maxAge = 60;
    private int maxDistance = 50;
    private int activeLocation = 0;
    /**
     * Unix time in seconds, as set by incrementLiked; 0 means no limit has been set.
     */
    private long likeLimitLifted = 0;
    private int numberLiked = 0;

    public int getMinAge() {
        return minAge;
    }

    /**
     * Writes even when the value is unchanged; signed out, only the local field changes.
     */
    public void setMinAge(int aAge) {
        minAge = aAge;
        String userID = getCurUserID();
        if (userID != null)
            FirebaseDatabase.getInstance().getReference().child("user_settings/" + userID + "/minAge").setValue(aAge);
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int aAge) {
        maxAge = aAge;
        String userID = getCurUserID();
        if (userID != null)
            FirebaseDatabase.getInstance().getReference().child("user_settings/" + userID + "/maxAge").setValue(aAge);
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int aDistance) {
        maxDistance = aDistance;
        String userID = getCurUserID();
        if (userID != null)
            FirebaseDatabase.getInstance().getReference().child("user_settings/" + userID + "/maxDistance").setValue(aDistance);
    }

    public int getActiveLocation() {
        return activeLocation;
    }

    /**
     * Saving is left to SparkerSingleton instead of writing this one key directly.
     */
    public void setActiveLocation(int aLocation) {
        activeLocation = aLocation;
        SparkerSingleton.getInstance().saveUserSettings();
    }

    public long getLikeLimitLifted() {
        return likeLimitLifted;
    }

    public void setLikeLimitLifted(long aTime) {
        likeLimitLifted = aTime;
        String userID = getCurUserID();
        if (userID != null)
            FirebaseDatabase.getInstance().getReference().child("user_settings/" + userID + "/likeLimitLifted").setValue(likeLimitLifted);
    }

    public int getNumberLiked() {
        return numberLiked;
    }

    /**
     * Local only; incrementLiked is what writes the count.
     */
    public void setNumberLiked(int aNumber) {
        numberLiked = aNumber;
    }

    /**
     * Example: with numberLiked at likeLimit - 1, one more like reaches the limit. The count
     * resets to 0, likeLimitLifted becomes now in seconds plus likeLimitTime, and 0 is then
     * written as numberLiked.
     */
    public void incrementLiked() {
        numberLiked = numberLiked + 1;
        if (numberLiked >= AppConfig.likeLimit) {
            numberLiked = 0;
            setLikeLimitLifted((new Date().getTime() / 1000) + AppConfig.likeLimitTime);
        }
        String userID = getCurUserID();
        if (userID != null)
            FirebaseDatabase.getInstance().getReference().child("user_settings/" + userID + "/numberLiked").setValue(numberLiked);
    }

    /**
     * Returns null when signed out or when getUid throws; callers then skip the Firebase write.
     */
    private String getCurUserID() {
        String userID = null;
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            try {
                userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
            } catch (Exception e) {
            }
        }
        return userID;
    }

}
