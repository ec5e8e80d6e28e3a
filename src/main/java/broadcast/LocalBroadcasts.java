/*
 * Hands out LocalBroadcastManager's single per-process instance, so every sender and receiver
 * shares it.
 */
package broadcast;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The module's in-process broadcasts.
 */
public class LocalBroadcasts {
    public static LocalBroadcastManager getInstance(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }
}
