/*
 * Keeps the module's articles, categories, chats, messages and notifications in a single SQLite
 * file, chatdata.db, and exposes them as a ContentProvider. Each query, delete and update resolves
 * its table with table(), and passes the selection through where() and args(). Those two work as a
 * pair: when a chats URI carries a second segment, where() appends a CREATEDTIME "?" and args()
 * appends the matching argument, so one must not change without the other. ArticleProvider builds
 * these URIs for its calls.
 */
package com.zoho.livechat.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the tables of ChatContracts from one SQLite database; the URI's first path segment names
 * the table; on the chats table a second segment is a creation time and narrows the selection to
 * the chat created then. Inserts replace the row with the same key. A query on the path RAW_QUERY
 * runs its selection as one SQL statement, with the selection arguments.
 */
public class ChatDataProvider extends ContentProvider {
    public static final String RAW_QUERY = "raw_query";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The open helper is created here, but the database is opened only on the first
        // get...Database call. Its onCreate runs once, when the file doesn't exist yet, and
        // creates all five tables at schema version 1.
        helper = new SQLiteOpenHelper(getContext(), "chatdata.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(ChatContracts.ArticlesTable.CREATE);
                db.execSQL(ChatContracts.CategoriesTable.CREATE);
                db.execSQL(ChatContracts.ChatsTable.CREATE);
                db.execSQL(ChatContracts.MessagesTable.CREATE);
                db.execSQL(ChatContracts.NotificationsTable.CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (RAW_QUERY.equals(table(uri))) {
            // The raw path ignores projection and sortOrder, and selectionArgs bind any "?" in the
            // SQL. ArticleProvider.rawQuery passes null arguments.
            return helper.getReadableDatabase().rawQuery(selection, selectionArgs);
        }
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With CONFLICT_REPLACE, a row that clashes on a PRIMARY KEY or UNIQUE column (ID, CHATID,
        // or CHATID with MSGID) is deleted and the new row inserted, so it gets a fresh _id. On
        // failure the id is -1, and it is still appended to the URI.
        long id = helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static boolean namesChat(Uri uri) {
        // Only the chats table gives a second segment meaning. For example,
        // .../SIQ_CONVERSATIONS/1234 is true here, while .../messages/1234 is false.
        return uri.getPathSegments().size() > 1 && ChatContracts.ChatsTable.NAME.equals(table(uri));
    }

    private static String where(Uri uri, String selection) {
        if (!namesChat(uri)) {
            return selection;
        }
        // For example, "STATUS=?" becomes "(STATUS=?) AND CREATEDTIME=?". The parentheses stop an
        // OR in the caller's selection from escaping the time filter.
        return selection == null || selection.isEmpty() ? "CREATEDTIME=?" : "(" + selection + ") AND CREATEDTIME=?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!namesChat(uri)) {
            return selectionArgs;
        }
        // The caller's arguments are copied and the time segment goes last, the position of the
        // appended "?". For example, {"2"} with segment "1234" gives {"2","1234"}, and null
        // arguments give {"1234"}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, count);
        }
        args[count] = uri.getPathSegments().get(1);
        return args;
    }
}
