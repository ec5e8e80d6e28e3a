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

    /**
     * One row per chat, read by Chat(Cursor) and written by ArticleProvider.saveChat. _id is the
     * chat's pkid; CHATID is unique. A URI of this table with one more path segment, a number,
     * names the chat created at that time (CREATEDTIME).
     */
    public static class ChatsTable {
        public static final String NAME = "SIQ_CONVERSATIONS";
        public static final Uri CONTENT_URI = uri(NAME);
        public static final String CREATE = "CREATE TABLE SIQ_CONVERSATIONS (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " CHATID TEXT UNIQUE, CONVID TEXT, RCHATID TEXT, SESSIONID TEXT, VISITORID TEXT, STATUS INTEGER,"
                + " LASTMSG TEXT, LASTMSGTIME INTEGER, DRAFT TEXT, QUESTION TEXT, QUEUEDQUESTION TEXT,"
                + " INITIALQUESTION TEXT, TITLE TEXT, NAME TEXT, DNAME TEXT, CATEGORY TEXT, CHATKEY TEXT,"
                + " FORMDATA TEXT, REFERENCEID TEXT, REQUESTID TEXT, AGENTID TEXT, AGENTNAME TEXT,"
                + " DEPTID TEXT, DEPTNAME TEXT, ATTENDERID TEXT, ATTENDERNAME TEXT, ATTENDEREMAIL TEXT,"
                + " ATTENDERIMAGE TEXT, ATTENDERTITLE TEXT, BOTATTENDER INTEGER, BOTCHAT INTEGER, ACTIVE INTEGER,"
                + " QUEUEPOSITION INTEGER, AVGWAITTIME INTEGER, QUEUESTARTTIME INTEGER, WAITSTART INTEGER,"
                + " TICKCOUNT INTEGER, TICKINTERVAL INTEGER, WAITCOUNT INTEGER, WAITINTERVAL INTEGER,"
                + " WAITENDTIME INTEGER, TIMERDURATION INTEGER, TIMERSTARTTIME INTEGER, CREATEDTIME INTEGER,"
                + " LASTACTIVETIME INTEGER, UNREADCOUNT INTEGER)";
    }

    /**
     * One row per message, read by ChatMessage(Cursor). MSGID is the message's own id, unique
     * within its chat. ATTACHMENT and META hold JSON objects (pex.core.Encoder).
     */
    public static class MessagesTable {
        public static final String NAME = "messages";
        public static final Uri CONTENT_URI = uri(NAME);
        public static final String CREATE = "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " CHATID TEXT, CONVID TEXT, MSGID TEXT, TYPE INTEGER, SENDER TEXT, DNAME TEXT, MESSAGE TEXT,"
                + " TIME INTEGER, STIME INTEGER, STATUS INTEGER, ATTACHMENT TEXT, META TEXT, UNIQUE (CHATID, MSGID))";
    }

    /**
     * Notifications shown for chats; emptied when a chat is opened.
     */
    public static class NotificationsTable {
        public static final String NAME = "notifications";
        public static final Uri CONTENT_URI = uri(NAME);
        public static final String CREATE = "CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " CHATID TEXT, MESSAGE TEXT, TIME INTEGER)";
    }

    /**
     * Delivery state of a message, stored as its value in the STATUS column of the messages table.
     */
    public enum MessageStatus {
        NOTSENT(0), SENDING(1), ONPROGRESS(2), SENT(3), DELIVERED(4), FAILURE(5);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
