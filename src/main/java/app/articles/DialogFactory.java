package app.articles;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Dialogs and layout direction of the module's screens.
 */
public class DialogFactory {
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
