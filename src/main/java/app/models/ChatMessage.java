/*
 * Holds one chat message and moves it between a row of the messages table and memory. The Cursor
 * constructor reads columns by name through string and number, which Chat also uses. Non-empty
 * ATTACHMENT and META text is parsed as JSON into an Attachment and an ActionPayload.
 * toContentValues writes both back as the JSON text their toString gives. The sender type is
 * worked out on each call from the sender key, ChatUtils.getSender() and the bot markers.
 */
package app.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Hashtable;

import app.articles.ChatUtils;
import pex.core.Encoder;

/**
 * A message of a chat, as stored in the messages table (ChatContracts.MessagesTable). Built with
 * ChatMessageBuilder or read from a row.
 */
public class ChatMessage {
    /** Sender types of getSender(): the visitor, an agent, a bot ("$" sender key or the form sender). */
    public static final int SENDER_VISITOR = 0, SENDER_AGENT = 1, SENDER_BOT = 2;

    private String conversationId;
    private String chatId;
    private String messageId;
    private int type;
    private String sender;
    private String displayName;
    private String message;
    private long time;
    private long serverTime;
    private int status;
    /**
     * Null when the row had no attachment or meta text; toContentValues then stores NULL again.
     */
    private Attachment attachment;
    private ActionPayload payload;

    /**
     * Visible only inside app.models. messageId, displayName, message, attachment and payload
     * start null until their setters run.
     */
    ChatMessage(String conversationId, String chatId, int type, String sender, long time, long serverTime, int status) {
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.type = type;
        this.sender = sender;
        this.time = time;
        this.serverTime = serverTime;
        this.status = status;
    }

    public ChatMessage(Cursor cursor) {
        conversationId = string(cursor, "CONVID");
        chatId = string(cursor, "CHATID");
        messageId = string(cursor, "MSGID");
        type = (int) number(cursor, "TYPE");
        sender = string(cursor, "SENDER");
        displayName = string(cursor, "DNAME");
        message = string(cursor, "MESSAGE");
        time = number(cursor, "TIME");
        serverTime = number(cursor, "STIME");
        status = (int) number(cursor, "STATUS");
        String attachmentJson = string(cursor, "ATTACHMENT");
        // Empty or NULL text leaves attachment null, and META is handled the same way below, so
        // nothing is parsed from an absent column.
        if (attachmentJson != null && attachmentJson.length() > 0) {
            attachment = new Attachment((Hashtable) Encoder.parse(attachmentJson));
        }
        String meta = string(cursor, "META");
        if (meta != null && meta.length() > 0) {
            payload = new ActionPayload((Hashtable) Encoder.parse(meta));
        }
    }

    /**
     * Shared with Chat. getColumnIndex gives -1 for an unknown column, and that index or a NULL
     * cell yields null instead of an exception.
     */
    static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    /**
     * Same lookup with 0 as the fallback, so a caller can't tell a stored 0 from a missing or NULL
     * value.
     */
    static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : 0L;
    }

    /**
     * The row of the messages table for this message.
     */
    public ContentValues toContentValues() {
        // Uses the same columns as the Cursor constructor, so a message written and read back
        // keeps its fields.
        ContentValues values = new ContentValues();
        values.put("CONVID", conversationId);
        values.put("CHATID", chatId);
        values.put("MSGID", messageId);
        values.put("TYPE", type);
        values.put("SENDER", sender);
        values.put("DNAME", displayName);
        values.put("MESSAGE", message);
        values.put("TIME", time);
        values.put("STIME", serverTime);
        values.put("STATUS", status);
        values.put("ATTACHMENT", attachment != null ? attachment.toString() : null);
        values.put("META", payload != null ? payload.toString() : null);
        return values;
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * The message's own id (MSGID), unique within its chat.
     */
    public String getId() {
        return messageId;
    }

    public String getMessageId() {
        return getId();
    }

    public String getClientMessageId() {
        return getId();
    }

    void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getText() {
        return getMessage();
    }

    void setMessage(String message) {
        this.message = message;
    }

    public String getDisplayName() {
        return displayName;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The sender's id: the visitor's id for the visitor's own messages, starting with "$" for a
     * bot.
     */
    public String getSenderKey() {
        return sender;
    }

    /**
     * Returns a new inner Sender on each call that reads this message's current fields, so later
     * setter calls show through it.
     */
    public Sender getSender() {
        return new Sender();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The value of a ChatContracts.MessageStatus.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public boolean hasPayload() {
        return payload != null;
    }

    public ActionPayload getPayload() {
        return payload;
    }

    public ActionPayload getAction() {
        return getPayload();
    }

    public void setAction(ActionPayload payload) {
        this.payload = payload;
    }

    /**
     * Compares with ChatUtils.getSender() on every call, so the answer follows whatever that
     * returns at the time. A null or empty sender never counts as the user.
     */
    public boolean isFromUser() {
        return sender != null && sender.length() > 0 && sender.equals(ChatUtils.getSender());
    }

    /**
     * Any non-empty sender other than the visitor counts, bots included; only getSenderType sets
     * bots apart.
     */
    public boolean isAgent() {
        return sender != null && sender.length() > 0 && !isFromUser();
    }

    private boolean isFromBot() {
        return sender != null && (sender.startsWith("$") || sender.equals("form_sender"));
    }

    /**
     * True while this message keeps the visitor's input hidden (payload hide_input).
     */
    public boolean isHidden() {
        return payload != null && payload.isSet("hide_input");
    }

    /**
     * A bot's message that carries action data.
     */
    public boolean isBotCard() {
        // Needs both a bot sender and a payload: a message from "$x" with no META text is not a
        // card.
        return isFromBot() && payload != null;
    }

    /**
     * Who sent the message: a sender type (SENDER_VISITOR, SENDER_AGENT or SENDER_BOT) and the
     * name to show.
     */
    public class Sender {
        /**
         * The visitor check runs first, so an empty sender counts as the visitor. Then "$x" or
         * "form_sender" gives SENDER_BOT, and any other sender, such as "a1" when that isn't the
         * visitor, gives SENDER_AGENT.
         */
        public int getSenderType() {
            if (sender == null || sender.length() == 0 || isFromUser()) {
                return SENDER_VISITOR;
            }
            return isFromBot() ? SENDER_BOT : SENDER_AGENT;
        }

        public String getSenderName() {
            return displayName;
        }
    }
}
