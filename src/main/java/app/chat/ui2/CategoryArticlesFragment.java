/*
 * Shows the articles of one category, taken from the "category_id" and "title" arguments, with a
 * spinner while they load and an empty view with a chat button when the loaded category has none.
 * onCreateView finds and styles the views, and onActivityCreated starts a fetch if the category is
 * not yet loaded and builds the adapter. onResume registers a local broadcast receiver for
 * "receivearticles" broadcasts that redraws the screen, and onPause unregisters it. Every redraw
 * goes through refreshViews, which reads cached articles from ChatUtils and the load state from
 * ChatSession.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.ArticleAdapter;

import app.chat.listeners.ArticleClickListener;

import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import app.articles.ArticleListFetcher;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.DialogFactory;
import app.articles.ChatSession;

import broadcast.LocalBroadcasts;
import app.utils.UiUtils;

import app.models.Article;
import app.models.Chat;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.util.ArrayList;

public class CategoryArticlesFragment extends BaseArticlesFragment {

    /**
     * Null when the fragment has no arguments or no "category_id" key; it is passed as is to
     * ChatUtils, ChatSession and the fetcher.
     */
    private String categoryId;
    private String title = null;
    private RecyclerView articleList;
    private LinearLayout emptyView;
    private RelativeLayout chatButtonLayout;
    private ImageView chatIcon;
    private TextView chatButtonText;
    private ProgressBar progressBar;
    private ArticleAdapter articleAdapter;

    private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an "articles" message, matched ignoring case, triggers a redraw and an options
            // menu rebuild. An exception while rebuilding the menu is logged and not rethrown.
            if (intent.getStringExtra("message").equalsIgnoreCase("articles")) {
                refreshViews();
                try {
                    getActivity().invalidateOptionsMenu();
                } catch (Exception e) {
                    Log.e("Mobilisten", e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Picks one of three states. A non-empty cached list shows the list, and no articles with the
     * category marked loaded shows the empty view. Otherwise the fetch is taken as still running
     * and only the spinner shows. For example, an empty list with isCategoryLoaded true gives the
     * empty view. Returns early until onActivityCreated has built the adapter.
     */
    private void refreshViews() {
        if(articleAdapter == null){
            return;
        }
        ArrayList<Article> articles = ChatUtils.getArticles(categoryId);
        if(articles != null && articles.size()>0) {
            articleList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            articleAdapter.setArticles(articles);
        } else if(ChatSession.isCategoryLoaded(categoryId)) {
            articleList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The chat button shows only if all four chat checks pass. Its label says continue
            // when an open chat exists and start otherwise.
            if(ChatUtils.isChatEnabled() &&  !ChatUtils.isChatHidden() && ChatUtils.isChatAllowed() && ChatUtils.isConversationEnabled()) {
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
            articleList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments != null) {
            categoryId = arguments.getString("category_id");
            title = arguments.getString("title");
        }
        // The fetch starts before the adapter exists; its result reaches the screen through the
        // broadcast receiver or through the refresh in onResume.
        if(!ChatSession.isCategoryLoaded(categoryId) && ChatUtils.canFetchArticles()) {
            ArticleListFetcher task = new ArticleListFetcher(categoryId, 99);
            task.start();
        }
        articleAdapter = new ArticleAdapter(null, new ArticleClickListener() {
            @Override
            public void onArticleClick(Article article){
                // Each click opens ArticlesActivity with only the article id as an extra.
                Intent intent = new Intent(getActivity(), ArticlesActivity.class);
                intent.putExtra("article_id", article.getId());

                startActivity(intent);
            }
        });
        // onCreateView has already run at this point, so articleList and the other view fields are
        // set.
        articleList.setAdapter(articleAdapter);
        articleList.setHasFixedSize(true);
        articleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshViews();

        chatButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chat chat = ChatUtils.getOpenChat();
                // Opens ChatActivity when the open chat can be opened or chat is always allowed,
                // and otherwise shows a short toast. The "chid" extra is the open chat's id, or
                // "temp_chid" when there is no open chat or its id is null.
                if (ChatUtils.canOpenChat(chat) || UiUtils.isChatAlwaysAllowed()) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("chid", chat!=null && chat.getChatId()!=null?chat.getChatId() : "temp_chid");
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), StringRes.chatUnavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.categoryArticles, container, false);
        // A 180 degree rotation around the Y axis mirrors the whole layout for right-to-left
        // languages.
        view.setRotationY(DialogFactory.isRtl()?180:0);
        articleList = view.findViewById(IdRes.recyclerView);
        emptyView = view.findViewById(IdRes.emptyLayout);
        chatButtonLayout = view.findViewById(IdRes.chatButton);
        // The background color is read from a theme attribute through the button's own context,
        // and 4 dp is converted to pixels before use.
        chatButtonLayout.setBackground(ColorUtils.createRoundedDrawable(Color.TRANSPARENT,
                ColorUtils.getAttrColor(chatButtonLayout.getContext(), DrawableIds.chatButtonBackground), UiUtils.dpToPx(4),
                Color.TRANSPARENT, 0));
        chatIcon = view.findViewById(IdRes.chatButtonIcon);
        chatIcon.setColorFilter(ColorUtils.getAttrColor(chatIcon.getContext(), DrawableIds.chatButtonIconTint));
        chatButtonText = view.findViewById(IdRes.chatButtonText);
        chatButtonText.setTypeface(UiUtils.getMediumTypeface());
        progressBar = view.findViewById(IdRes.progressBar);
        // SRC_ATOP paints the accent color only where the spinner drawable is already drawn, so
        // its shape is kept.
        progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcasts.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is refilled straight from the cache before the title and receiver are set
        // up; refreshViews then sets which views are visible.
        articleAdapter.setArticles(ChatUtils.getArticles(categoryId));
        // A non-null title is applied even when showsFragmentTitle() is false; the casts need a
        // SalesIQActivity host.
        if(((SalesIQActivity) getActivity()).showsFragmentTitle() || title != null) {
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } else {
            ((SalesIQActivity) getActivity()).resetTitle();
        }
        getActivity().invalidateOptionsMenu();
        LocalBroadcasts.getInstance(getActivity()).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
        // A fetch that ended before the receiver was registered sent its broadcast to no one.
        refreshViews();
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    /**
     * False until onActivityCreated builds the adapter, and false while the adapter holds no
     * articles.
     */
    public boolean hasArticles() {
        return articleAdapter != null && articleAdapter.getCount()>0;
    }

    public String getTitle() {
        return title;
    }


}
