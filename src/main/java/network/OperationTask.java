package network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.listeners.ChatCallback;
import app.chat.messaging.ChatRecords;
import app.chat.network.MessageSender;
import app.models.Chat;
import com.zoho.livechat.android.provider.ChatContracts;
import requests.ServiceCall;

/**
 * Sends one of the visitor's answers while a chat is being set up (an agent picked, a skip, a bot
 * reply): a chat the service does not know yet is created with the answer as its first message,
 * otherwise the answer is posted to its conversation, with the agent or department the chat goes
 * to when one was picked. The stored message with the given id (its
 * time) turns SENT or FAILURE, and the listener is told the chat's id on the main thread.
 */
public class OperationTask extends Thread {
    private final Chat chat;
    private final String visitor;
    private final String text;
    private final String messageId;
    private Hashtable<String, String> metaData;
    private ChatCallback listener;

    /**
     * visitor: what the visitor is known by for this answer (a token, name or id); messageId: the
     * stored message's id, or null when the answer has no stored message.
     */
    public OperationTask(Chat chat, String visitor, String text, String messageId) {
        this.chat = chat;
        this.visitor = visitor;
        this.text = text;
        this.messageId = messageId;
    }

    public void setListener(ChatCallback listener) {
        this.listener = listener;
    }

    /**
     * Data sent along with the answer, e.g. {"type": "skip", "value": "-"}.
     */
    public void setMetaData(Hashtable<String, String> metaData) {
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (chat == null) {
            return;
        }
        Chat stored = ChatRecords.findChat(chat.getChatId());
        Chat current = stored != null ? stored : chat;
        String chatId = current.getChatId();
        try {
            if (current.getRemoteChatId() == null) {
                Hashtable<String, Object> extra = new Hashtable<String, Object>();
                if (metaData != null) {
                    extra.put("meta", metaData);
                }
                if (visitor != null) {
                    extra.put("visitor", visitor);
                }
                Hashtable conversation = MessageSender.startConversation(current, text, messageId, extra);
                ChatRecords.setMessageStatus(chatId, messageId, ChatContracts.MessageStatus.SENT);
                chatId = ChatRecords.applyConversation(chatId, conversation);
            } else {
                Hashtable<String, Object> body = new Hashtable<String, Object>();
                if (text != null) {
                    body.put("text", text);
                }
                if (messageId != null) {
                    body.put("client_message_id", messageId);
                }
                if (metaData != null) {
                    body.put("meta", metaData);
                }
                if (current.getAgentId() != null) {
                    body.put("department", current.getAgentId());
                }
                ServiceCall call = new ServiceCall("POST", "/conversations/" + current.getRemoteChatId() + "/messages").setBody(body);
                call.execute();
                if (!call.isSuccessful()) {
                    throw new IOException("The answer was not sent: " + call.getStatus() + ", error " + call.getErrorCode());
                }
                ChatRecords.setMessageStatus(chatId, messageId, ChatContracts.MessageStatus.SENT);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
            ChatRecords.setMessageStatus(chatId, messageId, ChatContracts.MessageStatus.FAILURE);
            ChatRecords.refresh(chatId, null);
            return;
        }
        ChatRecords.refresh(chatId, current.getConversationId());
        if (listener != null) {
            final String createdId = chatId;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onChatCreated(createdId);
                }
            });
        }
    }
}
