/*
 * Runs one restart request for a conversation and reports the outcome through a listener. Call
 * setPayload before start, since run reads the payload once. run resolves the chat and
 * conversation ids through ChatRecords, then POSTs a copy of the payload with the app credentials
 * added. It reports through onRestarted or onRestartFailed.
 */
package app.articles;

import java.util.Hashtable;

import app.chat.messaging.ChatRecords;
import app.functions.Listener;
import app.models.Chat;
import requests.ServiceCall;

/**
 * Restarts a conversation the service reports as already ended, on its own thread, and tells the
 * listener how it went. The payload names the chat: {"chat_id": …, "conversation_id": …}; a
 * missing conversation id is taken from the stored chat.
 */
public class ConversationRestartThread extends Thread {
    /**
     * Gives the listener to tell when the restart is done.
     */
    public interface ListenerSource {
        Listener get();
    }

    private final String appKey;
    private final String appSecret;
    private final ListenerSource listenerSource;
    /**
     * Starts empty so run still works when setPayload is never called.
     */
    private Hashtable payload = new Hashtable();

    public ConversationRestartThread(String appKey, String appSecret, ListenerSource listenerSource) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.listenerSource = listenerSource;
    }

    public void setPayload(Hashtable payload) {
        // A null payload becomes an empty table, so the lookups in run never hit null.
        this.payload = payload != null ? payload : new Hashtable();
    }

    @Override
    public void run() {
        String chatId = ChatUtils.getString(payload.get("chat_id"));
        String conversationId = ChatUtils.getString(payload.get("conversation_id"));
        // The lookup prefers the conversation id; a stored chat found this way also replaces
        // chatId with its own.
        Chat chat = ChatRecords.findChat(conversationId != null ? conversationId : chatId);
        if (chat != null) {
            chatId = chat.getChatId();
            if (conversationId == null) {
                // The remote chat id wins over the local conversation id.
                conversationId = chat.getRemoteChatId() != null ? chat.getRemoteChatId() : chat.getConversationId();
            }
        }
        // The listener is fetched when run starts, not when the thread is built.
        Listener listener = listenerSource.get();
        // With no conversation id, no request is sent and failure is reported with a null
        // conversation id.
        if (conversationId == null) {
            listener.onRestartFailed(chatId, null);
            return;
        }
        try {
            // Copying keeps the credentials out of the caller's table.
            Hashtable<String, Object> body = new Hashtable<String, Object>(payload);
            if (appKey != null) {
                body.put("app_key", appKey);
            }
            if (appSecret != null) {
                body.put("app_secret", appSecret);
            }
            ServiceCall call = new ServiceCall("POST", "/conversations/" + conversationId + "/restart").setBody(body);
            call.execute();
            if (call.isSuccessful()) {
                ChatUtils.log("Conversation restarted: " + conversationId);
                listener.onRestarted(chatId, conversationId);
            } else {
                listener.onRestartFailed(chatId, conversationId);
            }
        } catch (Exception e) {
            // Any exception, including one from the listener's success callback, ends in
            // onRestartFailed.
            ChatUtils.logException(e);
            listener.onRestartFailed(chatId, conversationId);
        }
    }
}
