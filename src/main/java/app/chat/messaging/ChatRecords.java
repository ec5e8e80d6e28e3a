package app.chat.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.AttachmentDownloader;
import app.articles.ChatUtils;
import app.models.Attachment;
import app.models.Chat;
import app.models.ChatMessage;
import app.models.ChatMessageBuilder;
import app.resources.AppContext;
import app.utils.TimeUtils;
import broadcast.LocalBroadcasts;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;

/**
 * The changes to the stored chats and messages that the service's answers bring, and the
 * "receivelivechat" broadcasts that make an open chat window show them. A conversation of the
 * service is an object {"id", "chat_id", "status": "open" or "ended", …}; a message is
 * {"id", "text", "sender", "sender_name", "time", "type"}.
 */
public class ChatRecords {
    /** Local chat status of an open conversation. */
    public static final int OPEN = 1;
    /** Local chat status of a conversation waiting in the queue. */
    public static final int QUEUED = 2;
    /** Local chat status of an ended conversation. */
    public static final int ENDED = 4;

    private static ContentResolver resolver() {
        return AppContext.getInstance().getContext().getContentResolver();
    }

    /**
     * Sets the status of the message with that id in the chat; with a null chat id, of every
     * message with that id.
     */
    public static void setMessageStatus(String chatId, String messageId, ChatContracts.MessageStatus status) {
        if (messageId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("STATUS", status.getValue());
        if (chatId == null) {
            resolver().update(ChatContracts.MessagesTable.CONTENT_URI, values, "MSGID=?", new String[]{messageId});
        } else {
            resolver().update(ChatContracts.MessagesTable.CONTENT_URI, values, "MSGID=? AND CHATID=?", new String[]{messageId, chatId});
        }
    }

    /**
     * The stored chat whose chat id, conversation id, remote chat id or chat key is the given id,
     * or null.
     */
    public static Chat findChat(String id) {
        if (id == null) {
            return null;
        }
        try (Cursor cursor = resolver().query(ChatContracts.ChatsTable.CONTENT_URI, null,
                "CHATID=? OR CONVID=? OR RCHATID=? OR CHATKEY=?", new String[]{id, id, id, id}, "_id DESC")) {
            return cursor != null && cursor.moveToFirst() ? new Chat(cursor) : null;
        }
    }

    /**
     * The local status of a conversation the service returned.
     */
    public static int statusOf(Hashtable conversation) {
        if ("queued".equalsIgnoreCase(String.valueOf(conversation.get("status")))) {
            return QUEUED;
        }
        return "ended".equalsIgnoreCase(String.valueOf(conversation.get("status"))) ? ENDED : OPEN;
    }

    /**
     * Applies a conversation the service returned to the stored chat with the given local chat id:
     * the chat, and its messages, take the service's chat id; the conversation's id becomes the
     * chat's remote chat id and chat key; the status follows the conversation's. Returns the chat
     * id the chat has now.
     */
    public static String applyConversation(String chatId, Hashtable conversation) {
        String newChatId = conversation.get("chat_id") != null ? String.valueOf(conversation.get("chat_id")) : chatId;
        String remoteId = String.valueOf(conversation.get("id"));
        ContentValues values = new ContentValues();
        values.put("CHATID", newChatId);
        values.put("RCHATID", remoteId);
        values.put("CHATKEY", remoteId);
        values.put("VISITORID", ChatUtils.getSender());
        values.put("STATUS", statusOf(conversation));
        values.put("ACTIVE", statusOf(conversation) != ENDED);
        // A queued chat keeps the queue's figures the service sent (times in ms, waits in s), and
        // a waiting one the start and the ticks of its countdown (tick interval in ms).
        String[][] queueFields = {{"queue_position", "QUEUEPOSITION"}, {"average_wait_time", "AVGWAITTIME"}, {"queue_start_time", "QUEUESTARTTIME"},
                {"wait_count", "WAITCOUNT"}, {"wait_interval", "WAITINTERVAL"}, {"wait_end_time", "WAITENDTIME"}, {"timer_duration", "TIMERDURATION"},
                {"wait_start", "WAITSTART"}, {"tick_count", "TICKCOUNT"}, {"tick_interval", "TICKINTERVAL"}};
        for (String[] field : queueFields) {
            values.put(field[1], conversation.get(field[0]) != null ? ChatUtils.toNumber(conversation.get(field[0])).longValue() : 0L);
        }
        resolver().update(ChatContracts.ChatsTable.CONTENT_URI, values, "CHATID=?", new String[]{chatId});
        applyAttender(newChatId, conversation);
        if (!newChatId.equals(chatId)) {
            ContentValues messageValues = new ContentValues();
            messageValues.put("CHATID", newChatId);
            resolver().update(ChatContracts.MessagesTable.CONTENT_URI, messageValues, "CHATID=?", new String[]{chatId});
            sendPendingAttachment(newChatId);
        }
        return newChatId;
    }

    /**
     * A file the visitor chose before the chat existed goes up once the service knows the chat:
     * an image as type 3, audio 7, video 38, any other file 4. The chat window keeps the file
     * just after it asks for the chat, on the main thread, so it is taken there.
     */
    private static void sendPendingAttachment(final String chatId) {
        AppContext.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Attachment attachment = TimeUtils.takePendingAttachment();
                Chat chat = ChatUtils.getChat(chatId);
                if (attachment == null || chat == null) {
                    return;
                }
                String mimeType = String.valueOf(attachment.getMimeType());
                int type = mimeType.startsWith("image") ? 3 : mimeType.contains("audio") ? 7 : mimeType.contains("video") ? 38 : 4;
                // a message of its own, after the chat's first one, which may have been made in the same millisecond
                ChatMessage last = ChatUtils.getLastMessage(chatId);
                long time = Math.max(TimeUtils.now(), last != null ? last.getTime() + 1 : 0L);
                ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chatId, type, ChatUtils.getSender(), time, time, ChatContracts.MessageStatus.SENDING.getValue())
                        .setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(time)).setAttachment(attachment).build();
                ArticleProvider.INSTANCE.insertMessage(resolver(), message);
                AttachmentDownloader.getInstance().upload(chat, attachment.getUrl(), message, false);
            }
        });
    }

    /**
     * The agent attending the conversation the service returned ("attender": {"id", "name"}), when
     * it has one, becomes the stored chat's attender and the name it is shown under.
     */
    public static void applyAttender(String chatId, Hashtable conversation) {
        if (!(conversation.get("attender") instanceof Hashtable)) {
            return;
        }
        Hashtable attender = (Hashtable) conversation.get("attender");
        ContentValues values = new ContentValues();
        values.put("ATTENDERID", ChatUtils.getString(attender.get("id")));
        values.put("ATTENDERNAME", ChatUtils.getString(attender.get("name")));
        values.put("DNAME", ChatUtils.getString(attender.get("name")));
        resolver().update(ChatContracts.ChatsTable.CONTENT_URI, values, "CHATID=?", new String[]{chatId});
    }

    /**
     * Sets the stored chat's status.
     */
    public static void setChatStatus(String chatId, int status) {
        ContentValues values = new ContentValues();
        values.put("STATUS", status);
        values.put("ACTIVE", status != ENDED);
        resolver().update(ChatContracts.ChatsTable.CONTENT_URI, values, "CHATID=?", new String[]{chatId});
    }

    /**
     * Stores the service's messages of the chat, replacing stored ones with the same id; the
     * visitor's own come out SENT, the others DELIVERED. Returns the time of the newest one, or 0.
     */
    public static long saveMessages(Chat chat, ArrayList messages) {
        long newest = 0L;
        for (Object item : messages) {
            if (!(item instanceof Hashtable)) {
                continue;
            }
            Hashtable data = (Hashtable) item;
            String sender = ChatUtils.getString(data.get("sender"));
            long time = data.get("time") != null ? ChatUtils.toNumber(data.get("time")).longValue() : 0L;
            int type = data.get("type") != null ? ChatUtils.toNumber(data.get("type")).intValue() : 2;
            boolean own = sender != null && sender.equals(ChatUtils.getSender());
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), type, sender, time, time,
                    (own ? ChatContracts.MessageStatus.SENT : ChatContracts.MessageStatus.DELIVERED).getValue())
                    .setMessageId(ChatUtils.getString(data.get("id")))
                    .setMessage(ChatUtils.getString(data.get("text")))
                    .setDisplayName(ChatUtils.getString(data.get("sender_name")));
            if (data.get("meta") instanceof Hashtable) {
                builder.setMeta((Hashtable) data.get("meta"));
                // A file's message carries the file (name, size, url) in its meta.
                if (((Hashtable) data.get("meta")).get("attachment") instanceof Hashtable) {
                    builder.setAttachment(new app.models.Attachment((Hashtable) ((Hashtable) data.get("meta")).get("attachment")));
                }
            }
            ChatMessage message = builder.build();
            ArticleProvider.INSTANCE.saveMessage(resolver(), message);
            newest = Math.max(newest, time);
        }
        setLastMessageTime(chat.getChatId(), newest);
        return newest;
    }

    /**
     * Records the time of the chat's newest message, when it is newer than the one stored.
     */
    public static void setLastMessageTime(String chatId, long time) {
        if (time > 0) {
            ContentValues values = new ContentValues();
            values.put("LASTMSGTIME", time);
            resolver().update(ChatContracts.ChatsTable.CONTENT_URI, values, "CHATID=? AND LASTMSGTIME<?", new String[]{chatId, String.valueOf(time)});
        }
    }

    /**
     * Removes the chat and its messages from the store.
     */
    public static void deleteChat(String chatId) {
        resolver().delete(ChatContracts.MessagesTable.CONTENT_URI, "CHATID=?", new String[]{chatId});
        resolver().delete(ChatContracts.ChatsTable.CONTENT_URI, "CHATID=?", new String[]{chatId});
    }

    /**
     * Tells an open chat window to show the chat as stored now.
     */
    public static void refresh(String chatId, String conversationId) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chatId);
        if (conversationId != null) {
            intent.putExtra("conversation_id", conversationId);
        }
        send(intent);
    }

    /**
     * Sends a "receivelivechat" broadcast with the given "message" and, when not null, "chid".
     */
    public static void broadcast(String message, String chatId) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", message);
        if (chatId != null) {
            intent.putExtra("chid", chatId);
        }
        send(intent);
    }

    public static void send(Intent intent) {
        LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
    }
}
