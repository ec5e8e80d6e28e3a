package app.chat.messaging;

import java.util.Hashtable;

import app.articles.ChatUtils;
import network.ConnectionMonitor;
import requests.ServiceCall;

/**
 * Shows the agent what the visitor is typing: the input's text goes to the conversation as its
 * draft (POST /visitor/v2/{visitor id}/conversations/{remote chat id}/draft).
 */
public class DraftSender {
    private final String remoteChatId;
    private final String text;
    private final String visitorId;
    private final String chatId;

    public DraftSender(String remoteChatId, String text, String visitorId, String chatId) {
        this.remoteChatId = remoteChatId;
        this.text = text;
        this.visitorId = visitorId;
        this.chatId = chatId;
    }

    /**
     * Sends on the service thread; a chat the service does not know yet sends nothing.
     */
    public void send() {
        if (remoteChatId == null || visitorId == null) {
            return;
        }
        ConnectionMonitor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> body = new Hashtable<String, Object>();
                    body.put("text", text != null ? text : "");
                    body.put("chat_id", chatId);
                    new ServiceCall("POST", visitorId, "/conversations/" + remoteChatId + "/draft").setBody(body).execute();
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        });
    }
}
