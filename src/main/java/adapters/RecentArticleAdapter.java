/*
 * Works like ArticleAdapter, except that the holder takes the RecentArticleClickListener itself as
 * its callback and only row 0 is bound with the first flag set, which puts the heading on that row
 * alone.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.listeners.RecentArticleClickListener;
import app.chat.ui.ListItemHolder;
import app.models.Article;
import app.resources.LayoutRes;

/**
 * Lists the recently opened articles, the first row under a heading.
 */
public class RecentArticleAdapter extends RecyclerView.Adapter<ListItemHolder> {
    private ArrayList<Article> articles;
    private final RecentArticleClickListener listener;

    public RecentArticleAdapter(ArrayList<Article> articles, RecentArticleClickListener listener) {
        // A null list becomes an empty one, so the counts start at zero.
        this.articles = articles != null ? articles : new ArrayList<Article>();
        this.listener = listener;
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        // Unlike the constructor, this does not replace null, so callers must pass a list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public ListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ListItemHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.listItem, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ListItemHolder holder, int position) {
        // Only the first row gets true; with three articles, rows 0, 1 and 2 pass true, false and
        // false.
        holder.bind(articles.get(position), position == 0, false);
    }
}
