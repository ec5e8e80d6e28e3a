package com.zoho.livechat.android.listeners;

/**
 * The host app's answer to a custom action, with an optional message to show.
 */
public interface SalesIQCustomActionListener {
    void onSuccess();

    void onSuccess(String message);

    void onFailure();

    void onFailure(String message);
}
