package app.functions;

import app.chat.messaging.ChatRecords;

/**
 * Hears how the restart of an ended conversation went: a restarted chat is open again, one that
 * could not be restarted stays ended; either way an open chat window shows it.
 */
public final class Listener {
    public static final Listener INSTANCE = new Listener();

    private Listener() {
    }

    public void onRestarted(String chatId, String conversationId) {
        ChatRecords.setChatStatus(chatId, ChatRecords.OPEN);
        ChatRecords.refresh(chatId, conversationId);
    }

    public void onRestartFailed(String chatId, String conversationId) {
        ChatRecords.setChatStatus(chatId, ChatRecords.ENDED);
        ChatRecords.refresh(chatId, conversationId);
    }
}
