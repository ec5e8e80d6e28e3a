package app.articles;

import java.util.Hashtable;

import app.chat.messaging.ChatRecords;
import app.models.ActionPayload;
import app.models.ChatMessage;
import app.models.ChatMessageBuilder;
import app.resources.AppContext;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;
import pex.core.Encoder;

/**
 * Puts one message of the chat's form into the chat, as if its sender had sent it: the text, with
 * the form data (and the form action's id as "action_id") as its meta, stored DELIVERED under the
 * given time as its id; an open chat window then shows it. A bot's sender id starts with "$".
 */
public class SendTask implements Runnable {
    private final String text;
    private final long time;
    private final String conversationId;
    private final String chatId;
    private final String senderName;
    private final ActionPayload payload;
    private final int type;
    private final String actionId;
    private final boolean isBot;
    private final String senderId;

    public SendTask(String text, long time, String conversationId, String chatId, String senderName, ActionPayload payload,
                    int type, String actionId, boolean isBot, String senderId) {
        this.text = text;
        this.time = time;
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.senderName = senderName;
        this.payload = payload;
        this.type = type;
        this.actionId = actionId;
        this.isBot = isBot;
        this.senderId = senderId;
    }

    @Override
    public void run() {
        String sender = senderId;
        if (isBot && sender != null && !sender.startsWith("$")) {
            sender = "$" + sender;
        }
        Hashtable meta = payload != null ? (Hashtable) Encoder.parse(payload.toString()) : new Hashtable();
        if (actionId != null) {
            meta.put("action_id", actionId);
        }
        ChatMessage message = new ChatMessageBuilder(conversationId, chatId, type, sender, time, time, ChatContracts.MessageStatus.DELIVERED.getValue())
                .setMessage(text)
                .setMessageId(String.valueOf(time))
                .setDisplayName(senderName)
                .setMeta(meta.isEmpty() ? null : meta)
                .build();
        ArticleProvider.INSTANCE.saveMessage(AppContext.getInstance().getContext().getContentResolver(), message);
        ChatRecords.refresh(chatId, null);
    }
}
