package app.articles;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import app.config.ApiConfig;
import app.models.Article;
import app.models.Category;
import app.models.Chat;
import app.resources.AppContext;
import app.resources.StringRes;

import com.zoho.livechat.android.provider.ChatContracts;

/**
 * Static helpers of the module: settings, local storage look-ups and small conversions.
 */
public class ChatUtils {
    /**
     * Gives the display name, in the default locale, of the country whose English name is the
     * value; a value that names no such country comes back as it is.
     */
    public static String localize(Object value) {
        String name = String.valueOf(value);
        for (String iso : java.util.Locale.getISOCountries()) {
            java.util.Locale country = new java.util.Locale("", iso);
            if (country.getDisplayCountry(java.util.Locale.ENGLISH).equalsIgnoreCase(name)) {
                return country.getDisplayCountry();
            }
        }
        return name;
    }

    public static String getScreenName() {
        return ApiConfig.get("screen_name");
    }

    public static String getAppId() {
        return ApiConfig.get("app_id");
    }

    public static String getArticlesTitle() {
        return ApiConfig.get("articles_title");
    }

    public static boolean isCategoryViewEnabled() {
        return ApiConfig.isEnabled("category_view");
    }

    public static boolean canFetchArticles() {
        return ApiConfig.isEnabled("fetch_articles");
    }

    public static boolean isChatEnabled() {
        return ApiConfig.isEnabled("chat_enabled");
    }

    public static boolean isChatHidden() {
        return ApiConfig.isEnabled("chat_hidden");
    }

    public static boolean isChatAllowed() {
        return ApiConfig.isEnabled("chat_allowed");
    }

    public static boolean isConversationEnabled() {
        return ApiConfig.isEnabled("conversation_enabled");
    }

    public static boolean isFooterHidden() {
        return ApiConfig.isEnabled("footer_hidden");
    }

    public static boolean isFooterForced() {
        return ApiConfig.isEnabled("footer_forced");
    }

    public static CharSequence getFooterText(Context context) {
        return context.getString(StringRes.footerText);
    }

    public static void log(String message) {
        Log.d("ChatUtils", message);
    }

    public static void logException(Exception e) {
        Log.e("ChatUtils", String.valueOf(e.getMessage()), e);
    }

    /**
     * Adds the headers every call to the service carries.
     */
    public static HttpURLConnection configureConnection(HttpURLConnection connection) {
        connection.setRequestProperty("X-SIQ-Channel", "android");
        connection.setRequestProperty("X-SIQ-AppId", getAppId());
        return connection;
    }

    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    public static Number toNumber(Object value) {
        return value instanceof Number ? (Number) value : Double.valueOf(String.valueOf(value));
    }

    public static String decodeText(String text) {
        return text == null ? null : Html.fromHtml(text).toString();
    }

    private static ContentResolver resolver() {
        return AppContext.getInstance().getContext().getContentResolver();
    }

    private static ArrayList<Article> queryArticles(String selection, String[] args) {
        ArrayList<Article> articles = new ArrayList<Article>();
        try (Cursor cursor = resolver().query(ChatContracts.ArticlesTable.CONTENT_URI, null, selection, args, "rowid")) {
            while (cursor.moveToNext()) {
                Hashtable<String, String> data = new Hashtable<String, String>();
                data.put("id", cursor.getString(cursor.getColumnIndexOrThrow("ID")));
                data.put("category_id", cursor.getString(cursor.getColumnIndexOrThrow("CATEGORY_ID")));
                data.put("title", cursor.getString(cursor.getColumnIndexOrThrow("TITLE")));
                String content = cursor.getString(cursor.getColumnIndexOrThrow("CONTENT"));
                if (content != null) {
                    data.put("content", content);
                }
                articles.add(new Article(data));
            }
        }
        return articles;
    }

    /**
     * The stored articles of one category, or of all when the id is null.
     */
    public static ArrayList<Article> getArticles(String categoryId) {
        return categoryId == null ? queryArticles(null, null) : queryArticles("CATEGORY_ID=?", new String[]{categoryId});
    }

    public static Article getArticle(String articleId) {
        ArrayList<Article> articles = queryArticles("ID=?", new String[]{articleId});
        return articles.isEmpty() ? null : articles.get(0);
    }

    /**
     * Removes the stored articles of one category, or all when the id is null.
     */
    public static void deleteArticles(String categoryId) {
        if (categoryId == null) {
            resolver().delete(ChatContracts.ArticlesTable.CONTENT_URI, null, null);
        } else {
            resolver().delete(ChatContracts.ArticlesTable.CONTENT_URI, "CATEGORY_ID=?", new String[]{categoryId});
        }
    }

    public static boolean isCategoryPresent(String categoryId) {
        return !getArticles(categoryId).isEmpty();
    }

    public static ArrayList<Category> getCategories() {
        ArrayList<Category> categories = new ArrayList<Category>();
        try (Cursor cursor = resolver().query(ChatContracts.CategoriesTable.CONTENT_URI, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                categories.add(new Category(cursor.getString(cursor.getColumnIndexOrThrow("ID")), cursor.getString(cursor.getColumnIndexOrThrow("NAME"))));
            }
        }
        return categories;
    }

    private static SharedPreferences preferences() {
        return AppContext.getInstance().getContext().getSharedPreferences("chat", Context.MODE_PRIVATE);
    }

    /**
     * The stored articles opened last, most recent first.
     */
    public static ArrayList<Article> getRecentArticles() {
        ArrayList<Article> articles = new ArrayList<Article>();
        for (String id : preferences().getString("recent_articles", "").split(",")) {
            Article article = id.isEmpty() ? null : getArticle(id);
            if (article != null) {
                articles.add(article);
            }
        }
        return articles;
    }

    public static void addRecentArticle(String articleId) {
        StringBuilder ids = new StringBuilder(articleId);
        for (String id : preferences().getString("recent_articles", "").split(",")) {
            if (!id.isEmpty() && !id.equals(articleId)) {
                ids.append(',').append(id);
            }
        }
        preferences().edit().putString("recent_articles", ids.toString()).apply();
    }

    /**
     * The latest stored chat that has not ended (status 4), or null.
     */
    public static Chat getOpenChat() {
        try (Cursor cursor = resolver().query(ChatContracts.ChatsTable.CONTENT_URI, null, "STATUS<>?", new String[]{"4"}, "rowid DESC")) {
            return cursor.moveToFirst() ? new Chat(cursor) : null;
        }
    }

    /**
     * An open chat can always be continued; a new one only while chats are available.
     */
    public static boolean canOpenChat(Chat chat) {
        return chat != null || ApiConfig.isEnabled("chat_available");
    }
}
