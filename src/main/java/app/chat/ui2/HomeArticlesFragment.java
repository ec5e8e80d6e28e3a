/*
 * Shows the article categories as a list, with recently viewed articles in a second list. A
 * spinner shows while categories load, and an empty view with a chat button and an optional footer
 * shows when loading returned none. onCreateView finds and styles the views, and onActivityCreated
 * starts a category fetch if needed and builds the category adapter. onResume sets the title,
 * registers a receiver for "receivearticles" broadcasts and redraws both lists, and onPause
 * unregisters the receiver. Picking a category pushes a CategoryArticlesFragment onto the back
 * stack, and refreshViews reads categories from ChatUtils and the load state from ChatSession.
 */
package app.chat.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.CategoryAdapter;
import adapters.RecentArticleAdapter;

import app.chat.listeners.CategoryClickListener;
import app.chat.listeners.RecentArticleClickListener;

import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import app.articles.ArticleListFetcher;
import app.articles.BackgroundTask;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.DialogFactory;

import broadcast.LocalBroadcasts;
import app.utils.UiUtils;

import app.models.Article;
import app.models.Category;
import app.models.Chat;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HomeArticlesFragment extends BaseArticlesFragment {

    private NestedScrollView scrollView;
    private RecyclerView categoryList;
    private RecyclerView articleList;
    private LinearLayout noArticlesView;
    private TextView footerView;
    private RelativeLayout chatButtonLayout;
    private ImageView chatIcon;
    private TextView chatButtonText;
    private ProgressBar progressBar;
    private CategoryAdapter categoryAdapter;
    private RecentArticleAdapter articleAdapter;
    /**
     * Read from the "title" argument; it stays null when no arguments were set.
     */
    private String title;

    private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An "articles" message redraws the categories but not the recent articles list. A
            // failed menu rebuild is only logged.
            if (intent.getStringExtra("message").equalsIgnoreCase("articles")) {
                refreshViews();
                try {
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                    Log.e("Mobilisten", e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Checks three states in order. A non-empty category list shows the scroll view, and no
     * categories with categories marked loaded shows the empty view. Otherwise the spinner shows
     * while the fetch runs. Returns early until onActivityCreated has created the category
     * adapter.
     */
    private void refreshViews() {
        if(categoryAdapter == null){
            return;
        }
        ArrayList<Category> categories = ChatUtils.getCategories();
        if(categories != null && categories.size()>0) {
            scrollView.setVisibility(View.VISIBLE);
            noArticlesView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            categoryAdapter.setCategories(categories);
        } else if(ChatSession.areCategoriesLoaded()){
            scrollView.setVisibility(View.GONE);
            noArticlesView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The chat button appears only if all four chat checks pass. It is labelled continue
            // when an open chat exists and start otherwise.
            if(ChatUtils.isChatEnabled() && !ChatUtils.isChatHidden() && ChatUtils.isChatAllowed() && ChatUtils.isConversationEnabled()) {
                chatButtonLayout.setVisibility(View.VISIBLE);
                if(ChatUtils.getOpenChat() != null){
                    chatButtonText.setText(StringRes.continueChat);
                } else {
                    chatButtonText.setText(StringRes.startChat);
                }
            } else {
                chatButtonLayout.setVisibility(View.GONE);
            }
        } else {
            scrollView.setVisibility(View.GONE);
            noArticlesView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        // The footer follows the empty view's visibility set above.
        updateFooter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load check comes before the arguments are read and the adapter is built. A fetch
        // that finishes is picked up by the receiver or by the refresh in onResume.
        if (!ChatSession.areCategoriesLoaded() && ChatUtils.canFetchArticles()) {
            BackgroundTask task = new BackgroundTask();
            task.start();
        }
        Bundle arguments = getArguments();
        if(arguments != null) {
            title = arguments.getString("title");
        }
        categoryAdapter = new CategoryAdapter(null, new CategoryClickListener() {
            @Override
            public void onCategoryClick(Category category) {
                // The chosen category's id and name become the new fragment's "category_id" and
                // "title". The back stack entry, named after the class, lets back return to this
                // screen.
                Bundle args = new Bundle();
                args.putString("category_id", category.getId());
                args.putString("title",category.getName());
                CategoryArticlesFragment frag = new CategoryArticlesFragment();
                frag.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction().replace(IdRes.fragmentContainer, frag, CategoryArticlesFragment.class.getName()).
                        addToBackStack(CategoryArticlesFragment.class.getName()).commit();
            }
        });
        categoryList.setAdapter(categoryAdapter);
        categoryList.setHasFixedSize(true);
        // Nested scrolling is turned off, so the list does not pass its scroll events to a
        // scrolling parent.
        categoryList.setNestedScrollingEnabled(false);
        categoryList.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshViews();

        chatButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chat chat = ChatUtils.getOpenChat();
                if(ChatUtils.canOpenChat(chat) || UiUtils.isChatAlwaysAllowed()) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("chid", chat!=null && chat.getChatId()!=null?chat.getChatId() : "temp_chid");
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), StringRes.chatUnavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Lists the recently viewed articles, and fetches the categories they belong to.
     */
    private void refreshRecentArticles() {
        // Distinct category ids are gathered first. For example, recent articles in categories A,
        // A and B give the set {A, B}, so at most two fetches start.
        ArrayList<Article> articles = ChatUtils.getRecentArticles();

        Set<String> categoryIds = new HashSet<String>();
        for(Article article:articles){
            categoryIds.add(article.getCategoryId());
        }

        // Fetch the articles of every category that has a recent article, once per category
        for(String categoryId:categoryIds){
            if(!ChatSession.isCategoryLoaded(categoryId)) {
                ArticleListFetcher task = new ArticleListFetcher(categoryId, 99);
                task.start();
                // The category is marked loaded as soon as its fetch starts, so later onResume
                // calls do not start the same fetch again.
                ChatSession.setCategoryLoaded(categoryId);
            }
        }

        if(articles.size() > 0){
            articleList.setVisibility(View.VISIBLE);
            // Each call with a non-empty list creates a new adapter and layout manager, replacing
            // the previous ones.
            articleAdapter = new RecentArticleAdapter(null, new RecentArticleClickListener() {
                @Override
                public void onArticleClick(Article article) {
                    // Opening an article from this list records it as recent again before
                    // ArticlesActivity starts.
                    ChatUtils.addRecentArticle(article.getId());
                    Intent intent = new Intent(getActivity(), ArticlesActivity.class);
                    intent.putExtra("article_id", article.getId());

                    startActivity(intent);
                }
            });
            articleList.setAdapter(articleAdapter);
            articleList.setHasFixedSize(true);
            articleList.setNestedScrollingEnabled(false);
            articleList.setLayoutManager(new LinearLayoutManager(getActivity()));
            articleAdapter.setArticles(articles);
        } else {
            // With no recent articles only this list is hidden; the category list is not affected.
            articleList.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.homeArticles, container, false);
        // A 180 degree rotation on the Y axis mirrors the layout for right-to-left languages.
        view.setRotationY(DialogFactory.isRtl()?180:0);
        scrollView = view.findViewById(IdRes.scrollView);
        categoryList = view.findViewById(IdRes.recyclerView);
        articleList = view.findViewById(IdRes.recentArticlesList);
        noArticlesView = view.findViewById(IdRes.emptyLayout);
        footerView = view.findViewById(IdRes.footerText);
        footerView.setTypeface(UiUtils.getRegularTypeface());
        chatButtonLayout = view.findViewById(IdRes.chatButton);
        // The button color comes from a theme attribute resolved through the button's context, and
        // 4 dp is converted to pixels.
        chatButtonLayout.setBackground(ColorUtils.createRoundedDrawable(Color.TRANSPARENT,
                ColorUtils.getAttrColor(chatButtonLayout.getContext(), DrawableIds.chatButtonBackground), UiUtils.dpToPx(4),
                Color.TRANSPARENT, 0));
        chatIcon = view.findViewById(IdRes.chatButtonIcon);
        chatIcon.setColorFilter(ColorUtils.getAttrColor(chatIcon.getContext(), DrawableIds.chatButtonIconTint));
        chatButtonText = view.findViewById(IdRes.chatButtonText);
        chatButtonText.setTypeface(UiUtils.getMediumTypeface());
        progressBar = view.findViewById(IdRes.progressBar);
        // SRC_ATOP recolors the spinner drawable with the accent color while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null) {
            // Unregisters the receiver that onResume registers, so the two calls stay paired.
            LocalBroadcasts.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The casts need the host to be a SalesIQActivity, or a ClassCastException is thrown.
        if (getActivity() != null &&((SalesIQActivity)getActivity()).showsFragmentTitle()) {
            // The title is set only when the action bar exists. Unlike CategoryArticlesFragment, a
            // non-null title alone does not stop the title from being reset.
            if (((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
            }
        } else {
            if (getActivity() != null) {
                ((SalesIQActivity) getActivity()).resetTitle();
            }
        }

        // Every step below needs an attached activity, so nothing is registered or redrawn when
        // getActivity returns null.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
            LocalBroadcasts.getInstance(getActivity()).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
            // A fetch that ended before the receiver was registered sent its broadcast to no one.
            refreshViews();
            // An article viewed meanwhile is listed.
            refreshRecentArticles();
        }
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    public boolean hasArticles() {
        // Counts categories, not articles. It is false before onActivityCreated runs or when no
        // categories are cached.
        return categoryAdapter != null && categoryAdapter.getCount()>0;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Collapses the footer to zero height unless three conditions all hold: the empty view is
     * visible, the footer is not hidden or is forced, and the session enables footers. For
     * example, with the empty view visible, hidden true and forced false, the height becomes 0. It
     * must run after refreshViews has set the empty view's visibility.
     */
    public void updateFooter() {
        ViewGroup.LayoutParams params = footerView.getLayoutParams();
        if(noArticlesView.getVisibility()==View.VISIBLE && (!ChatUtils.isFooterHidden() || ChatUtils.isFooterForced()) && ChatSession.isFooterEnabled()) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The text is set only when an activity and an application context are present.
            // Otherwise the footer keeps its earlier text at wrap-content height.
            if(getActivity() != null && getActivity().getApplicationContext() != null) {
                footerView.setText(ChatUtils.getFooterText(getActivity().getApplicationContext()));
            }
        } else {
            params.height = 0;
        }
        footerView.setLayoutParams(params);
    }
}
