/*
 * Tests the chats list together with the chat service's ordering and unread logic. The first test
 * seeds two matches and a user_dialogs entry with no dialog behind it, signs in, and checks the
 * rows, their unread dots and the chat that opens. The other tests fill the service's dialog list
 * with Gson-built dialogs and call its methods directly.
 */
package co.syraria.Tung;

import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Fragments.ChatFragment;
import co.syraria.Tung.Models.Dialog;
import co.syraria.Tung.Models.UserProfile;
import co.syraria.Tung.Services.ChatService;
import co.syraria.Tung.Services.SparkerSingleton;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatsTest extends AppHarness {

    @Test
    public void chatsListShowsMatchesAndOpensChat() throws Exception {
        long now = System.currentTimeMillis();
        putMatch("d1", "fb10002", "Lena", now - 5000, 2, "Hi Jonas", now - 1000);
        putMatch("d2", "fb10003", "Mia", now - 3000, 0, null, 0);
        // Points to a dialog that does not exist; after sign-in the entry must be gone from the
        // database.
        put("user_dialogs/" + ME + "/gone", true);
        signIn();
        idleUntil(() -> ChatService.getInstance().userProfiles.size() == 2);
        assertNull(get("user_dialogs/" + ME + "/gone"));
        // Visible because the first match holds 2 unread messages for the signed-in user.
        assertTrue(shown(activity.findViewById(R.id.message_indicator)));

        activity.findViewById(R.id.chats_button).performClick();
        idle();
        ListView list = activity.findViewById(R.id.list_view);
        // Row 0 is the match with the more recent activity, a last message at now - 1000, against
        // the other's creation at now - 3000.
        assertEquals(2, list.getChildCount());
        assertEquals("Lena", text(list, 0, R.id.name_text_view));
        assertEquals("Hi Jonas", text(list, 0, R.id.message_text_view));
        assertTrue(shown(list.getChildAt(0).findViewById(R.id.unread_indicator)));
        assertEquals("Mia", text(list, 1, R.id.name_text_view));
        // With no last message the text is empty rather than null.
        assertEquals("", text(list, 1, R.id.message_text_view));
        assertFalse(shown(list.getChildAt(1).findViewById(R.id.unread_indicator)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertTrue(current() instanceof ChatFragment);
        assertEquals("Lena", ((TextView) activity.findViewById(R.id.chat_title_text)).getText().toString());
    }

    // Newest first: by the last message's date, or the creation date where there is no message
    @Test
    public void dialogsSortByLastMessageOrCreation() {
        ChatService chats = ChatService.getInstance();
        chats.dialogs.add(dialog("a", "\"created_at\": 100"));
        chats.dialogs.add(dialog("b", "\"created_at\": 50, \"last_message_date\": 200"));
        chats.dialogs.add(dialog("c", "\"created_at\": 150"));
        chats.dialogs.add(dialog("d", "\"created_at\": 10, \"last_message_date\": 120"));
        chats.dialogs.add(dialog("e", "\"created_at\": 20, \"last_message_date\": 90"));

        List<String> order = new ArrayList<>();
        for (Dialog dialog : chats.getSortedDialogs()) {
            order.add(dialog.getDialog_id());
        }
        // The sort key is last_message_date, or created_at where there is none: b 200, c 150, d
        // 120, a 100, e 90, descending.
        assertEquals("[b, c, d, a, e]", order.toString());
    }

    // The swipe screen's dot shows while any dialog has unread messages for me
    @Test
    public void unreadIndicatorFollowsMyCounts() {
        ChatService chats = ChatService.getInstance();
        // The unread logic takes the current user's id from this profile.
        SparkerSingleton.getInstance().currentUserProfile = new UserProfile(ME, null);
        chats.dialogs.add(dialog("a", "\"occupants\": {\"" + ME + "\": 0, \"fb10002\": 4}"));
        // Dialog a has 4 unread only for the other user, and those do not count.
        assertFalse(chats.shouldShowUnreadIndicator());

        chats.dialogs.add(dialog("b", "\"occupants\": {\"" + ME + "\": 1, \"fb10003\": 0}"));
        assertTrue(chats.shouldShowUnreadIndicator());
        // getUnreadCount reads the current user's entry in occupants, which is 1 here.
        assertEquals(1, chats.dialogs.get(1).getUnreadCount());
    }

    private static Dialog dialog(String id, String fields) {
        // Wraps the given fields in braces for Gson; the id is set afterwards because no field
        // string carries it.
        Dialog dialog = new Gson().fromJson("{" + fields + "}", Dialog.class);
        dialog.setDialog_id(id);
        return dialog;
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
