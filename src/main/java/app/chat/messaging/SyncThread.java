package app.chat.messaging;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.models.Chat;
import app.resources.AppContext;
import com.zoho.livechat.android.provider.ArticleProvider;
import requests.ServiceCall;

/**
 * Brings the visitor's chats from the service into the store: each conversation the service has
 * for the visitor (GET /visitor/v2/{visitor id}/conversations) that is not stored yet is added,
 * and a stored one takes the service's status, attender and newest message time; chat lists are
 * then refreshed.
 */
public class SyncThread extends Thread {
    private final String visitorId;

    public SyncThread(String visitorId) {
        this.visitorId = visitorId;
    }

    @Override
    public void run() {
        if (visitorId == null) {
            return;
        }
        try {
            ServiceCall call = new ServiceCall("GET", visitorId, "/conversations");
            call.execute();
            if (!call.isSuccessful()) {
                return;
            }
            ArrayList conversations = call.getList();
            for (Object item : conversations) {
                if (!(item instanceof Hashtable)) {
                    continue;
                }
                Hashtable conversation = (Hashtable) item;
                String id = ChatUtils.getString(conversation.get("id"));
                String chatId = ChatUtils.getString(conversation.get("chat_id"));
                if (id == null || chatId == null) {
                    continue;
                }
                Chat stored = ChatRecords.findChat(id);
                if (stored == null) {
                    long created = conversation.get("created_time") != null ? ChatUtils.toNumber(conversation.get("created_time")).longValue() : 0L;
                    Chat chat = new Chat(id, chatId, id, created, ChatRecords.statusOf(conversation));
                    chat.setQuestion(ChatUtils.getString(conversation.get("question")));
                    chat.setLastMessage(ChatUtils.getString(conversation.get("question")));
                    ArticleProvider.INSTANCE.saveChat(AppContext.getInstance().getContext().getContentResolver(), chat);
                    ChatRecords.applyConversation(chatId, conversation);
                } else {
                    ChatRecords.applyAttender(stored.getChatId(), conversation);
                    // a newer message makes the chat window fetch the chat's messages
                    if (conversation.get("last_message_time") != null) {
                        ChatRecords.setLastMessageTime(stored.getChatId(), ChatUtils.toNumber(conversation.get("last_message_time")).longValue());
                    }
                    if (stored.getStatus() != ChatRecords.statusOf(conversation)) {
                        ChatRecords.setChatStatus(stored.getChatId(), ChatRecords.statusOf(conversation));
                    }
                }
            }
            ChatRecords.broadcast("refreshchatlist", null);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
