/*
 * Shows either the articles home fragment or one article. For a single article it first renders
 * the stored copy, then listens for the local "receivearticles" broadcast and starts an
 * ArticleInfoFetcher for that id. A broadcast carrying the same id re-reads the article from
 * storage and redraws it, and the receiver is unregistered in onDestroy.
 */
package com.zoho.livechat.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import app.articles.ArticleInfoFetcher;
import app.articles.ChatUtils;
import app.chat.ui2.ArticlesContainerFragment;
import app.models.Article;
import app.resources.IdRes;
import app.resources.LayoutRes;

import broadcast.LocalBroadcasts;

/**
 * The articles home; given the extra "article_id", it shows that one article instead.
 */
public class ArticlesActivity extends SalesIQActivity {
    private String articleId;

    private final BroadcastReceiver articleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only in the branch where articleId is non-null, and
            // broadcasts for other articles are ignored.
            if (articleId.equals(intent.getStringExtra("article_id"))) {
                showArticle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleId = getIntent().getStringExtra("article_id");
        if (articleId == null) {
            // After recreation the fragment manager restores the fragment by itself, so replacing
            // it again would add a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ArticlesContainerFragment()).commit();
            }
        } else {
            setContentView(LayoutRes.article);
            // A stored article shows at once, before the fetch. If none is stored yet, the view
            // stays empty until a matching broadcast arrives.
            showArticle();
            LocalBroadcasts.getInstance(this).registerReceiver(articleReceiver, new IntentFilter("receivearticles"));
            new ArticleInfoFetcher(articleId).start();
        }
    }

    private void showArticle() {
        // This is null while the article is not in storage, and then nothing is updated.
        Article article = ChatUtils.getArticle(articleId);
        if (article != null) {
            // An article shown is recently viewed, so the articles home lists it.
            ChatUtils.addRecentArticle(articleId);
            setTitle(article.getTitle());
            ((TextView) findViewById(IdRes.articleTitle)).setText(article.getTitle());
            ((TextView) findViewById(IdRes.articleContent)).setText(ChatUtils.decodeText(article.getContent()));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcasts.getInstance(this).unregisterReceiver(articleReceiver);
        super.onDestroy();
    }
}
