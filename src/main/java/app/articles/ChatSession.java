package app.articles;

import java.util.HashSet;
import java.util.Set;

import app.config.ApiConfig;

/**
 * What this run of the module has loaded so far; kept in memory only.
 */
public class ChatSession {
    private static boolean categoriesLoaded = false;
    private static final Set<String> loadedCategories = new HashSet<String>();

    public static boolean areCategoriesLoaded() {
        return categoriesLoaded;
    }

    public static void setCategoriesLoaded() {
        categoriesLoaded = true;
    }

    public static synchronized boolean isCategoryLoaded(String categoryId) {
        return loadedCategories.contains(categoryId);
    }

    public static synchronized void setCategoryLoaded(String categoryId) {
        loadedCategories.add(categoryId);
    }

    public static void onArticlesLoaded(String categoryId) {
        setCategoryLoaded(categoryId);
    }

    public static boolean isFooterEnabled() {
        return ApiConfig.isEnabled("footer_enabled");
    }
}
