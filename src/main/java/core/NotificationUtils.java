package core;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The module's notifications in the status bar.
 */
public class NotificationUtils {
    /**
     * Removes every notification the module has shown.
     */
    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
