package app.chat.messaging;

import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.network.MessageSender;
import app.models.Chat;
import app.utils.TimeUtils;
import com.zoho.livechat.android.provider.ChatContracts;

/**
 * Sends the visitor's question into a proactive chat: the service creates (or, when it already
 * has it, joins) the chat's conversation with the question. The stored question message, whose id
 * is the given time, turns SENT or FAILURE.
 */
public class QuestionTask extends Thread {
    private final String question;
    private final String time;
    private final String chatId;
    private final String conversationId;

    public QuestionTask(String question, String time, String chatId, String conversationId) {
        this.question = question;
        this.time = time;
        this.chatId = chatId;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        Chat chat = ChatRecords.findChat(conversationId != null ? conversationId : chatId);
        if (chat == null) {
            chat = new Chat(conversationId, chatId, null, TimeUtils.now(), ChatRecords.OPEN);
        }
        String messageId = time != null && time.length() > 0 ? time : null;
        try {
            Hashtable conversation = MessageSender.startConversation(chat, question, messageId, null);
            ChatRecords.setMessageStatus(chat.getChatId(), messageId, ChatContracts.MessageStatus.SENT);
            String newChatId = ChatRecords.applyConversation(chat.getChatId(), conversation);
            ChatRecords.refresh(newChatId, chat.getConversationId());
        } catch (Exception e) {
            ChatUtils.logException(e);
            ChatRecords.setMessageStatus(chat.getChatId(), messageId, ChatContracts.MessageStatus.FAILURE);
            ChatRecords.refresh(chat.getChatId(), null);
        }
    }
}
