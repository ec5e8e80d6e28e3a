/*
 * A single-method callback that is handed the Category that was clicked.
 */
package app.chat.listeners;

import app.models.Category;

public interface CategoryClickListener {
    void onCategoryClick(Category category);
}
