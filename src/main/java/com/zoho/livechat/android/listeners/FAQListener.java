package com.zoho.livechat.android.listeners;

import java.util.ArrayList;

import app.models.Article;

/**
 * Receives the result of a "get articles" call.
 */
public interface FAQListener {
    void onSuccess(ArrayList<Article> articles);

    void onFailure(int code, String message);
}
