/*
 * The work runs on a new thread; after the chat's conversation is resolved, one transfer call is
 * made. A success marks the reply SENT and adopts the service's ids, while every other outcome,
 * including a missing conversation or an exception, marks it FAILURE and notifies the listener.
 */
package requests;

import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.messaging.ChatRecords;
import app.models.Chat;
import com.zoho.livechat.android.provider.ChatContracts;

/**
 * Carries an ended chat over into a new session with the visitor's message: the service opens the
 * conversation again with it (POST /visitor/v2/{visitor id}/conversations/{id}/transfer). The
 * stored message (its id is the reply id) turns SENT, or FAILURE with the error told to the
 * listener with the chat id.
 */
public class TransferRequest {
    private final String text;
    private final String visitorId;
    private final String replyId;
    private final String chatId;
    private final String referenceId;
    private final ErrorListener listener;

    public TransferRequest(String text, String visitorId, String replyId, String chatId, String referenceId, ErrorListener listener) {
        this.text = text;
        this.visitorId = visitorId;
        this.replyId = replyId;
        this.chatId = chatId;
        this.referenceId = referenceId;
        this.listener = listener;
    }

    /**
     * Sends on its own thread.
     */
    public void execute() {
        // Each call starts another thread, so executing twice sends the transfer twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer();
            }
        }).start();
    }

    private void transfer() {
        int code = -1;
        Chat chat = ChatUtils.getChat(chatId);
        String conversationId = chat != null ? (chat.getRemoteChatId() != null ? chat.getRemoteChatId() : chat.getConversationId()) : null;
        try {
            if (conversationId != null) {
                Hashtable<String, Object> body = new Hashtable<String, Object>();
                // Hashtable rejects null values, so a null text throws here; the exception is
                // caught and the reply ends as FAILURE.
                body.put("text", text);
                if (replyId != null) {
                    body.put("client_message_id", replyId);
                }
                if (referenceId != null) {
                    body.put("reference_id", referenceId);
                }
                String owner = visitorId != null ? visitorId : ChatUtils.getSender();
                ServiceCall call = new ServiceCall("POST", owner, "/conversations/" + conversationId + "/transfer").setBody(body);
                call.execute();
                if (call.isSuccessful()) {
                    ChatRecords.setMessageStatus(chatId, replyId, ChatContracts.MessageStatus.SENT);
                    Hashtable conversation = call.getData();
                    // Without a data object in the answer, the chat keeps its current id.
                    String currentId = conversation != null ? ChatRecords.applyConversation(chatId, conversation) : chatId;
                    ChatRecords.refresh(currentId, null);
                    return;
                }
                code = call.getErrorCode();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        // Reached on a missing conversation, an unsuccessful answer or an exception.
        ChatRecords.setMessageStatus(chatId, replyId, ChatContracts.MessageStatus.FAILURE);
        ChatRecords.refresh(chatId, null);
        if (listener != null) {
            // Unlike SendEmailsRequest, the listener is called on every failure, with code -1 when
            // the service gave no error code.
            listener.onError(chatId, code);
        }
    }
}
