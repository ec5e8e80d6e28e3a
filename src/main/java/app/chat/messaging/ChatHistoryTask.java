package app.chat.messaging;

import app.articles.ChatUtils;
import app.models.Chat;
import network.ConnectionMonitor;
import requests.ServiceCall;

/**
 * Clears a bot chat's history: the service drops the conversation's messages and ends it
 * (DELETE …/conversations/{chat key}/history), the chat's stored rows are removed and an open chat
 * window closes.
 */
public class ChatHistoryTask {
    /**
     * Runs on the service thread.
     */
    public void execute(final String chatKey) {
        ConnectionMonitor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                clear(chatKey);
            }
        });
    }

    private void clear(String chatKey) {
        Chat chat = ChatRecords.findChat(chatKey);
        if (chatKey == null || chat == null) {
            return;
        }
        try {
            ServiceCall call = new ServiceCall("DELETE", "/conversations/" + chatKey + "/history");
            call.execute();
            if (call.isSuccessful()) {
                ChatRecords.deleteChat(chat.getChatId());
                ChatRecords.broadcast("refreshchatlist", null);
                ChatRecords.broadcast("closeui", chat.getChatId());
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
