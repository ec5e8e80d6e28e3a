/*
 * Pairs a category id with its display name; both are fixed at construction and only read back.
 */
package app.models;

/**
 * A category of help articles.
 */
public class Category {
    private String id;
    private String name;

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
