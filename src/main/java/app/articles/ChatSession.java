package app.articles;

import android.net.Uri;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

import app.config.ApiConfig;
import app.models.Chat;
import app.models.ChatAgent;
import app.models.ChatDepartment;
import network.ConnectionMonitor;
import pex.core.Encoder;

/**
 * What this run of the module has loaded so far, and the state of the visitor's chat session;
 * kept in memory only.
 */
public class ChatSession {
    private static boolean categoriesLoaded = false;
    private static final Set<String> loadedCategories = new HashSet<String>();

    public static boolean areCategoriesLoaded() {
        return categoriesLoaded;
    }

    public static void setCategoriesLoaded() {
        categoriesLoaded = true;
    }

    public static synchronized boolean isCategoryLoaded(String categoryId) {
        return loadedCategories.contains(categoryId);
    }

    public static synchronized void setCategoryLoaded(String categoryId) {
        loadedCategories.add(categoryId);
    }

    public static void onArticlesLoaded(String categoryId) {
        setCategoryLoaded(categoryId);
    }

    public static boolean isFooterEnabled() {
        return ApiConfig.isEnabled("footer_enabled");
    }

    // The visitor's chat session.

    /** Where the camera puts the photo being taken for the chat. */
    public static Uri cameraImageUri = null;

    private static String sessionId = UUID.randomUUID().toString();
    private static boolean active = true;
    private static boolean firstMessage = true;
    private static boolean departmentSelectionPending = false;
    private static boolean chatRequested = false;
    private static String currentChatId = null;
    private static String currentConversationId = null;

    /**
     * The id of this session while it is active, else null.
     */
    public static synchronized String getActiveSession() {
        return active ? sessionId : null;
    }

    /**
     * Ends the session, or starts a new one with a new id.
     */
    public static synchronized void setActive(boolean isActive) {
        if (isActive && !active) {
            sessionId = UUID.randomUUID().toString();
        }
        active = isActive;
    }

    /**
     * Whether the visitor's next message is the first of this session.
     */
    public static synchronized boolean isFirstMessage() {
        return firstMessage;
    }

    public static synchronized void setFirstMessage(boolean first) {
        firstMessage = first;
    }

    /**
     * Whether the visitor's next answer picks the department the chat goes to.
     */
    public static synchronized boolean isDepartmentSelectionPending() {
        return departmentSelectionPending;
    }

    public static synchronized void setDepartmentSelectionPending(boolean pending) {
        departmentSelectionPending = pending;
    }

    /**
     * Whether the visitor's question has gone to the service in this session.
     */
    public static synchronized boolean isChatRequested() {
        return chatRequested;
    }

    public static synchronized void setChatRequested(boolean requested) {
        chatRequested = requested;
    }

    /**
     * Whether a proactive trigger has opened a chat: one is stored under the trigger's
     * temporary id.
     */
    public static boolean isTriggered() {
        return ChatUtils.getChat("trigger_temp_chid") != null;
    }

    /**
     * Whether the chat has ended or is not stored.
     */
    public static boolean isChatClosed(String chatId) {
        Chat chat = ChatUtils.getChat(chatId);
        return chat == null || chat.getStatus() == 4;
    }

    /**
     * Whether the visitor may type whatever the state of the chat.
     */
    public static boolean isMessagingAllowed() {
        return ApiConfig.isEnabled("messaging_always_allowed");
    }

    /**
     * Whether the device is connected, so that messages can go out now.
     */
    public static boolean isOnline() {
        return ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED;
    }

    public static boolean isSyncEnabled() {
        return ApiConfig.isEnabled("sync");
    }

    /**
     * The agent chats go to, from setting "agent" (a JSON object), or null.
     */
    public static ChatAgent getAgent() {
        Hashtable data = settingObject("agent");
        return data == null ? null : new ChatAgent(data);
    }

    /**
     * The department chats go to, from setting "department" (a JSON object), or null.
     */
    public static ChatDepartment getDepartment() {
        Hashtable data = settingObject("department");
        return data == null ? null : new ChatDepartment(data);
    }

    private static Hashtable settingObject(String name) {
        String json = ApiConfig.get(name);
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        Object value = Encoder.parse(json);
        return value instanceof Hashtable ? (Hashtable) value : null;
    }

    public static synchronized void setCurrentChatId(String chatId) {
        currentChatId = chatId;
    }

    public static synchronized void setCurrentConversationId(String conversationId) {
        currentConversationId = conversationId;
    }

    /**
     * Starts the session over: a new id, nothing sent yet.
     */
    public static synchronized void reset() {
        sessionId = UUID.randomUUID().toString();
        active = true;
        firstMessage = true;
        departmentSelectionPending = false;
        chatRequested = false;
    }
}
