package com.zoho.livechat.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;

import app.models.Article;

/**
 * Writes the module's rows through the content resolver.
 */
public class ArticleProvider {
    public static final ArticleProvider INSTANCE = new ArticleProvider();

    /**
     * Inserts the article, replacing a stored one with the same id.
     */
    public void saveArticle(ContentResolver resolver, Article article) {
        ContentValues values = new ContentValues();
        values.put("ID", article.getId());
        values.put("CATEGORY_ID", article.getCategoryId());
        values.put("TITLE", article.getTitle());
        values.put("CONTENT", article.getContent());
        resolver.insert(ChatContracts.ArticlesTable.CONTENT_URI, values);
    }
}
