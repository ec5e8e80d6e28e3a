package app.resources;

/**
 * Layouts, one per name the code inflates.
 */
public final class LayoutRes {
    public static final int articlesContainer = R.layout.articles_container;
    public static final int homeArticles = R.layout.home_articles;
    public static final int categoryArticles = R.layout.category_articles;
    public static final int listItem = R.layout.list_item;
    public static final int article = R.layout.article;
}
