package app.articles;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import app.config.ApiConfig;
import app.models.ActionPayload;
import app.models.AgentInfo;
import app.models.Article;
import app.models.Category;
import app.models.Chat;
import app.models.ChatAgent;
import app.models.ChatDepartment;
import app.models.ChatMessage;
import app.resources.AppContext;
import app.resources.R;
import app.resources.StringRes;
import app.utils.DrawableUtils;
import app.utils.TimeUtils;
import broadcast.LocalBroadcasts;
import network.ConnectionMonitor;
import state.ChatState;

import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.provider.ChatContracts;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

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
        return asString(value);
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

    /**
     * Whether the category is among the stored categories, with or without articles.
     */
    public static boolean isCategoryPresent(String categoryId) {
        try (Cursor cursor = resolver().query(ChatContracts.CategoriesTable.CONTENT_URI, null, "ID=?", new String[]{categoryId}, null)) {
            return cursor.moveToFirst();
        }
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

    // The visitor and the module.

    /**
     * The visitor's id: the sender of the visitor's messages.
     */
    public static String getSender() {
        return ApiConfig.get("visitor_id");
    }

    /**
     * The visitor's name as they gave it in the chat, else the one in the settings.
     */
    public static String getSenderDisplayName() {
        return preferences().getString("visitor_name", ApiConfig.get("visitor_name"));
    }

    /**
     * The id of this run's visitor session, or null once the session is no longer active.
     */
    public static String getSessionId() {
        return ChatSession.getActiveSession();
    }

    public static String getAppKey() {
        return ApiConfig.get("app_key");
    }

    public static String getAppSecret() {
        return ApiConfig.get("app_secret");
    }

    /**
     * The version of this module, sent with its calls to the service.
     */
    public static int getAppVersionCode() {
        return Integer.parseInt(ApiConfig.get("module_version_code"));
    }

    public static String getAppVersionName() {
        return ApiConfig.get("module_version_name");
    }

    public static String getPlatform() {
        return "android";
    }

    /**
     * The name that stands first in the service's paths (/visitor/v2/{name}/…).
     */
    public static String getPortalName() {
        return getScreenName();
    }

    public static String getLanguage() {
        return ApiConfig.get("language");
    }

    public static String getTranslationInfoUrl() {
        return ApiConfig.get("translation_info_url");
    }

    /**
     * 2 when the visitor is asked to accept a translated chat; any other value only informs.
     */
    public static int getTranslationMode() {
        return Integer.parseInt(ApiConfig.get("translation_mode"));
    }

    public static String getPrivacyPolicyUrl() {
        return ApiConfig.get("privacy_url");
    }

    public static String getConsentMessage() {
        return ApiConfig.get("consent_message");
    }

    public static String getConsentAcceptText() {
        return ApiConfig.get("consent_accept");
    }

    public static String getConsentDeclineText() {
        return ApiConfig.get("consent_decline");
    }

    /**
     * Whether the visitor must still accept the privacy consent before chatting: the consent is
     * switched on and has not been given (preference "chat_gdpr_consent").
     */
    public static boolean isConsentRequired() {
        return ApiConfig.isEnabled("consent_required") && !preferences().getBoolean("chat_gdpr_consent", false);
    }

    public static boolean isConsentPending() {
        return isConsentRequired();
    }

    /**
     * 1 when chats start with the consent dialog (unless consent was given), else 0.
     */
    public static int getConsentMode() {
        return ApiConfig.isEnabled("consent_required") ? 1 : 0;
    }

    // Switches.

    public static boolean isAttachmentEnabled() {
        return ApiConfig.isEnabled("attachments");
    }

    public static boolean isAttachMenuEnabled() {
        return ApiConfig.isEnabled("attach_menu");
    }

    public static boolean isFileSharingEnabled() {
        return ApiConfig.isEnabled("file_sharing");
    }

    public static boolean isCloseOptionEnabled() {
        return ApiConfig.isEnabled("close_option");
    }

    public static boolean isBotActive() {
        return ApiConfig.isEnabled("bot_active");
    }

    public static boolean isBotReplyEnabled() {
        return ApiConfig.isEnabled("bot_reply");
    }

    public static boolean isBrandingEnabled() {
        return ApiConfig.isEnabled("branding");
    }

    public static boolean isCardFlowEnabled() {
        return ApiConfig.isEnabled("card_flow");
    }

    public static boolean isChatFormEnabled() {
        return ApiConfig.isEnabled("chat_form");
    }

    public static boolean isPreChatFormEnabled() {
        return ApiConfig.isEnabled("prechat_form");
    }

    public static boolean isConversationFlowEnabled() {
        return ApiConfig.isEnabled("conversation_flow");
    }

    public static boolean isInputEnabled() {
        return ApiConfig.isEnabled("input_enabled");
    }

    public static boolean isOfflineMode() {
        return ApiConfig.isEnabled("offline_mode");
    }

    public static boolean isReadOnly() {
        return ApiConfig.isEnabled("read_only");
    }

    public static boolean isReopenEnabled() {
        return ApiConfig.isEnabled("reopen");
    }

    public static boolean isReopenRestricted() {
        return ApiConfig.isEnabled("reopen_restricted");
    }

    public static boolean isProactiveEnabled() {
        return ApiConfig.isEnabled("proactive");
    }

    /**
     * Whether the proactive chat the visitor was invited to (preference "proactive_chid") is
     * stored and not ended.
     */
    public static boolean isProactiveActive() {
        String chatId = preferences().getString("proactive_chid", null);
        Chat chat = chatId == null ? null : getChat(chatId);
        return chat != null && chat.getStatus() != 4;
    }

    public static boolean isEndedChatMenuEnabled() {
        return ApiConfig.isEnabled("transcript_menu");
    }

    /**
     * An ended chat's transcript can be mailed only while the service can be reached.
     */
    public static boolean canShowEndedChatMenu() {
        return ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED;
    }

    public static boolean isChatUnavailable() {
        return !ApiConfig.isEnabled("chat_available");
    }

    /**
     * Whether the visitor already has as many open chats as allowed (setting max_open_chats, 0 =
     * no limit); chats on a temporary id do not count.
     */
    public static boolean isChatLimitReached() {
        int limit = Integer.parseInt(ApiConfig.get("max_open_chats"));
        if (limit <= 0) {
            return false;
        }
        try (Cursor cursor = resolver().query(ChatContracts.ChatsTable.CONTENT_URI, null, "STATUS<>? AND CHATID<>? AND CHATID<>?",
                new String[]{"4", "temp_chid", "trigger_temp_chid"}, null)) {
            return cursor != null && cursor.getCount() >= limit;
        }
    }

    /**
     * Chats are synced only while the device is connected.
     */
    public static boolean isSyncPaused() {
        return ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED;
    }

    /**
     * Without a visitor id there is nothing to sync.
     */
    public static boolean isSyncDisabled() {
        return getSender() == null;
    }

    /**
     * The visitor whose chats SyncThread syncs.
     */
    public static String getSyncTarget() {
        return getSender();
    }

    /**
     * The token of the last message sync (stored as preference "sync_token"), or null before the
     * first.
     */
    public static String getSyncToken() {
        return preferences().getString("sync_token", null);
    }

    public static boolean isTextConversionEnabled() {
        return ApiConfig.isEnabled("text_conversion");
    }

    /**
     * The text conversions: pairs "from=to" in setting text_conversions, separated by spaces.
     */
    private static ArrayList<String[]> conversions() {
        ArrayList<String[]> pairs = new ArrayList<String[]>();
        for (String pair : ApiConfig.get("text_conversions").trim().split("\\s+")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                pairs.add(new String[]{pair.substring(0, split), pair.substring(split + 1)});
            }
        }
        return pairs;
    }

    /**
     * Whether the text holds something convertText would replace (an emoticon such as ":)").
     */
    public static boolean needsConversion(String text) {
        if (text == null) {
            return false;
        }
        for (String[] pair : conversions()) {
            if (text.contains(pair[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text with each emoticon replaced by its emoji.
     */
    public static String convertText(String text) {
        if (text == null) {
            return null;
        }
        for (String[] pair : conversions()) {
            text = text.replace(pair[0], pair[1]);
        }
        return text;
    }

    // Stored chats and messages.

    private static Chat queryChat(String selection, String[] args) {
        try (Cursor cursor = resolver().query(ChatContracts.ChatsTable.CONTENT_URI, null, selection, args, "_id DESC")) {
            return cursor != null && cursor.moveToFirst() ? new Chat(cursor) : null;
        }
    }

    public static Chat getChat(String chatId) {
        return chatId == null ? null : queryChat("CHATID=?", new String[]{chatId});
    }

    public static Chat getChatByConversationId(String conversationId) {
        return conversationId == null ? null : queryChat("CONVID=?", new String[]{conversationId});
    }

    /**
     * The stored chat with the temporary id, else a new one (not yet stored): status 1, a new
     * conversation id, created now.
     */
    public static Chat createTempChat(String tempChatId) {
        Chat chat = getChat(tempChatId);
        return chat != null ? chat : new Chat(UUID.randomUUID().toString(), tempChatId, null, System.currentTimeMillis(), 1);
    }

    /**
     * The chat is on screen, so its messages count as read.
     */
    public static void refreshChat(String chatId) {
        if (chatId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("UNREADCOUNT", 0);
        resolver().update(ChatContracts.ChatsTable.CONTENT_URI, values, "CHATID=?", new String[]{chatId});
    }

    /**
     * The URI of the stored chat created at that time.
     */
    public static Uri getConversationUri(long createdTime) {
        return ChatContracts.ChatsTable.CONTENT_URI.buildUpon().appendPath(String.valueOf(createdTime)).build();
    }

    private static ChatMessage queryMessage(String selection, String[] args, String order) {
        try (Cursor cursor = resolver().query(ChatContracts.MessagesTable.CONTENT_URI, null, selection, args, order)) {
            return cursor != null && cursor.moveToFirst() ? new ChatMessage(cursor) : null;
        }
    }

    /**
     * The latest stored message of a chat, given its chat id or its conversation id.
     */
    public static ChatMessage getLastMessage(String id) {
        return id == null ? null : queryMessage("CHATID=? OR CONVID=?", new String[]{id, id}, "TIME DESC, _id DESC");
    }

    /**
     * The latest message of a chat that neither the visitor nor the module itself sent.
     */
    public static ChatMessage getLastOperatorMessage(String chatId) {
        String visitorId = getSender();
        return chatId == null ? null : queryMessage("CHATID=? AND SENDER<>? AND SENDER<>?",
                new String[]{chatId, visitorId == null ? "" : visitorId, ""}, "TIME DESC, _id DESC");
    }

    /**
     * The visitor's first message in a conversation: the question the chat was started with.
     */
    public static ChatMessage getQuestionMessage(String conversationId) {
        String visitorId = getSender();
        return conversationId == null ? null : queryMessage("CONVID=? AND SENDER=?",
                new String[]{conversationId, visitorId == null ? "" : visitorId}, "TIME ASC, _id ASC");
    }

    /**
     * The stored messages of a chat, by its chat id or conversation id, oldest first.
     */
    public static List<ChatMessage> getMessages(String chatId, String conversationId) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        if (chatId == null && conversationId == null) {
            return messages;
        }
        String selection = chatId == null ? "CONVID=?" : conversationId == null ? "CHATID=?" : "CHATID=? OR CONVID=?";
        String[] args = chatId == null ? new String[]{conversationId} : conversationId == null ? new String[]{chatId} : new String[]{chatId, conversationId};
        try (Cursor cursor = resolver().query(ChatContracts.MessagesTable.CONTENT_URI, null, selection, args, "TIME ASC, _id ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                messages.add(new ChatMessage(cursor));
            }
        }
        return messages;
    }

    /**
     * The messages of a chat, latest first; those stored under the visitor's id as their
     * conversation id are included.
     */
    public static Cursor queryLastMessage(String chatId, String visitorId) {
        return resolver().query(ChatContracts.MessagesTable.CONTENT_URI, null, "CHATID=? OR CONVID=?",
                new String[]{chatId == null ? "" : chatId, visitorId == null ? "" : visitorId}, "TIME DESC, _id DESC");
    }

    /**
     * Whether the chat's messages must be fetched: none is stored, or the chat has seen a later
     * message than the latest stored.
     */
    public static boolean shouldFetchMessages(String chatId) {
        Chat chat = getChat(chatId);
        if (chat == null) {
            return false;
        }
        ChatMessage last = getLastMessage(chatId);
        return last == null || chat.getLastMessageTime() > last.getTime();
    }

    /**
     * The name the chat goes by: who attends it, else its department, else its title; the chat
     * is found by its id, or else by its session id.
     */
    public static String resolveChatName(String chatId, String sessionId) {
        Chat chat = getChat(chatId);
        if (chat == null && sessionId != null) {
            chat = queryChat("SESSIONID=?", new String[]{sessionId});
        }
        if (chat == null) {
            return null;
        }
        if (!isBlankText(chat.getAttenderName())) {
            return chat.getAttenderName();
        }
        if (!isBlankText(chat.getDepartment())) {
            return chat.getDepartment();
        }
        return chat.getTitle();
    }

    /**
     * The name in a chat's attender details (Chat.getAttender()), or "" when nobody attends yet.
     */
    public static String getAttenderName(Hashtable<String, String> attender) {
        String name = attender == null ? null : attender.get("name");
        return name == null ? "" : name;
    }

    // The agent and department chats go to (ChatSession.getAgent/getDepartment).

    /**
     * An agent or department set without an id or a name.
     */
    public static boolean isEmptyAgent(ChatAgent agent) {
        return agent != null && isBlankText(agent.getId()) && isBlankText(agent.getName());
    }

    public static boolean isEmptyDepartment(ChatDepartment department) {
        return department != null && isBlankText(department.getId()) && isBlankText(department.getName());
    }

    /**
     * Whether someone can take a chat for the agent: its entry in the list of agents and
     * departments (CardMapper) is online and not closed.
     */
    public static boolean isAgentAvailable(ChatAgent agent) {
        return agent != null && isAvailable(agent.getId(), agent.getName());
    }

    public static boolean isDepartmentAvailable(ChatDepartment department) {
        return department != null && isAvailable(department.getId(), department.getName());
    }

    private static boolean isAvailable(String id, String name) {
        AgentInfo info = id != null ? CardMapper.findAgent(id) : null;
        if (info == null) {
            info = CardMapper.toAgentInfo(name);
        }
        return info != null && info.isAvailable();
    }

    /**
     * Whether a bot answers the chats of this agent (while the bot is switched on).
     */
    public static boolean isAgentBotEnabled(ChatAgent agent) {
        return agent != null && isBotActive();
    }

    public static boolean isDepartmentBotEnabled(ChatDepartment department) {
        return department != null && isBotActive();
    }

    /**
     * Whether the agent asks the visitor to fill in a form before the chat.
     */
    public static boolean isAgentFormRequired(ChatAgent agent) {
        return agent != null && agent.getForm() != null && agent.getForm().getFields() != null && !agent.getForm().getFields().isEmpty();
    }

    /**
     * Only a "conversation" department takes the visitor's messages straight away; any other
     * asks its form first.
     */
    public static boolean isDepartmentFormRequired(ChatDepartment department) {
        return department != null && !"conversation".equalsIgnoreCase(department.getType());
    }

    /**
     * An agent's form as the action data of the message that asks it.
     */
    public static ActionPayload toActionPayload(ChatAgent.Form form) {
        return new ActionPayload(form == null ? null : form.toHashtable());
    }

    // The state of this run.

    public static void setCurrentChatId(String chatId) {
        ChatSession.setCurrentChatId(chatId);
    }

    public static void setCurrentConversationId(String conversationId) {
        ChatSession.setCurrentConversationId(conversationId);
    }

    public static void clearCurrentChat() {
        ChatSession.setCurrentChatId(null);
        ChatSession.setCurrentConversationId(null);
    }

    /**
     * When the proactive question was stored for sending (preference "proactive_question_time"),
     * or 0.
     */
    public static long getStartTime() {
        return parseLong(preferences().getString("proactive_question_time", ""));
    }

    /**
     * Forgets the question waiting to be sent and the value kept for the chat window.
     */
    public static void clearPending() {
        preferences().edit().remove("proactive_question_time").apply();
        ChatState.pending = null;
    }

    public static void clearSession() {
        ChatSession.reset();
    }

    /**
     * The form messages have gone out: the visitor's next answer picks the department.
     */
    public static void markFormStarted() {
        ChatSession.setDepartmentSelectionPending(true);
    }

    public static void markQuestionSent() {
        ChatSession.setChatRequested(true);
    }

    /**
     * Tells the host app about something that happened in the chat (for example
     * "CHATVIEW_CLOSE") by the broadcast "chatevent" with extras event and chid.
     */
    public static void triggerEvent(String event, Chat chat) {
        Intent intent = new Intent("chatevent");
        intent.putExtra("event", event);
        if (chat != null) {
            intent.putExtra("chid", chat.getChatId());
        }
        LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
    }

    public static void updateBadge(AppContext.UnreadListener listener, int count) {
        if (listener != null) {
            listener.onUnreadCountChanged(count);
        }
    }

    /**
     * Runs the task on the main thread once the device is connected: now if it is, else when the
     * connection comes back.
     */
    public static void runOnReady(final Runnable task) {
        final Runnable onMain = new Runnable() {
            @Override
            public void run() {
                AppContext.getInstance().getHandler().post(task);
            }
        };
        if (ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED) {
            onMain.run();
        } else {
            TimeUtils.enqueue(onMain);
            TimeUtils.reconnect();
        }
    }

    /**
     * What ConversationRestartThread sends to start an ended chat's conversation again.
     */
    public static Hashtable<String, String> getRestartPayload(String chatId) {
        Hashtable<String, String> payload = new Hashtable<String, String>();
        payload.put("chat_id", chatId);
        String visitorId = getSender();
        if (visitorId != null) {
            payload.put("visitor_id", visitorId);
        }
        Chat chat = getChat(chatId);
        if (chat != null && chat.getConversationId() != null) {
            payload.put("conversation_id", chat.getConversationId());
        }
        if (chat != null && chat.getQuestion() != null) {
            payload.put("question", chat.getQuestion());
        }
        return payload;
    }

    // Waiting times, in milliseconds in the settings.

    /**
     * The seconds left of a duration in seconds that started at startTime.
     */
    public static int getRemainingSeconds(long startTime, int durationSeconds) {
        return (int) (durationSeconds - (System.currentTimeMillis() - startTime) / 1000L);
    }

    /**
     * A duration in milliseconds as whole seconds.
     */
    public static int toWaitDuration(long millis) {
        return (int) (millis / 1000L);
    }

    /**
     * A wait in seconds, never below 0.
     */
    public static int computeWaitTime(int seconds) {
        return Math.max(0, seconds);
    }

    /**
     * How long a queued chat waits for an operator before the visitor is told.
     */
    public static long getWaitingTime() {
        return parseLong(ApiConfig.get("waiting_time"));
    }

    /**
     * How long an open chat may stay idle before its countdown starts.
     */
    public static long getWaitThreshold() {
        return parseLong(ApiConfig.get("idle_threshold"));
    }

    /**
     * How long a chat with an unavailable department is kept in the queue; 0 = not queued.
     */
    public static long getQueueTimeout() {
        return parseLong(ApiConfig.get("queue_timeout"));
    }

    /**
     * How long after the chat is created the visitor's question is sent, when no form is used.
     */
    public static long getQuestionDelay() {
        return parseLong(ApiConfig.get("question_delay"));
    }

    // Conversions.

    public static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseLong(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * An int is already the number.
     */
    public static int toNumber(int value) {
        return value;
    }

    /**
     * The value as text, or null for null.
     */
    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    public static String toStringValue(Object value) {
        return asString(value);
    }

    /**
     * The value as text, or "" for null.
     */
    public static String toStringOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * A value of a message's data as the text to show (HTML entities and tags decoded).
     */
    public static String toDisplayText(Object value) {
        return decodeText(asString(value));
    }

    /**
     * true for Boolean true and for the text "true" in any case.
     */
    public static boolean asBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public static boolean isBlankText(String text) {
        return text == null || text.trim().isEmpty();
    }

    // Showing things.

    /**
     * Whether incoming messages are indented past the sender's avatar.
     */
    public static boolean isIndented() {
        return ApiConfig.isEnabled("indent_messages");
    }

    /**
     * Whether the visitor's own messages show their text; off, they show that the message is
     * not supported.
     */
    public static boolean canRenderText() {
        return ApiConfig.isEnabled("render_text");
    }

    /**
     * The day of a message: the "just now" text (StringRes.justNow) for today, else the date.
     */
    public static String formatDate(Context context, long time) {
        if (DateUtils.isToday(time)) {
            return context.getString(R.string.justNow);
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    /**
     * The time of day of a message.
     */
    public static String formatTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }

    /**
     * A size in bytes, given as text, as it reads best (for example "1.5 MB").
     */
    public static String formatFileSize(String bytes) {
        return Formatter.formatShortFileSize(AppContext.getInstance().getContext(), parseLong(bytes));
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Gives the view the theme's touch feedback.
     */
    public static void setSelectableBackground(View view) {
        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setBackgroundResource(value.resourceId);
        }
    }

    /**
     * The hint of the message input: setting input_hint, else the module's own.
     */
    public static CharSequence getInputHint(Context context) {
        String hint = ApiConfig.get("input_hint");
        return hint != null && !hint.isEmpty() ? hint : context.getString(StringRes.message_hint);
    }

    /**
     * A drawable (or a theme attribute naming one) painted in one colour.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = DrawableUtils.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * A drawable (or a theme attribute naming one) sized to a square of that many pixels; -1
     * keeps its own size.
     */
    public static Drawable getDrawableWithSize(Context context, int drawableId, int size) {
        Drawable drawable = DrawableUtils.getDrawable(context, drawableId);
        if (drawable != null) {
            drawable = drawable.mutate();
            if (size > 0) {
                drawable.setBounds(0, 0, size, size);
            } else {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
        return drawable;
    }

    /**
     * The label of a sender whose name is not known, by sender type.
     */
    public static String getSenderLabel(Context context, int senderType) {
        if (senderType == ChatMessage.SENDER_BOT) {
            return context.getString(R.string.senderBot);
        }
        return context.getString(senderType == ChatMessage.SENDER_AGENT ? R.string.senderAgent : R.string.senderVisitor);
    }

    /**
     * Lays an option chip out: its content side by side, centred.
     */
    public static void styleOption(LinearLayout layout) {
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
    }

    /**
     * A dialog's text button: capitals and the theme's touch feedback.
     */
    public static void styleDialogButton(TextView button) {
        button.setAllCaps(true);
        setSelectableBackground(button);
    }

    /**
     * Whether the activity can still show something.
     */
    public static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityAlive(Activity activity) {
        return isActive(activity);
    }

    /**
     * Opens a web address in the app the device uses for it.
     */
    public static void openUrl(String url) {
        openUrl(AppContext.getInstance().getActivityContext(), url);
    }

    public static void openUrl(Context context, String url) {
        if (url == null || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e);
        }
    }

    /**
     * Shows one article in the articles screen, which loads it if it is not stored.
     */
    public static void openArticle(Activity activity, String articleId, String title, String categoryId, String departmentId, OpenArticleListener listener) {
        if (!isActive(activity) || articleId == null) {
            if (listener != null) {
                listener.onFailure(600, "the article cannot be opened now");
            }
            return;
        }
        Intent intent = new Intent(activity, ArticlesActivity.class);
        intent.putExtra("article_id", articleId);
        intent.putExtra("title", title);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("department_id", departmentId);
        activity.startActivity(intent);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
