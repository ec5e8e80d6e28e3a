package com.zoho.livechat.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.models.Article;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.AppContext;

/**
 * Writes the module's rows through the content resolver.
 */
public class ArticleProvider {
    public static final ArticleProvider INSTANCE = new ArticleProvider();

    /**
     * Inserts the article, replacing a stored one with the same id.
     */
    public void saveArticle(ContentResolver resolver, Article article) {
        ContentValues values = new ContentValues();
        values.put("ID", article.getId());
        values.put("CATEGORY_ID", article.getCategoryId());
        values.put("TITLE", article.getTitle());
        values.put("CONTENT", article.getContent());
        resolver.insert(ChatContracts.ArticlesTable.CONTENT_URI, values);
    }

    /**
     * Updates the chat's row (by chat id), or inserts it when there is none; the row keeps its
     * pkid.
     */
    public void saveChat(ContentResolver resolver, Chat chat) {
        ContentValues values = chat.toContentValues();
        if (resolver.update(ChatContracts.ChatsTable.CONTENT_URI, values, "CHATID=?", new String[]{chat.getChatId()}) == 0) {
            resolver.insert(ChatContracts.ChatsTable.CONTENT_URI, values);
        }
    }

    /**
     * Updates the message's row (by chat id and message id), or inserts it when there is none.
     */
    public void saveMessage(ContentResolver resolver, ChatMessage message) {
        ContentValues values = message.toContentValues();
        if (resolver.update(ChatContracts.MessagesTable.CONTENT_URI, values, "CHATID=? AND MSGID=?", new String[]{message.getChatId(), message.getId()}) == 0) {
            resolver.insert(ChatContracts.MessagesTable.CONTENT_URI, values);
        }
    }

    /**
     * Inserts the message, replacing a stored one with the same chat id and message id.
     */
    public void insertMessage(ContentResolver resolver, ChatMessage message) {
        resolver.insert(ChatContracts.MessagesTable.CONTENT_URI, message.toContentValues());
    }

    public int deleteRows(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
        return resolver.delete(uri, selection, selectionArgs);
    }

    /**
     * Runs one SQL query on the module's database.
     */
    public Cursor rawQuery(String sql) {
        Uri uri = Uri.parse("content://" + ChatContracts.AUTHORITY + "/" + ChatDataProvider.RAW_QUERY);
        return AppContext.getInstance().getContext().getContentResolver().query(uri, null, sql, null, null);
    }

    /**
     * The chat's latest message by time, or null.
     */
    public ChatMessage loadLatestMessage(String chatId) {
        ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
        try (Cursor cursor = resolver.query(ChatContracts.MessagesTable.CONTENT_URI, null, "CHATID=?", new String[]{chatId}, "TIME DESC, _id DESC")) {
            return cursor != null && cursor.moveToFirst() ? new ChatMessage(cursor) : null;
        }
    }

    /**
     * Gives the chat that uri names its chat id: uri is the chats table's URI, followed by the
     * chat's creation time when the chat is to be found by that, else the chat is found by chatId.
     * With clearConversation the chat also drops its conversation id, which the service no longer
     * knows; with moveMessages the messages of its conversation take the chat id too.
     */
    public void updateChatId(ContentResolver resolver, Uri uri, String chatId, boolean clearConversation, boolean moveMessages) {
        // A URI that names the chat by its creation time needs no selection of its own.
        boolean byCreatedTime = uri.getPathSegments().size() > 1;
        String selection = byCreatedTime ? null : "CHATID=?";
        String[] args = byCreatedTime ? null : new String[]{chatId};
        String conversationId = null;
        try (Cursor cursor = resolver.query(uri, new String[]{"CONVID"}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                conversationId = cursor.getString(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("CHATID", chatId);
        if (clearConversation) {
            values.putNull("CONVID");
        }
        resolver.update(uri, values, selection, args);
        if (moveMessages && conversationId != null) {
            ContentValues messageValues = new ContentValues();
            messageValues.put("CHATID", chatId);
            resolver.update(ChatContracts.MessagesTable.CONTENT_URI, messageValues, "CONVID=?", new String[]{conversationId});
        }
    }
}
