/*
 * Callback through which ChatService hands newly arrived chat messages to registered listeners.
 */
package co.syraria.Tung.Services;

import co.syraria.Tung.Models.Message;

public interface ChatListener {
    /**
     * Called only for messages arriving after a dialog's initial load; while any listener is
     * registered, ChatService skips the status bar notification.
     */
    void chatDidReceiveMessage(Message message);
}
