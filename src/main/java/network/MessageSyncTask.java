package network;

import java.util.ArrayList;

import app.articles.ChatUtils;
import app.chat.messaging.ChatRecords;
import app.models.Chat;
import requests.ServiceCall;

/**
 * Brings a chat's messages up to date from the service: the messages of its conversation since a
 * time (GET /visitor/v2/{visitor id}/conversations/{id}/messages?since=…) are stored, and an open
 * chat window is refreshed.
 */
public class MessageSyncTask {
    private final String conversationId;
    private final String chatId;
    private final String remoteChatId;
    private final String syncToken;
    private final long since;

    public MessageSyncTask(String conversationId, String chatId, String remoteChatId, String syncToken, long since) {
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.remoteChatId = remoteChatId;
        this.syncToken = syncToken;
        this.since = since;
    }

    /**
     * Syncs on the service thread; a chat the service does not know yet is left as it is.
     */
    public void sync() {
        if (remoteChatId == null) {
            return;
        }
        ConnectionMonitor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "/conversations/" + remoteChatId + "/messages?since=" + since;
                    if (syncToken != null) {
                        path += "&sync_token=" + syncToken;
                    }
                    ServiceCall call = new ServiceCall("GET", path);
                    call.execute();
                    Chat chat = ChatRecords.findChat(chatId);
                    if (call.isSuccessful() && chat != null) {
                        ArrayList messages = call.getList();
                        ChatRecords.saveMessages(chat, messages);
                        ChatRecords.refresh(chat.getChatId(), conversationId);
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        });
    }
}
