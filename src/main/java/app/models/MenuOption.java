package app.models;

/**
 * An entry of the chat window's options menu: its title and the drawable id of its icon, which
 * also tells the entries apart.
 */
public class MenuOption {
    private final String title;
    private final int iconId;

    public MenuOption(String title, int iconId) {
        this.title = title;
        this.iconId = iconId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }
}
