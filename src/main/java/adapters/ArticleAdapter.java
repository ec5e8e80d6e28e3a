/*
 * Holds the articles in a field that setArticles replaces as a whole. Each row is a ListItemHolder
 * over the shared list item layout, and a tap reaches the listener through a method reference.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.listeners.ArticleClickListener;
import app.chat.ui.ListItemHolder;
import app.models.Article;
import app.resources.LayoutRes;

/**
 * Lists the articles of a category by title; a tap reports the article.
 */
public class ArticleAdapter extends RecyclerView.Adapter<ListItemHolder> {
    private ArrayList<Article> articles;
    private final ArticleClickListener listener;

    public ArticleAdapter(ArrayList<Article> articles, ArticleClickListener listener) {
        // A null list becomes an empty one, so the counts are zero instead of failing.
        this.articles = articles != null ? articles : new ArrayList<Article>();
        this.listener = listener;
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    public int getCount() {
        return articles.size();
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public ListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder gets listener::onArticleClick, so its taps call the listener directly.
        return new ListItemHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.listItem, parent, false), listener::onArticleClick);
    }

    @Override
    public void onBindViewHolder(ListItemHolder holder, int position) {
        // Passes false as the first flag for every row, while RecentArticleAdapter passes true for
        // row 0.
        holder.bind(articles.get(position), false, false);
    }
}
