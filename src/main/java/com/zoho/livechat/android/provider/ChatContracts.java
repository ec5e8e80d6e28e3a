package com.zoho.livechat.android.provider;

import android.net.Uri;

/**
 * Tables of the module's local storage and the URIs under which ChatDataProvider serves them.
 */
public class ChatContracts {
    public static final String AUTHORITY = "app.resources.chatdata";

    private static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    public static class ArticlesTable {
        public static final String NAME = "articles";
        public static final Uri CONTENT_URI = uri(NAME);
        public static final String CREATE = "CREATE TABLE articles (ID TEXT PRIMARY KEY, CATEGORY_ID TEXT, TITLE TEXT, CONTENT TEXT)";
    }

    public static class CategoriesTable {
        public static final String NAME = "categories";
        public static final Uri CONTENT_URI = uri(NAME);
        public static final String CREATE = "CREATE TABLE categories (ID TEXT PRIMARY KEY, NAME TEXT)";
    }

    public static class ChatsTable {
        public static final String NAME = "chats";
        public static final Uri CONTENT_URI = uri(NAME);
        public static final String CREATE = "CREATE TABLE chats (CHATID TEXT PRIMARY KEY, CONVID TEXT, STATUS INTEGER, LASTMSG TEXT)";
    }
}
