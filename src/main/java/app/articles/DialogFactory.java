package app.articles;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import app.models.Attachment;
import app.resources.R;

/**
 * Dialogs and layout direction of the module's screens.
 */
public class DialogFactory {
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The theme of the module's alert dialogs.
     */
    public static int getDialogTheme() {
        return R.style.ThemeOverlay_AppCompat_Dialog_Alert;
    }

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context, getDialogTheme());
    }

    /**
     * The line an info message shows for its marker data.
     */
    public static class Formatter {
        /**
         * The text for the attachment's mode, or null for a mode the chat does not describe.
         */
        public static String format(Context context, Attachment attachment) {
            if ("REOPEN".equalsIgnoreCase(attachment.getMode())) {
                return context.getString(R.string.chatReopened);
            }
            return null;
        }
    }
}
