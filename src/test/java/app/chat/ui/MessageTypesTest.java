package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.StubRule;
import app.articles.ChatUtils;
import app.models.Attachment;
import app.models.Chat;
import app.models.ChatMessage;
import app.models.ChatMessageBuilder;
import app.resources.ActionRequest;
import app.resources.AppContext;
import app.resources.IdRes;
import broadcast.LocalBroadcasts;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts.MessageStatus;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import pex.core.Encoder;

/**
 * Each message type in the chat window: stored in a bot chat the stub knows, shown by its row
 * holder through the window's adapter, and answered from the row.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTypesTest {
    static final String CHAT = "chat_types", CONV = "conv_types";

    @Rule
    public StubRule stub = new StubRule();
    long time = System.currentTimeMillis() - 60000;
    ChatActivity activity;

    /** A message of the chat; meta is JSON or null. */
    ChatMessage message(int type, String sender, String text, String meta) {
        time = Math.max(time + 1000, sender.equals(ChatUtils.getSender()) ? 0 : System.currentTimeMillis());
        return new ChatMessageBuilder(CONV, CHAT, type, sender, time, time, MessageStatus.SENT.getValue()).setMessage(text)
                .setMessageId("m" + time).setDisplayName(sender.startsWith("$") ? "Bot" : "Agent")
                .setMeta(meta != null ? (Hashtable) Encoder.parse(meta) : null).build();
    }

    /** Opens the window on a bot chat (status 2) of a conversation the stub knows, holding the messages. */
    ChatActivity open(ChatMessage... messages) throws Exception {
        HttpURLConnection open = (HttpURLConnection) new URL(stub.server.getBaseUrl() + "/visitor/v2/" + ChatUtils.getSender() + "/conversations/" + CONV + "/open").openConnection();
        open.setRequestMethod("POST");
        open.setDoOutput(true);
        open.getOutputStream().write("{}".getBytes());
        assertEquals(200, open.getResponseCode());
        ArticleProvider.INSTANCE.saveChat(RuntimeEnvironment.getApplication().getContentResolver(), new Chat(CONV, CHAT, CONV, time, 2));
        add(messages);
        activity = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", CHAT)).setup().get();
        return activity;
    }

    /** Stores more messages and tells the open window. */
    void add(ChatMessage... messages) {
        for (ChatMessage m : messages) {
            ArticleProvider.INSTANCE.insertMessage(RuntimeEnvironment.getApplication().getContentResolver(), m);
        }
        if (activity != null) {
            LocalBroadcasts.getInstance(activity).sendBroadcast(new Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", CHAT));
        }
    }

    View row(int count, int position) throws Exception {
        RecyclerView list = activity.findViewById(IdRes.messageList);
        StubRule.waitFor(() -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the stub to hold a message of the conversation with that text, and gives it. */
    Hashtable<String, Object> received(String text) throws Exception {
        Hashtable<String, Object>[] found = new Hashtable[1];
        StubRule.waitFor(() -> {
            for (Hashtable<String, Object> m : stub.server.getMessages(CONV)) {
                if (text.equals(m.get("text"))) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first view under root showing that text. */
    static View find(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the one showing the label. */
    static void click(View root, String label) {
        View view = find(root, label);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @Test
    public void textsShowStatusTimeAvatarAndTheirChipsAndSkipAreAnswered() throws Exception {
        String me = ChatUtils.getSender();
        open(message(1, me, "Hi", null), message(2, "agent_1", "Hello *there*", null),
                message(2, "$bot", "Who should help?", "{\"agent_list\":true,\"options\":[\"any\"]}"));
        View mine = row(3, 2);
        assertEquals("Hi", text(mine, IdRes.messageText));
        assertEquals("Sent", text(mine, IdRes.statusText));
        assertTrue(text(mine, IdRes.timeText).length() > 0);
        View agent = row(3, 1);
        assertEquals("Hello there", text(agent, IdRes.messageText));
        assertEquals(View.VISIBLE, agent.findViewById(IdRes.avatar).getVisibility());

        click(row(3, 0), "Support");
        received("Support");
        add(message(2, "$bot", "Solved?", "{\"options\":[\"Yes\",\"No\"],\"skippable\":true,\"skip_text\":\"Skip\"}"));
        View chips = row(5, 0);
        assertEquals("Skip", text(chips, IdRes.actionLabel));
        click(chips, "Yes");
        assertEquals("suggestions", ((Hashtable) received("Yes").get("meta")).get("type"));
        add(message(2, "$bot", "Anything else?", "{\"skippable\":true,\"skip_text\":\"Skip\"}"));
        row(7, 0).findViewById(IdRes.actionContainer).performClick();
        assertEquals("skip", ((Hashtable) received("-").get("meta")).get("type"));
    }

    /** Whether the dot grows in the next round of the animation. */
    static boolean pulses(View dot) {
        float largest = 0;
        for (int i = 0; i < 22; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            largest = Math.max(largest, dot.getScaleX());
        }
        return largest > 1.2f;
    }

    @Test
    public void infoLinesAndTheTypingIndicatorAreShown() throws Exception {
        ChatMessage hello = message(2, "agent_1", "Hello", null), reopened = message(5, "", "", null);
        reopened.setAttachment(new Attachment((Hashtable) Encoder.parse("{\"mode\":\"REOPEN\"}")));
        ShadowChoreographer.setPaused(true);
        open(hello, reopened, message(20, "agent_1", "", null));
        assertEquals("Chat reopened", text(row(3, 1), IdRes.info_text));
        View typing = row(3, 0);
        assertEquals("Typing", text(typing, IdRes.typingText));
        // the dots pulse in one round after another (frames run only as the clock is moved on)
        assertTrue(pulses(typing.findViewById(IdRes.typingDot3)) && pulses(typing.findViewById(IdRes.typingDot3)));
    }

    @Test
    public void choicesDropdownChipsAndTheFormDropdownSendTheVisitorsPick() throws Exception {
        open(message(9, "$bot", "Pick a colour", "{\"input\":{\"options\":[\"Red\",\"Blue\"]}}"));
        click(row(1, 0), "Red");
        assertEquals("select", ((Hashtable) received("Red").get("meta")).get("type"));

        add(message(13, "$bot", "What do you drink?", "{\"input\":{\"options\":[{\"id\":\"1\",\"text\":\"Tea\"},{\"id\":\"2\",\"text\":\"Coffee\"}]}}"));
        View multi = row(3, 0);
        click(multi, "Tea");
        click(multi, "Coffee");
        multi.findViewById(IdRes.submit_button).performClick();
        assertEquals("multiple-select", ((Hashtable) received("Tea, Coffee").get("meta")).get("type"));

        add(message(14, "$bot", "Which size?", "{\"data\":{\"options\":[{\"text\":\"Small\"},{\"text\":\"Large\"}]}}"));
        click(row(5, 0), "Large");
        assertEquals("drop-down", ((Hashtable) received("Large").get("meta")).get("type"));

        add(message(15, "$bot", "Which days?", "{\"input\":{\"label\":\"Pick days\",\"multi_select\":true,\"options\":[{\"label\":\"Mon\"},{\"label\":\"Tue\"},{\"label\":\"Wed\"}]}}"));
        View form = row(7, 0);
        assertEquals("Pick days", text(form, IdRes.summary_text));
        form.findViewById(IdRes.click_area).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView options = picker.findViewById(IdRes.options_list);
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, 480, options.getMeasuredHeight());
        click(options, "Mon");
        click(options, "Wed");
        picker.findViewById(IdRes.done_button).performClick();
        assertEquals("drop-down", ((Hashtable) received("Mon, Wed").get("meta")).get("type"));
    }

    @Test
    public void anArticleCardOpensTheArticle() throws Exception {
        open(message(16, "agent_1", "", "{\"type\":\"article\",\"title\":\"Create your account\",\"article_id\":\"a1\",\"category_id\":\"c1\",\"author\":{\"name\":\"Ann\",\"id\":\"u1\"}}"));
        View card = row(1, 0);
        assertEquals("Article", text(card, IdRes.articleTypeText));
        assertEquals("Create your account", text(card, IdRes.articleTitleText));
        assertEquals("Ann", text(card, IdRes.articleAuthorText));
        card.findViewById(IdRes.articleContainer).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("a1", opened.getStringExtra("article_id"));
        ArticlesActivity article = Robolectric.buildActivity(ArticlesActivity.class, opened).setup().get();
        TextView content = article.findViewById(IdRes.articleContent);
        StubRule.waitFor(() -> content.getText().length() > 0);
        assertEquals("Create your account", text(article.getWindow().getDecorView(), IdRes.articleTitle));
    }

    @Test
    public void actionRowsOpenLinksSendRepliesAndHandClientActionsToTheHostApp() throws Exception {
        SalesIQCustomActionListener[] answer = new SalesIQCustomActionListener[1];
        ActionRequest[] asked = new ActionRequest[1];
        AppContext.CustomActionRegistry.register("purchase", (request, listener) -> {
            asked[0] = request;
            answer[0] = listener;
        });
        open(message(17, "$bot", "Our plans", "{\"data\":{\"cards\":[{\"id\":\"c1\",\"title\":\"Basic\",\"subtitle\":\"Free\",\"actions\":["
                + "{\"type\":\"url\",\"label\":\"Details\",\"name\":\"details\",\"link\":\"https://example.com/basic\"},"
                + "{\"type\":\"client_action\",\"label\":\"Buy\",\"name\":\"buy\",\"clientaction_name\":\"purchase\"}]}]}}"));
        View cards = row(1, 0);
        assertEquals("Free", text(cards, IdRes.cardSubtitle));
        click(cards, "Details");
        assertEquals("https://example.com/basic", shadowOf(activity).getNextStartedActivity().getDataString());
        click(cards, "Buy");
        assertEquals("c1 buy purchase", asked[0].cardId + " " + asked[0].name + " " + asked[0].clientActionName);
        ViewGroup buttons = row(1, 0).findViewById(IdRes.actionButtonsList);
        assertEquals(View.VISIBLE, buttons.getChildAt(1).findViewById(IdRes.actionButtonProgress).getVisibility());
        answer[0].onSuccess("Bought");
        StubRule.waitFor(() -> true);
        TextView result = (TextView) find(row(1, 0), "Bought");
        assertEquals(Color.GREEN, result.getCurrentTextColor());

        add(message(12, "$bot", "Talk to a person", null));
        row(2, 0).findViewById(IdRes.simple_action_button).performClick();
        assertEquals("skip", ((Hashtable) received("-").get("meta")).get("type"));
    }
}
