/*
 * Reuses the generic list item layout for categories: it hides the heading text and fills the
 * value text with the category name. setCategories replaces the list field. Each bind puts a fresh
 * click handler on the row's item layout, and that handler captures the Category at that position.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.listeners.CategoryClickListener;
import app.models.Category;
import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * Lists the article categories by name; a tap reports the category.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Category> categories;
    private final CategoryClickListener listener;

    public CategoryAdapter(ArrayList<Category> categories, CategoryClickListener listener) {
        // A null list becomes an empty one, so getItemCount returns zero instead of failing.
        this.categories = categories != null ? categories : new ArrayList<Category>();
        this.listener = listener;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
        // Refreshes every row, because the new list may differ from the old one at any position.
        notifyDataSetChanged();
    }

    public int getCount() {
        return categories.size();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.listItem, parent, false);
        // Hidden once, when the row is created; no later code shows it again, so recycled rows
        // also stay without a heading.
        view.findViewById(IdRes.listHeadingText).setVisibility(View.GONE);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Category category = categories.get(position);
        ((TextView) holder.itemView.findViewById(IdRes.listValueText)).setText(category.getName());
        // The lambda captures the Category object, not the position, so a tap reports the category
        // this row was last bound to; each rebind replaces the handler.
        holder.itemView.findViewById(IdRes.listItemLayout).setOnClickListener(v -> listener.onCategoryClick(category));
    }
}
