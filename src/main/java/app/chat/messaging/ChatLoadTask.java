package app.chat.messaging;

import android.content.Intent;

import java.util.Hashtable;

import app.articles.ChatUtils;
import app.models.Chat;
import network.ConnectionMonitor;
import requests.ServiceCall;

/**
 * Loads a chat's state from the service, by its remote chat id or chat key. With keep, the stored
 * chat follows the service (GET …/conversations/{id}); an ended one is marked ended and an open chat
 * window told with "endchat". Without keep, the chat is ended at the service and dropped
 * (DELETE …/conversations/{id}): its stored rows are removed and an open chat window closes.
 */
public class ChatLoadTask {
    private final String id;
    private final boolean keep;

    public ChatLoadTask(String id, boolean keep) {
        this.id = id;
        this.keep = keep;
    }

    /**
     * Runs on the service thread.
     */
    public void execute() {
        ConnectionMonitor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    private void load() {
        Chat chat = ChatRecords.findChat(id);
        if (id == null || chat == null) {
            return;
        }
        try {
            ServiceCall call = new ServiceCall(keep ? "GET" : "DELETE", "/conversations/" + id);
            call.execute();
            Hashtable conversation = call.getData();
            if (!keep) {
                if (call.isSuccessful()) {
                    ChatRecords.deleteChat(chat.getChatId());
                    ChatRecords.broadcast("refreshchatlist", null);
                    ChatRecords.broadcast("closeui", chat.getChatId());
                }
                return;
            }
            if (call.isSuccessful() && conversation != null) {
                int status = ChatRecords.statusOf(conversation);
                ChatRecords.setChatStatus(chat.getChatId(), status);
                ChatRecords.applyAttender(chat.getChatId(), conversation);
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChatId());
                if (status == ChatRecords.ENDED && chat.getStatus() != ChatRecords.ENDED) {
                    intent.putExtra("endchat", true);
                }
                ChatRecords.send(intent);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
