package app.chat.network;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.messaging.ChatRecords;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.AppContext;
import app.resources.StringRes;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;
import network.ConnectionMonitor;
import requests.ServiceCall;

/**
 * Starts a chat at the service with its first message: the service creates the conversation
 * (POST /visitor/v2/{visitor id}/conversations) and the stored chat takes the service's ids. The
 * message shows SENDING, then SENT or FAILURE.
 */
public class MessageSender implements Runnable {
    private final Chat chat;
    private final ChatMessage message;
    private final boolean queued;
    private final boolean showFailure;

    /**
     * queued: the chat waits for a department to pick it up; showFailure: a failure is also shown
     * to the visitor as a toast.
     */
    public MessageSender(Chat chat, ChatMessage message, boolean queued, boolean showFailure) {
        this.chat = chat;
        this.message = message;
        this.queued = queued;
        this.showFailure = showFailure;
    }

    /**
     * Runs the sending on the service thread.
     */
    public void send() {
        ConnectionMonitor.getInstance().getExecutor().execute(this);
    }

    @Override
    public void run() {
        String chatId = chat.getChatId();
        if (message != null) {
            message.setStatus(ChatContracts.MessageStatus.SENDING.getValue());
            ArticleProvider.INSTANCE.saveMessage(AppContext.getInstance().getContext().getContentResolver(), message);
            ChatRecords.refresh(chatId, null);
        }
        try {
            Hashtable<String, Object> extra = new Hashtable<String, Object>();
            extra.put("queued", queued);
            Hashtable conversation = startConversation(chat, message != null ? message.getMessage() : chat.getQuestion(),
                    message != null ? message.getMessageId() : null, extra);
            if (message != null) {
                ChatRecords.setMessageStatus(chatId, message.getMessageId(), ChatContracts.MessageStatus.SENT);
            }
            String newChatId = ChatRecords.applyConversation(chatId, conversation);
            ChatRecords.refresh(newChatId, chat.getConversationId());
        } catch (Exception e) {
            ChatUtils.logException(e);
            if (message != null) {
                ChatRecords.setMessageStatus(chatId, message.getMessageId(), ChatContracts.MessageStatus.FAILURE);
            }
            ChatRecords.refresh(chatId, null);
            if (showFailure) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppContext.getInstance().getContext(), StringRes.chatStartFailed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Asks the service to create the chat's conversation, under the chat's conversation id, with
     * the question as its first message (client_message_id: its message id). Returns the
     * conversation the service answers; a refusal is thrown as an IOException.
     */
    public static Hashtable startConversation(Chat chat, String question, String messageId, Hashtable<String, Object> extra) throws IOException {
        Hashtable<String, Object> body = new Hashtable<String, Object>();
        if (extra != null) {
            body.putAll(extra);
        }
        if (chat.getConversationId() != null) {
            body.put("id", chat.getConversationId());
        }
        if (question != null) {
            body.put("question", question);
        }
        if (messageId != null) {
            body.put("client_message_id", messageId);
        }
        if (ChatUtils.getSenderDisplayName() != null) {
            body.put("name", ChatUtils.getSenderDisplayName());
        }
        if (chat.getDepartment() != null) {
            body.put("department", chat.getDepartment());
        }
        if (ChatUtils.getSessionId() != null) {
            body.put("session_id", ChatUtils.getSessionId());
        }
        ServiceCall call = new ServiceCall("POST", "/conversations").setBody(body);
        call.execute();
        Hashtable conversation = call.getData();
        if (!call.isSuccessful() || conversation == null) {
            throw new IOException("The conversation was not created: " + call.getStatus() + ", error " + call.getErrorCode());
        }
        return conversation;
    }
}
