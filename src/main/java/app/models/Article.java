/*
 * Copies a help article's id, category id, title and content from a keyed table once, then only
 * hands them back through getters.
 */
package app.models;

import java.util.Hashtable;

/**
 * A help article, read from the service's JSON object or a stored row.
 */
public class Article {
    private String id;
    private String categoryId;
    private String title;
    private String content;

    public Article(Hashtable<?, ?> data) {
        // A missing key leaves the field null, and a value that is not a String throws
        // ClassCastException.
        id = (String) data.get("id");
        categoryId = (String) data.get("category_id");
        title = (String) data.get("title");
        content = (String) data.get("content");
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
