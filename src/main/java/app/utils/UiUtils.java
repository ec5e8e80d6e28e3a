package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import app.config.ApiConfig;
import app.resources.AppContext;
import network.ConnectionMonitor;

/**
 * Fonts, sizes and switches of the module's screens.
 */
public class UiUtils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Typeface getRegularTypeface() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getMediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getBoldTypeface() {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    /** Text of messages and lists: the regular typeface. */
    public static Typeface getTypeface() {
        return getRegularTypeface();
    }

    /** Body text of cards: the regular typeface. */
    public static Typeface getBodyTypeface() {
        return getRegularTypeface();
    }

    /** Titles of cards: the medium typeface. */
    public static Typeface getTitleTypeface() {
        return getMediumTypeface();
    }

    /** Labels of buttons: the medium typeface. */
    public static Typeface getButtonTypeface() {
        return getMediumTypeface();
    }

    public static boolean isChatAlwaysAllowed() {
        return ApiConfig.isEnabled("chat_always_allowed");
    }

    /**
     * Whether the chat works at all; when off, nothing can be typed or sent.
     */
    public static boolean isSdkEnabled() {
        return ApiConfig.isEnabled("sdk_enabled");
    }

    /**
     * The module's stored values (the same file as the articles' recent list).
     */
    public static SharedPreferences getPreferences() {
        return AppContext.getInstance().getContext().getSharedPreferences("chat", Context.MODE_PRIVATE);
    }

    private static DisplayMetrics metrics() {
        Context context = AppContext.getInstance().getContext();
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static boolean isNetworkAvailable() {
        return ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED;
    }

    /**
     * Records which chat the chat window shows, or that it is closed.
     */
    public static void setChatOpen(boolean open, String chatId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (open) {
            editor.putString("open_chat_id", chatId);
        } else {
            editor.remove("open_chat_id");
        }
        editor.apply();
    }
}
