/*
 * A single-method callback that is handed the Article that was clicked.
 */
package app.chat.listeners;

import app.models.Article;

public interface ArticleClickListener {
    void onArticleClick(Article article);
}
