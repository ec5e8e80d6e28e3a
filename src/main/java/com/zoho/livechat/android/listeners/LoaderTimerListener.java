package com.zoho.livechat.android.listeners;

import app.resources.ActionEntry;

/**
 * Receives the countdown of a custom action waiting for the host app's answer.
 */
public interface LoaderTimerListener {
    /**
     * One tick; remainingMillis is the time left.
     */
    void onTick(int remainingMillis);

    /**
     * The wait ran out before the answer came.
     */
    void onFinish(ActionEntry entry);
}
