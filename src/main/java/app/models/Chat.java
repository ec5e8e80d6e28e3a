package app.models;

import android.database.Cursor;

/**
 * A chat, as stored in the chats table.
 */
public class Chat {
    private String chatId;
    private String conversationId;
    private int status;

    public Chat(Cursor cursor) {
        chatId = cursor.getString(cursor.getColumnIndexOrThrow("CHATID"));
        conversationId = cursor.getString(cursor.getColumnIndexOrThrow("CONVID"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
    }

    public String getChatId() {
        return chatId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getStatus() {
        return status;
    }
}
