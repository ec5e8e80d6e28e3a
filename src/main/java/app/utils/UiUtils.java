package app.utils;

import android.content.res.Resources;
import android.graphics.Typeface;

import app.config.ApiConfig;

/**
 * Fonts, sizes and switches of the module's screens.
 */
public class UiUtils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Typeface getRegularTypeface() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getMediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static boolean isChatAlwaysAllowed() {
        return ApiConfig.isEnabled("chat_always_allowed");
    }
}
