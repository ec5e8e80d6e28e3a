package app.models;

import java.util.Hashtable;

/**
 * Builds a ChatMessage: the constructor takes the conversation id, chat id, message type, sender
 * id, time, server time and status value; the setters add the rest.
 */
public class ChatMessageBuilder {
    private final ChatMessage message;

    public ChatMessageBuilder(String conversationId, String chatId, int type, String sender, long time, long serverTime, int status) {
        message = new ChatMessage(conversationId, chatId, type, sender, time, serverTime, status);
    }

    public ChatMessageBuilder setMessage(String text) {
        message.setMessage(text);
        return this;
    }

    public ChatMessageBuilder setMessageId(String messageId) {
        message.setMessageId(messageId);
        return this;
    }

    public ChatMessageBuilder setDisplayName(String displayName) {
        message.setDisplayName(displayName);
        return this;
    }

    public ChatMessageBuilder setMeta(Hashtable meta) {
        message.setAction(meta != null ? new ActionPayload(meta) : null);
        return this;
    }

    public ChatMessageBuilder setAttachment(Attachment attachment) {
        message.setAttachment(attachment);
        return this;
    }

    public ChatMessage build() {
        return message;
    }
}
