/*
 * Holds one chat message: its ID, the dialog it belongs to, its text, its sender ID and its send
 * time. The send time is stored as nullable Long milliseconds and handed out as a Date, or as null
 * when it is unset.
 */
package co.syraria.Tung.Models;

import java.util.Date;

public class Message {
    private String message_id;
    private String dialog_id;
    private String text;
    private String sender_id;
    private Long date_sent;

    public String getMessage_id() {
        return message_id;
    }

    public String getDialog_id() {
        return dialog_id;
    }

    public String getText() {
        return text;
    }

    public String getSender_id() {
        return sender_id;
    }

    /**
     * Builds a new Date on each call, so changing the returned object doesn't change the stored
     * time.
     */
    public Date getDate_sent() {
        return (date_sent != null) ? new Date(date_sent) : null;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public void setDialog_id(String dialog_id) {
        this.dialog_id = dialog_id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    /**
     * Passing null is allowed and makes getDate_sent return null.
     */
    public void setDate_sent(Long date_sent) {
        this.date_sent = date_sent;
    }
}
