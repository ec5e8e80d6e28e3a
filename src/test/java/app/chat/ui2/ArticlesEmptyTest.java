/*
 * Robolectric tests of the articles home when the stub serves /help-empty.json. The empty layout
 * offers a chat button, and its label and target depend on whether a chat row is already stored.
 * The footer stays visible in the empty state, and turning chat availability off makes the tap
 * show a toast instead. Each test builds ArticlesActivity, waits through StubRule.waitFor for the
 * asynchronous load, then reads views and the activity shadow's started intents.
 */
package app.chat.ui2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.StubRule;
import app.articles.ChatSession;
import app.resources.IdRes;
import com.zoho.livechat.android.provider.ChatContracts;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ArticlesEmptyTest {
    @Rule
    public StubRule stub = new StubRule("/help-empty.json");

    @Test
    public void emptyHomeOffersAChatAndTheFooter() throws Exception {
        ArticlesActivity activity;
        // the service answers (it serves one call at a time) only once the home is built
        synchronized (stub.server) {
            // Only setup() runs while the monitor is held; leaving the block lets the stub answer,
            // and the waits below poll for the outcome.
            activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        }
        // Categories must finish loading before the empty state can be judged; the visibility wait
        // that follows covers the UI update after it.
        StubRule.waitFor(ChatSession::areCategoriesLoaded);
        View empty = activity.findViewById(IdRes.emptyLayout);
        StubRule.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        TextView chatText = activity.findViewById(IdRes.chatButtonText);
        assertEquals("Start a chat", chatText.getText().toString());
        activity.findViewById(IdRes.chatButton).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("temp_chid", chat.getStringExtra("chid"));

        // the footer shows in the empty state
        TextView footer = activity.findViewById(IdRes.footerText);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the footer keeps its natural height rather
        // than being collapsed.
        assertEquals(-2, footer.getLayoutParams().height);
        assertEquals("Help articles and chat", footer.getText().toString());

        // System properties are JVM-wide, so the finally block clears it; otherwise later tests in
        // the same run could start with chat unavailable.
        System.setProperty("chat_available", "false");
        try {
            activity.findViewById(IdRes.chatButton).performClick();
            assertEquals("Chat is not available now", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("chat_available");
        }
    }

    @Test
    public void anOpenChatIsContinued() throws Exception {
        // This first activity only supplies a content resolver; the second activity built below
        // reads the chat row inserted through it (CHATID chat-7, STATUS 2), which is why its
        // button reads Continue the chat and targets chat-7.
        ArticlesActivity first = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        ContentValues chat = new ContentValues();
        chat.put("CHATID", "chat-7");
        chat.put("STATUS", 2);
        first.getContentResolver().insert(ChatContracts.ChatsTable.CONTENT_URI, chat);

        ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        View empty = activity.findViewById(IdRes.emptyLayout);
        StubRule.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Continue the chat", ((TextView) activity.findViewById(IdRes.chatButtonText)).getText().toString());
        activity.findViewById(IdRes.chatButton).performClick();
        assertEquals("chat-7", shadowOf(activity).getNextStartedActivity().getStringExtra("chid"));
    }
}
