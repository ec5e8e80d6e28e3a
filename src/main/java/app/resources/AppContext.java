package app.resources;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.listeners.CustomActionHandler;
import com.zoho.livechat.android.provider.ChatContracts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.config.ApiConfig;
import app.utils.UiUtils;
import broadcast.LocalBroadcasts;
import state.ChatState;

/**
 * Holds the application context for code that runs outside an activity, such as the fetcher
 * threads. Each activity of the module sets it
 * when it is created.
 */
public class AppContext {
    private static final AppContext instance = new AppContext();
    private Context context;
    private Application trackedApplication;
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UnreadListener listener;

    public static AppContext getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        Context application = context.getApplicationContext();
        if (application instanceof Application && application != trackedApplication) {
            trackedApplication = (Application) application;
            trackedApplication.registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        if (context instanceof Activity) {
            currentActivity = new WeakReference<Activity>((Activity) context);
        }
        this.context = context.getApplicationContext();
    }

    public Application getApplication() {
        return (Application) context;
    }

    /**
     * The activity in front, or null when none of the module's activities is alive.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The activity in front if there is one, else the application context.
     */
    public Context getActivityContext() {
        Activity activity = getCurrentActivity();
        return activity != null ? activity : context;
    }

    /**
     * A handler on the main thread.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * The host app's listener for the number of unread messages, or null.
     */
    public UnreadListener getListener() {
        return listener;
    }

    public void setListener(UnreadListener listener) {
        this.listener = listener;
    }

    /**
     * Forgets the visitor: the stored values, chats and messages are removed.
     */
    public void logout() {
        UiUtils.getPreferences().edit().clear().apply();
        context.getContentResolver().delete(ChatContracts.MessagesTable.CONTENT_URI, null, null);
        context.getContentResolver().delete(ChatContracts.ChatsTable.CONTENT_URI, null, null);
    }

    /**
     * Drops the image that was waiting to be shared in the chat.
     */
    public void clearPendingImage() {
        ChatState.hasPendingImage = false;
        ChatState.pendingImage = null;
    }

    /**
     * Closes the chat window.
     */
    public void finishChat() {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "closeui");
        LocalBroadcasts.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Told by the host app when the number of unread messages changes.
     */
    public interface UnreadListener {
        void onUnreadCountChanged(int count);
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<Activity>(null);
            }
        }
    }

    /**
     * A question to put in the chat's input when it opens without one.
     */
    public static class Options {
        public static String getQuestion() {
            return ApiConfig.get("question");
        }
    }

    /**
     * The chat window's title set by the host app, or null for the module's own.
     */
    public static class Titles {
        public static CharSequence getDefaultTitle() {
            return ApiConfig.get("chat_title");
        }
    }

    /**
     * What the visitor has told about themselves, kept with the module's stored values.
     */
    public static class Visitor {
        public static String getEmail() {
            return UiUtils.getPreferences().getString("visitor_email", null);
        }

        public static void setName(String name) {
            UiUtils.getPreferences().edit().putString("visitor_name", name).apply();
        }

        public static void setEmail(String email) {
            UiUtils.getPreferences().edit().putString("visitor_email", email).apply();
        }

        public static void setPhone(String phone) {
            UiUtils.getPreferences().edit().putString("visitor_phone", phone).apply();
        }
    }

    /**
     * The number of unread messages over all stored chats.
     */
    public static class Badge {
        public static int getCount() {
            try (Cursor cursor = getInstance().context.getContentResolver().query(ChatContracts.ChatsTable.CONTENT_URI,
                    new String[]{"SUM(UNREADCOUNT)"}, null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }
    }

    /**
     * The custom actions the host app handles: the names it registered and its handler.
     */
    public static class CustomActionRegistry {
        private static final ArrayList<String> names = new ArrayList<String>();
        private static CustomActionHandler handler;

        public static synchronized ArrayList<String> getActionNames() {
            return new ArrayList<String>(names);
        }

        public static synchronized CustomActionHandler getActionHandler() {
            return handler;
        }

        public static synchronized void register(String name, CustomActionHandler actionHandler) {
            if (!names.contains(name)) {
                names.add(name);
            }
            handler = actionHandler;
        }
    }
}
