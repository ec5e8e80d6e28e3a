package com.zoho.livechat.android.listeners;

import app.resources.ActionRequest;

/**
 * The host app's handler of custom actions: it runs the action a button names and answers through
 * the listener.
 */
public interface CustomActionHandler {
    void handleCustomAction(ActionRequest request, SalesIQCustomActionListener listener);
}
