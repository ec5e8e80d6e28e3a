package app.chat.listeners;

/**
 * Told when the service has created the chat an operation asked for.
 */
public interface ChatCallback {
    void onChatCreated(String chatId);
}
