/*
 * Runs as a thread: the stored chat and its question are looked up by conversation id, the body is
 * assembled from whatever of them is present, and a single service call is made. Only a successful
 * answer that carries a data object, for a chat that is stored, updates the records; every other
 * outcome ends in the broadcast.
 */
package requests;

import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.messaging.ChatRecords;
import app.models.Chat;
import app.models.ChatMessage;
import com.zoho.livechat.android.provider.ChatContracts;

/**
 * Opens a chat at the service (a new one, or a proactive one the visitor joins): the conversation
 * is opened (POST /visitor/v2/{portal}/conversations/{id}/open) with the department picked and the
 * visitor's question when it has not gone out yet, and the stored chat takes the service's ids;
 * the question turns SENT. A refusal is broadcast as "onInvalidOperation".
 */
public class OpenChatRequest extends Thread {
    private final String portal;
    private final String requestId;
    private final String conversationId;
    private final String referenceId;

    public OpenChatRequest(String portal, String requestId, String conversationId, String referenceId) {
        this.portal = portal;
        this.requestId = requestId;
        this.conversationId = conversationId;
        this.referenceId = referenceId;
    }

    @Override
    public void run() {
        try {
            Chat chat = ChatUtils.getChatByConversationId(conversationId);
            ChatMessage question = ChatUtils.getQuestionMessage(conversationId);
            // A question counts as pending unless it is already SENT or DELIVERED, so one the
            // service already has is not sent again.
            boolean pending = question != null && question.getStatus() != ChatContracts.MessageStatus.SENT.getValue()
                    && question.getStatus() != ChatContracts.MessageStatus.DELIVERED.getValue();
            Hashtable<String, Object> body = new Hashtable<String, Object>();
            if (ChatUtils.getSender() != null) {
                body.put("visitor_id", ChatUtils.getSender());
            }
            if (requestId != null) {
                body.put("request_id", requestId);
            }
            if (referenceId != null) {
                body.put("reference_id", referenceId);
            }
            if (chat != null && chat.getDepartment() != null) {
                body.put("department", chat.getDepartment());
            }
            if (pending && question.getMessage() != null) {
                body.put("question", question.getMessage());
                body.put("client_message_id", question.getMessageId());
            }
            // The portal takes the place of the visitor id in the path.
            ServiceCall call = new ServiceCall("POST", portal, "/conversations/" + conversationId + "/open").setBody(body);
            call.execute();
            Hashtable conversation = call.getData();
            // A 2xx answer without a data object, or with no stored chat, is treated as a refusal
            // and falls through to the broadcast.
            if (call.isSuccessful() && conversation != null && chat != null) {
                if (pending) {
                    ChatRecords.setMessageStatus(chat.getChatId(), question.getMessageId(), ChatContracts.MessageStatus.SENT);
                }
                // The id returned here is the one the chat carries after taking the service's ids,
                // so the refresh must use it rather than the old one.
                String chatId = ChatRecords.applyConversation(chat.getChatId(), conversation);
                ChatRecords.refresh(chatId, conversationId);
                return;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        // Reached when the call fails, throws, or cannot be applied.
        ChatRecords.broadcast("onInvalidOperation", null);
    }
}
