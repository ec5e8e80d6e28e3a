package app.resources;

/**
 * Strings, one per name the code shows.
 */
public final class StringRes {
    public static final int startChat = R.string.startChat;
    public static final int continueChat = R.string.continueChat;
    public static final int chatUnavailable = R.string.chatUnavailable;
    public static final int footerText = R.string.footerText;
    public static final int listHeaderFirst = R.string.listHeaderFirst;
    public static final int listHeaderLast = R.string.listHeaderLast;
}
