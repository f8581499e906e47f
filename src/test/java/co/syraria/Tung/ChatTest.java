/*
 * Tests chat at three levels. Full-app runs send, receive and mark messages read through the
 * database. Direct calls to the service's messageReceived check storing, listener dispatch and
 * notifications. A chat fragment fed with messages shows where the ad rows fall. The two message
 * helpers build a message either as a database map or as a model object, and assertNotification
 * expects exactly one notification each time.
 */
package co.syraria.Tung;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Fragments.ChatFragment;
import co.syraria.Tung.Models.Dialog;
import co.syraria.Tung.Models.Message;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.Services.ChatListener;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.Services.SparkerSingleton;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppHarness {

    @Test
    public void sendReceiveAndMarkRead() throws Exception {
        // The signed-in user starts with three unread messages in this dialog, and the dialog has
        // no last message.
        putMatch("d1", "fb10002", "Lena", System.currentTimeMillis() - 5000, 3, null, 0);
        signIn();
        openChat(0);

        // Sent before her profile is fetched again: the dialog still names her
        ChatService.getInstance().userProfiles.clear();
        ((EditText) activity.findViewById(R.id.message_text_field)).setText("Hallo Lena");
        activity.findViewById(R.id.send_message_button).performClick();
        idle();
        // The key of the sent message is not known in advance, so the only value under the
        // dialog's messages is taken.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) get("messages/d1")).values().iterator().next();
        assertEquals("Hallo Lena", sent.get("text"));
        assertEquals(ME, sent.get("sender_id"));
        assertEquals("fb10002", sent.get("receiver_id"));
        assertEquals("Hallo Lena", get("dialogs/d1/last_message_text"));
        assertEquals(ME, get("dialogs/d1/last_message_user_id"));
        // Sending raises the receiver's unread count from 0 to 1; the database returns the number
        // as a Long.
        assertEquals(1L, get("dialogs/d1/occupants/fb10002"));

        put("messages/d1/m2", message("Hej Jonas", "fb10002"));
        ListView list = activity.findViewById(R.id.chat_list_view);
        // One sent and one received message give two rows; with fewer than 50 messages there is no
        // ad row.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hej Jonas", rowText(list.getAdapter(), 1, list));
        // A message for the open chat adds a row but posts no notification.
        assertEquals(0, notifications().size());

        current().getView().findViewById(R.id.back_button).performClick();
        idle();
        // Leaving the chat resets the signed-in user's unread count from 3 to 0.
        assertEquals(0L, get("dialogs/d1/occupants/" + ME));
    }

    // Messages that were there before sign-in are quiet; new ones notify when no chat is open or they
    // belong to another chat than the open one
    @Test
    public void notifiesForOtherChatOrWhenNoChatIsOpen() throws Exception {
        long now = System.currentTimeMillis();
        putMatch("d1", "fb10002", "Lena", now - 1000, 0, null, 0);
        putMatch("d2", "fb10003", "Mia", now - 9000, 0, null, 0);
        // Written before sign-in, so it is one of the initial messages and stays quiet.
        put("messages/d2/m0", message("Old", "fb10003"));
        signIn();
        // Two loaded profiles mean both matches are known before any new message is written.
        idleUntil(() -> ChatService.getInstance().userProfiles.size() == 2);
        assertEquals(0, notifications().size());

        put("messages/d2/m1", message("Hi", "fb10003"));
        // With no chat open the title is "New message"; with another chat open it is "Message", as
        // the last check shows.
        assertNotification("New message", "Mia: Hi");

        // Row 0 must be d1 for the next message in d2 to count as one for another chat.
        openChat(0);
        put("messages/d2/m2", message("Wo bist du?", "fb10003"));
        // Only one notification is present after both messages, so the first one is no longer
        // counted.
        assertNotification("Message", "Mia: Wo bist du?");
    }

    // Initial messages are only stored; new ones go to the chat listeners, or to a notification when
    // there is none (with the sender's name when the sender is known)
    @Test
    public void receivedMessageGoesToListenerOrNotification() {
        ChatService chats = ChatService.getInstance();
        // The sender's profile is seeded directly so that the notification can carry the name.
        chats.userProfiles.add(new UserProfile("fb10002", Collections.<String, Object>singletonMap("name", "Lena")));
        // false marks an initial message: it is stored but reaches neither listeners nor
        // notifications.
        chats.messageReceived(message("m1", "Old", "fb10002", 1), false);
        assertEquals(1, chats.messages.size());
        assertEquals(0, notifications().size());

        chats.messageReceived(message("m2", "Hi", "fb10002", 2), true);
        assertNotification("New message", "Lena: Hi");
        // A sender with no profile yields the bare text, without a name prefix.
        chats.messageReceived(message("m3", "Who?", "fb10009", 3), true);
        assertNotification("New message", "Who?");

        final List<Message> heard = new ArrayList<>();
        chats.addChatListener(new ChatListener() {
            @Override
            public void chatDidReceiveMessage(Message message) {
                heard.add(message);
            }
        });
        Message last = message("m4", "Still there?", "fb10002", 4);
        chats.messageReceived(last, true);
        assertSame(last, heard.get(0));
        // With a listener attached, the message goes only to the listener; the single notification
        // still shows the previous text.
        assertNotification("New message", "Who?");
    }

    // An ad row every 50 rows (not at 0); the rows in between show the messages in order
    @Test
    public void adRowsEveryFiftyMessages() {
        launch();
        SparkerSingleton.getInstance().currentUserProfile = new UserProfile(ME, null);
        ChatFragment chat = new ChatFragment();
        chat.dialog = new Dialog();
        chat.dialog.setDialog_id("d1");
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.layout, chat).commitNow();
        ListView list = activity.findViewById(R.id.chat_list_view);
        ListAdapter adapter = list.getAdapter();

        // With 50 messages, rows 0–49 hold messages and row 50 is an ad, which makes 51. With 99,
        // messages fill rows 0–49 and 51–99 and ads sit at 50 and 100, which makes 101.
        int[] counts = {49, 50, 99, 100};
        int[] rows = {49, 51, 101, 102};
        for (int i = 0; i < counts.length; i++) {
            // Messages are added one at a time, continuing from the count the previous step
            // reached.
            while (ChatService.getInstance().messages.size() < counts[i]) {
                int n = ChatService.getInstance().messages.size();
                // Sent by the signed-in user with date n, so the messages keep their numeric
                // order; false stores them without notifying.
                ChatService.getInstance().messageReceived(message("m" + n, "text " + n, ME, n), false);
            }
            assertEquals(rows[i], adapter.getCount());
        }
        // Before the looper idles, the ad row at position 50 is laid out with zero height.
        assertEquals(0, adapter.getView(50, null, list).getLayoutParams().height);

        idle();
        // Row 51 holds message 50 and row 101 holds message 99, each shifted by the ad rows before
        // it.
        assertEquals("text 49", rowText(adapter, 49, list));
        assertEquals("text 50", rowText(adapter, 51, list));
        assertEquals("text 99", rowText(adapter, 101, list));
        for (int position : new int[]{50, 100}) {
            ViewGroup adRow = (ViewGroup) adapter.getView(position, null, list);
            assertEquals("Ad", ((TextView) adRow.getChildAt(0)).getText().toString());
        }
    }

    private static String rowText(ListAdapter adapter, int position, ListView list) {
        // Builds a fresh row view with a null convertView and reads its message text.
        View row = adapter.getView(position, null, list);
        return ((TextView) row.findViewById(R.id.message_text_view)).getText().toString();
    }

    private static Map<String, Object> message(String text, String sender) {
        Map<String, Object> message = new HashMap<>();
        message.put("text", text);
        message.put("sender_id", sender);
        // Stamped with the current time, so messages written one after another get non-decreasing
        // dates.
        message.put("date_sent", System.currentTimeMillis());
        return message;
    }

    private static Message message(String id, String text, String sender, long date) {
        Message message = new Message();
        message.setMessage_id(id);
        message.setDialog_id("d1");
        message.setText(text);
        message.setSender_id(sender);
        message.setDate_sent(date);
        return message;
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static void assertNotification(String title, String text) {
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        // String.valueOf turns a missing extra into "null" instead of throwing, so a missing title
        // or text fails the assertion.
        assertEquals(title, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
