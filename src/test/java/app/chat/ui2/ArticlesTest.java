/*
 * Robolectric tests of ArticlesActivity and ArticleListFetcher against the stub service from
 * StubRule. Tests build the home, wait with StubRule.waitFor until adapters or stored data reach
 * an expected state, tap rows with StubRule.clickRow and read the resulting intents from the
 * activity shadow. An intent captured this way is passed back to Robolectric.buildActivity to open
 * the article screen. They cover the recently viewed list, category-to-article navigation, the
 * flat list shown when category_view is false, and the success and failure codes a FAQListener
 * receives.
 */
package app.chat.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.StubRule;
import app.articles.ArticleListFetcher;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.models.Article;
import app.resources.IdRes;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * Polls until the list has an adapter with exactly count items, then returns the list; a list
     * that settles on a different count never satisfies the wait.
     */
    private static RecyclerView listOf(ArticlesActivity activity, int id, int count) throws Exception {
        RecyclerView list = activity.findViewById(id);
        StubRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    /**
     * Reads listValueText from the bound row at position; findViewHolderForAdapterPosition gives
     * null for a row that is not laid out, so callers first wait for the list's item count.
     */
    private static String rowText(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(IdRes.listValueText)).getText().toString();
    }

    @Test
    public void anArticleViewedElsewhereIsListedAsRecentRefreshedAndOpened() throws Exception {
        ActivityController<ArticlesActivity> controller = Robolectric.buildActivity(ArticlesActivity.class).setup();
        ArticlesActivity home = controller.get();
        // No article has been viewed yet in this test, so the recent list starts hidden; the pause
        // below lets the later resume pick up the article viewed in between.
        assertEquals(View.GONE, home.findViewById(IdRes.recentArticlesList).getVisibility());
        controller.pause();
        // a chat's article card opens the article
        ArticlesActivity article = Robolectric.buildActivity(ArticlesActivity.class, new Intent().putExtra("article_id", "a3")).setup().get();
        TextView content = article.findViewById(IdRes.articleContent);
        StubRule.waitFor(() -> content.getText().length() > 0);
        Hashtable<String, String> stale = new Hashtable<>();
        stale.put("id", "a3");
        stale.put("category_id", "c2");
        stale.put("title", "Old invoice title");
        // Overwrites the stored a3 with an older title under category c2. The recent row shows
        // this stored title right after resume, and the wait at the end sees it replaced by the
        // title the stub serves.
        ArticleProvider.INSTANCE.saveArticle(home.getContentResolver(), new Article(stale));

        controller.resume();
        RecyclerView recent = listOf(home, IdRes.recentArticlesList, 1);
        StubRule.clickRow(recent, 0);
        assertEquals("Old invoice title", rowText(recent, 0));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("a3", opened.getStringExtra("article_id"));
        // the recent article's category was fetched again from the service
        StubRule.waitFor(() -> "Download an invoice".equals(ChatUtils.getArticle("a3").getTitle()));
    }

    @Test
    public void categoryOpensItsArticlesAndAnArticleOpensItsScreen() throws Exception {
        ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        RecyclerView categories = listOf(activity, IdRes.recyclerView, 4);
        StubRule.clickRow(categories, 0);
        assertEquals("Getting started", rowText(categories, 0));
        // The fragment is looked up with its class name as tag and may not be attached right after
        // the click, hence the wait before the cast.
        StubRule.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(CategoryArticlesFragment.class.getName()) != null);
        CategoryArticlesFragment category = (CategoryArticlesFragment) activity.getSupportFragmentManager().findFragmentByTag(CategoryArticlesFragment.class.getName());
        assertEquals("Getting started", category.getTitle());
        RecyclerView articles = category.getView().findViewById(IdRes.recyclerView);
        StubRule.waitFor(() -> articles.getAdapter().getItemCount() == 2);
        StubRule.clickRow(articles, 1);
        assertEquals("Invite your team", rowText(articles, 1));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("a2", opened.getStringExtra("article_id"));

        // Replaying the captured intent builds the article screen exactly as the tap asked for it,
        // with article_id a2.
        ArticlesActivity article = Robolectric.buildActivity(ArticlesActivity.class, opened).setup().get();
        TextView content = article.findViewById(IdRes.articleContent);
        StubRule.waitFor(() -> content.getText().length() > 0);
        assertEquals("Invite your team", ((TextView) article.findViewById(IdRes.articleTitle)).getText().toString());
        assertEquals("Send invitations from the team page.", content.getText().toString());

        // popBackStackImmediate removes the category fragment synchronously, so the null check
        // right after holds without waiting.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(CategoryArticlesFragment.class.getName()));
        // back on the home, the article shown is listed as recently viewed
        assertEquals("Invite your team", rowText(listOf(activity, IdRes.recentArticlesList, 1), 0));
    }

    @Test
    public void withoutCategoryViewAllArticlesAreListed() throws Exception {
        // Set before the activity is built so the home reads it during setup; cleared in finally
        // because system properties outlive the test.
        System.setProperty("category_view", "false");
        try {
            ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
            RecyclerView list = listOf(activity, IdRes.recyclerView, 4);
            StubRule.clickRow(list, 3);
            assertEquals("Reset your password", rowText(list, 3));
        } finally {
            System.clearProperty("category_view");
        }
    }

    @Test
    public void listenerGetsTheArticlesOrAnUnknownCategory() throws Exception {
        Robolectric.buildActivity(ArticlesActivity.class).setup();
        // Categories are loaded first, and the fetchers below then run against that loaded state.
        StubRule.waitFor(ChatSession::areCategoriesLoaded);
        ArrayList<String> results = new ArrayList<>();
        FAQListener listener = new FAQListener() {
            @Override
            public void onSuccess(ArrayList<Article> articles) {
                results.add("success " + articles.size());
            }

            @Override
            public void onFailure(int code, String message) {
                results.add(code + " " + message);
            }
        };
        new ArticleListFetcher("c1", 99, listener).start();
        // Each wait lets one fetch report before the next starts, so results keep the call order
        // that the final assertion spells out.
        StubRule.waitFor(() -> results.size() == 1);
        new ArticleListFetcher("c9", 99, listener).start();
        StubRule.waitFor(() -> results.size() == 2);
        // a listed category without articles
        new ArticleListFetcher("c4", 99, listener).start();
        StubRule.waitFor(() -> results.size() == 3);
        // A null category with 3 as its second argument is expected to yield three articles.
        new ArticleListFetcher(null, 3, listener).start();
        StubRule.waitFor(() -> results.size() == 4);
        // the service cannot be reached
        stub.server.stop();
        new ArticleListFetcher("c1", 99, listener).start();
        StubRule.waitFor(() -> results.size() == 5);
        // Worked through: c1 gives its two articles, c9 gives 608, c4 gives an empty success, null
        // gives three, and with the server stopped c1 gives 600.
        assertEquals("[success 2, 608 invalid category id, success 0, success 3, 600 articles cannot be fetched now]", results.toString());
        assertTrue(ChatSession.isCategoryLoaded(null));
    }
}
