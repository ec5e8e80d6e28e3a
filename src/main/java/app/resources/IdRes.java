package app.resources;

/**
 * View ids, one per name the code looks up.
 */
public final class IdRes {
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int recyclerView = R.id.recyclerView;
    public static final int emptyLayout = R.id.emptyLayout;
    public static final int chatButton = R.id.chatButton;
    public static final int chatButtonIcon = R.id.chatButtonIcon;
    public static final int chatButtonText = R.id.chatButtonText;
    public static final int progressBar = R.id.progressBar;
    public static final int scrollView = R.id.scrollView;
    public static final int recentArticlesList = R.id.recentArticlesList;
    public static final int footerText = R.id.footerText;
    public static final int listHeadingText = R.id.listHeadingText;
    public static final int listValueText = R.id.listValueText;
    public static final int listItemLayout = R.id.listItemLayout;
    public static final int articleTitle = R.id.articleTitle;
    public static final int articleContent = R.id.articleContent;
}
