package com.zoho.livechat.android.listeners;

/**
 * Told whether an article could be opened.
 */
public interface OpenArticleListener {
    void onSuccess();

    void onFailure(int code, String message);
}
