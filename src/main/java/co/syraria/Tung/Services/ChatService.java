package co.syraria.Tung.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.syraria.Tung.Models.Dialog;
import co.syraria.Tung.Models.Message;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.MyApplication;
import co.syraria.Tung.R;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.quickblox.chat.model.QBChatDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatService {
    private static ChatService instance;

    public boolean activityActive = false;

    private boolean dialogInitFinished = false;

    public  ArrayList<Dialog> dialogs;
    private ArrayList<ChatListener> chatListeners;
    public ArrayList<UserProfile> userProfiles;
    public ArrayList<Message> messages;

    private ArrayList<QBChatDialog> sortedDialogs;

    public static ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }

        return instance;
    }

    public ChatService() {
        dialogs = new ArrayList<>();
        chatListeners = new ArrayList<>();

        userProfiles = new ArrayList<>();
        messages  = new ArrayList<>();
    }

    public void addChatListener(ChatListener chatListener) {
        if (!chatListeners.contains(chatListener)) {
            chatListeners.add(chatListener);
        }
    }

    public void removeChatListener(ChatListener chatListener) {
        if (chatListeners.contains(chatListener)) {
            chatListeners.remove(chatListener);
        }
    }

    // Firebase code
    public void setupDialogsListeners() {
        if (SparkerSingleton.getInstance().currentUserProfile != null) {
            String user_id = SparkerSingleton.getInstance().currentUserProfile.userID;
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("user_dialogs/" + user_id);

            ChildEventListener childListener = ref.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // A new dialog has been added, add it to the displayed list
                    setupMessageListener(dataSnapshot.getKey());

                    retrieveDialog(dataSnapshot.getKey(), dialogInitFinished);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                    // A chat has been deleted, remove it from the list
                    removeDialog(dataSnapshot.getKey(), true);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // All child nodes added by now so now we know all the initial values.
                    dialogInitFinished = true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Make sure we remember to remove this listener when it is no longer required
            MyApplication.activeFirebaseChildListeners.put(ref, childListener);
        }
    }

    // Retrieve a dialog from Firebase based on the id passed in
    private void retrieveDialog(String dialog_id, boolean isNew) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("dialogs/" + dialog_id);

        ValueEventListener valueListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Dialog dialog = dataSnapshot.getValue(Dialog.class);

                if (dialog == null) {

                    // This dialog should not be here because it doesn't exist in the repository.
                    FirebaseDatabase.getInstance().getReference().child("user_dialogs/" + SparkerSingleton.getInstance().currentUserProfile.userID + "/" + dataSnapshot.getKey()).removeValue();

                    // A chat has been deleted, remove it from the list
                    removeDialog(dataSnapshot.getKey(), true);
                } else {

                    dialog.setDialog_id(dataSnapshot.getKey());

                    // Call the two functions below because in the case that a dialog wasn't in the list
                    // but now is we need to add it into the array and fetch the opponent
                    dialogChanged(dialog);
                    getDialogOpponent(dialog);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Make sure we remember to remove this listener when it is no longer required
        MyApplication.activeFirebaseValueListeners.put(ref, valueListener);
    }

    private void addDialog(Dialog newDialog) {

        for (Dialog dialog : dialogs) {

            if (dialog.getDialog_id().equals(newDialog.getDialog_id())) {
                // This chat already exists so return out of this code
                return;
            }
        }

        dialogs.add(newDialog);

        sendDialogsUpdatedNotification();
    }

    private void removeDialog(String dialog_id, boolean sendNotification) {
        Iterator<Dialog> iter = dialogs.iterator();

        while (iter.hasNext()) {
            Dialog dialog = iter.next();

            if (dialog.getDialog_id().equals(dialog_id)) {
                iter.remove();
            }
        }

        if (sendNotification) {
            sendDialogsUpdatedNotification();
        }
    }

    private void dialogChanged(Dialog dialog) {
        // To keep things simple we will not check various fields to determine what specifically has changed. We will just refresh it as
        // if it is a new dialog; the id check in addDialog makes sure no duplicates occur
        removeDialog(dialog.getDialog_id(), false);

        addDialog(dialog);
    }

    // Returns a copy of the dialogs in the most up to date order
    public ArrayList<Dialog> getSortedDialogs() {
        // Note the below is just a shallow copy so the same object references are still maintained to Dialogs without having to do a deep copy of the array
        ArrayList<Dialog> sortedCopyDialogs = (ArrayList<Dialog>) dialogs.clone();

        Collections.sort(sortedCopyDialogs, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog lhs, Dialog rhs) {

                if (rhs.getLast_message_date() == null) {

                    // If neither have a last message date then sort them based on created_at date
                    if (lhs.getLast_message_date() == null) {
                        return rhs.getCreated_at().compareTo(lhs.getCreated_at());
                    } else {
                        return rhs.getCreated_at().compareTo(lhs.getLast_message_date());
                    }

                } else if (lhs.getLast_message_date() == null) {

                    // If the rhs has a date but not the lhs then compare the last message date against the created at date
                    return rhs.getLast_message_date().compareTo(lhs.getCreated_at());
                }

                // If lhs and rhs both have a last message date we can now compare and sort them
                return rhs.getLast_message_date().compareTo(lhs.getLast_message_date());
            }
        });

        return sortedCopyDialogs;
    }

    public void sortDialogs() {

        Collections.sort(dialogs, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog lhs, Dialog rhs) {

                if (rhs.getLast_message_date() == null) {

                    // If neither have a last message date then sort them based on created_at date
                    if (lhs.getLast_message_date() == null) {
                        return rhs.getCreated_at().compareTo(lhs.getCreated_at());
                    } else {
                        return rhs.getCreated_at().compareTo(lhs.getLast_message_date());
                    }

                } else if (lhs.getLast_message_date() == null) {

                    // If the rhs has a date but not the lhs then compare the last message date against the created at date
                    return rhs.getLast_message_date().compareTo(lhs.getCreated_at());
                }

                // If lhs and rhs both have a last message date we can now compare and sort them
                return rhs.getLast_message_date().compareTo(lhs.getLast_message_date());
            }
        });
    }

    private void setupMessageListener(final String dialog_id) {

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("messages/" + dialog_id);

        final ArrayList<Integer> initFinished = new ArrayList<Integer>();
        initFinished.add(0, 0);

        // Only the last 100 messages are retrieved
        ChildEventListener childListener = ref.limitToLast(100).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Message message = dataSnapshot.getValue(Message.class);

                if (message != null) {
                    message.setMessage_id(dataSnapshot.getKey());
                    message.setDialog_id(dialog_id);

                    // Message was found so call delegate
                    messageReceived(message, initFinished.get(0) == 1);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        ref.limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // All child nodes added by now so now we know all the initial values. Only messages added after this
                // are treated as new and may show a notification.
                initFinished.set(0, 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Make sure we remember to remove this listener when it is no longer required
        MyApplication.activeFirebaseChildListeners.put(ref, childListener);
    }

    public UserProfile getDialogOpponent(Dialog dialog) {

        UserProfile profile = null;

        if (SparkerSingleton.getInstance().currentUserProfile != null) {

            for (String opponent_id : dialog.getOpponents().keySet()) {

                // If the opponent occupant equals current user don't use so keep looping to find the right occupant ID
                if (!opponent_id.equals(SparkerSingleton.getInstance().currentUserProfile.userID)) {

                    profile = getUserProfileByID(opponent_id);

                    if (profile == null) {
                        // We didn't find an opponent profile so we should retrieve it
                        FirebaseDatabase.getInstance().getReference().child("user_summary/" + opponent_id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getKey() != null && dataSnapshot.getValue() instanceof Map) {
                                    userProfiles.add(new UserProfile(dataSnapshot.getKey() , (Map) dataSnapshot.getValue()));

                                    // Resend the notification which will then ensure an adapters items are updated again with the profile object
                                    sendDialogsUpdatedNotification();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                    break;
                }
            }
        }

        return profile;
    }

    public UserProfile getUserProfileByID(String user_id) {
        UserProfile profile = null;

        for (UserProfile loopedProfile : userProfiles) {

            if (loopedProfile.userID.equals(user_id)) {
                profile = loopedProfile;

                break;
            }
        }

        return profile;
    }

    public ArrayList<Message> messagesForDialogID(String dialog_id) {
        ArrayList<Message> theMessages = new ArrayList<>();

        for (Message message : messages) {
            if (message.getDialog_id().equals(dialog_id)) {
                theMessages.add(message);
            }
        }

        // Sort by date
        Collections.sort(theMessages, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return lhs.getDate_sent().compareTo(rhs.getDate_sent());
            }
        });

        return theMessages;
    }

    public void addMessages(ArrayList<Message> newMessages) {

        for (Message m : newMessages) {

            Integer replacementIndex = messageIndex(m);

            if (replacementIndex == null) {
                messages.add(m);
            } else {
                messages.set(replacementIndex, m);
            }
        }
    }

    private Integer messageIndex(Message message) {

        Integer index = null;

        for (Message existingMessage : messages) {

            if (existingMessage.getMessage_id().equals(message.getMessage_id())) {
                index = messages.indexOf(existingMessage);

                break;
            }
        }

        return index;
    }

    public void deleteDialog(Dialog dialog) {

        // Go through and remove all the users messages
        FirebaseDatabase.getInstance().getReference().child("messages/" + dialog.getDialog_id()).removeValue();

        for (String occupant_id : dialog.getOpponents().keySet()) {
            FirebaseDatabase.getInstance().getReference().child("user_dialogs/" + occupant_id + "/" + dialog.getDialog_id()).removeValue();
        }

        FirebaseDatabase.getInstance().getReference().child("dialogs/" + dialog.getDialog_id()).removeValue();
    }

    public void sendMessage(String text, Dialog dialog) {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            Object timeStampObject = ServerValue.TIMESTAMP;

            // Add new message to the dialog's messages
            DatabaseReference messagesRef = FirebaseDatabase.getInstance().getReference().child("messages/" + dialog.getDialog_id());
            DatabaseReference messageRef = messagesRef.push();
            String messageKey = messageRef.getKey();

            // This method will return the opposite occupant that we are interested in
            UserProfile opponent = getDialogOpponent(dialog);
            String opponentID = "";

            if (opponent != null) {
                opponentID = opponent.userID;
            } else {
                // The opponent's profile is not fetched yet: take the id from the dialog's occupants
                for (String occupant_id : dialog.getOpponents().keySet()) {
                    if (!occupant_id.equals(FirebaseAuth.getInstance().getCurrentUser().getUid()))
                        opponentID = occupant_id;
                }
            }

            try {
                Map<String, Object> messageData = new HashMap<String, Object>();
                messageData.put("text", text);
                messageData.put("date_sent", timeStampObject);
                messageData.put("sender_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
                messageData.put("receiver_id", opponentID);

                messageRef.setValue(messageData);

                // Update the last message fields of the dialog
                Map<String, Object> lastMessageData = new HashMap<String, Object>();
                lastMessageData.put("last_message_text", text);
                lastMessageData.put("last_message_date", timeStampObject);
                lastMessageData.put("last_message_user_id", FirebaseAuth.getInstance().getCurrentUser().getUid());
                lastMessageData.put("last_message_key", messageKey);

                FirebaseDatabase.getInstance().getReference().child("dialogs/" + dialog.getDialog_id()).updateChildren(lastMessageData);

                if (!opponentID.isEmpty()) {
                    // Now increment the unread count of the opponent displaying the message
                    FirebaseDatabase.getInstance().getReference().child("dialogs/" + dialog.getDialog_id() + "/occupants/" + opponentID).runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {

                            if (mutableData.getValue() instanceof Long) {

                                Long longValue = (Long) mutableData.getValue();
                                longValue++;

                                mutableData.setValue(longValue);
                            }

                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        }
                    });
                }

            } catch (Exception e) {
                Log.d("SparkerDebug" , "Some exception occured!");
            }
        }
    }

    public void messageReceived(Message message, boolean showNotification) {

        ArrayList<Message> newMessageArray = new ArrayList<>();
        newMessageArray.add(message);

        addMessages(newMessageArray);

        // Call any delegates that were listening
        if (showNotification) {
            if (chatListeners.size() == 0) {
                // No listeners registered so show a notification in the status bar
                UserProfile profile = getUserProfileByID(message.getSender_id());

                if (profile != null && profile.name != null) {
                    presentNotification(MyApplication.getAppContext().getString(R.string.notification_new_message), profile.name + ": " + message.getText());
                } else {
                    presentNotification(MyApplication.getAppContext().getString(R.string.notification_new_message), message.getText());
                }

            } else {
                // Tell the registered chat listeners about it
                for (ChatListener chatListener : chatListeners) {
                    chatListener.chatDidReceiveMessage(message);
                }
            }
        }
    }

    public void readMessagesInDialog(Dialog dialog) {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            try {
                FirebaseDatabase.getInstance().getReference().child("dialogs/" + dialog.getDialog_id() + "/occupants/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(0);
            } catch (Exception e) {
                Log.d("SparkerDebug" , "Exception when trying to mark dialog messages as read...");
            }
        }
    }

    // Broadcast locally that the dialogs have changed
    private void sendDialogsUpdatedNotification() {
        Intent intent = new Intent("dialogs-updated");

        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }


    public boolean shouldShowUnreadIndicator() {
        // Check to see if any dialogs have an unread count above zero before showing a status icon
        boolean shouldShow = false;

        for (Dialog loopedDialog : dialogs) {

            if (loopedDialog.getUnreadCount() > 0) {
                shouldShow = true;

                break;
            }
        }

        return shouldShow;
    }

    public void presentNotification(String notificationText, String extraText) {
        final NotificationManager mNotifyMgr = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getAppContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(notificationText)
                        .setContentText(extraText)
                        .setTicker(extraText);

        mNotifyMgr.notify(10, mBuilder.build());

        if (activityActive) {

            // Remove the notification again after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    mNotifyMgr.cancel(10);
                }
            }, 2000);
        }

    }

    public void playAudibleNotification() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(MyApplication.getAppContext(), notification);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.prepare();

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // Release audio resources
                    mp.release();
                }
            });

            mp.start();

            // Vibrate device
            Vibrator v = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mp.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mp.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mp.release();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }
    }
}
