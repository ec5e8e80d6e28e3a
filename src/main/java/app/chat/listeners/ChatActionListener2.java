package app.chat.listeners;

/**
 * Opens the details of the current chat.
 */
public interface ChatActionListener2 {
    void showChatDetails();
}
