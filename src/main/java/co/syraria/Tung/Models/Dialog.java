/*
 * Holds one chat dialog: its participants, each mapped to an integer count, and a cached copy of
 * the last message's key, text, sender and time. Times are stored as Long milliseconds and
 * returned as Date. getUnreadCount looks up the signed-in user's count through the profile held by
 * SparkerSingleton.
 */
package co.syraria.Tung.Models;

import co.syraria.Tung.Services.SparkerSingleton;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Dialog {
    private String dialog_id;
    private Long created_at;
    private Long last_message_date;
    private String last_message_key;
    private String last_message_text;
    private String last_message_user_id;
    /**
     * Keyed by user ID; getUnreadCount reads the value as that user's unread count, and
     * addOccupant starts it at 0.
     */
    private Map<String, Integer> occupants = new HashMap<>();

    /**
     * Returns 0 when SparkerSingleton has no current profile or that profile has no userID;
     * otherwise returns the count stored under that userID.
     */
    public int getUnreadCount() {
        if (SparkerSingleton.getInstance().currentUserProfile != null &&
                SparkerSingleton.getInstance().currentUserProfile.userID != null)
            return occupants.get(SparkerSingleton.getInstance().currentUserProfile.userID);
        else
            return 0;
    }

    public Map<String, Integer> getOccupants() {
        return occupants;
    }

    /**
     * Putting an existing user again overwrites their count with 0.
     */
    public void addOccupant(String userID) {
        occupants.put(userID, 0);
    }

    public String getDialog_id() {
        return dialog_id;
    }

    public void setDialog_id(String dialog_id) {
        this.dialog_id = dialog_id;
    }

    public Date getCreated_at() {
        return new Date(this.created_at);
    }

    /**
     * Returns the same map as getOccupants, so the current user is included.
     */
    public Map<String, Integer> getOpponents() {
        return occupants;
    }

    public String getLast_message_text() {
        return last_message_text;
    }

    /**
     * Returns null while no last message date has been set, unlike getCreated_at, which always
     * builds a Date.
     */
    public Date getLast_message_date() {
        return (last_message_date != null) ? new Date(this.last_message_date) : null;
    }

    public void setLast_message_text(String last_message_text) {
        this.last_message_text = last_message_text;
    }

    /**
     * Takes a primitive long, which is boxed into the Long field, so this setter can't clear the
     * date back to null.
     */
    public void setLast_message_date(long last_message_date) {
        this.last_message_date = last_message_date;
    }

    public String getLast_message_user_id() {
        return last_message_user_id;
    }

    public void setLast_message_user_id(String last_message_user_id) {
        this.last_message_user_id = last_message_user_id;
    }

    public String getLast_message_key() {
        return last_message_key;
    }

    public void setLast_message_key(String last_message_key) {
        this.last_message_key = last_message_key;
    }

}
