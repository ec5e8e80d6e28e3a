/*
 * A single-method callback for a clicked Article, with the same signature as ArticleClickListener.
 */
package app.chat.listeners;

import app.models.Article;

public interface RecentArticleClickListener {
    void onArticleClick(Article article);
}
