/*
 * Robolectric tests that drive ChatActivity through its flows beyond plain sending, checking both
 * the window (menu items, action bar title and subtitle, dialogs, toasts, view visibility) and
 * what stub.server recorded for each conversation. Most tests start a chat with startChat, close
 * that window and reopen the stored chat with ChatWindowTest.open, so the window under test loads
 * from stored state. Feature switches such as departments, translation mode, consent and waiting
 * time are set as System properties before the window opens and cleared in finally blocks, so one
 * test's setting does not reach the next. Timed behaviour is driven by advancing the main looper
 * with idleFor, and window events are injected as local broadcasts.
 */
package app.chat.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.StubRule;
import app.articles.ChatUtils;
import app.models.Chat;
import app.models.ChatMessageBuilder;
import app.resources.AppContext;
import app.resources.IdRes;
import app.resources.StringRes;
import app.utils.UiUtils;
import broadcast.LocalBroadcasts;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts.MessageStatus;
import com.zoho.livechat.android.ui.activities.ChatActivity;

/**
 * The chat window's flows beyond sending: the menu and title, the transcript of an ended chat and
 * reopening it, picking an agent and skipping, typing and translation offers, and consent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowsTest {
    /**
     * The rule is also handed to the ChatWindowTest instances made in startChat, so both classes
     * read and write the same stub.server state.
     */
    @Rule
    public StubRule stub = new StubRule();

    /**
     * Borrows ChatWindowTest's chat-start flow by pointing a fresh instance's stub field at this
     * test's rule; without that line the conversation would be recorded on a rule the assertions
     * here never read. The returned string is used by callers as the local chat id.
     */
    String startChat(ChatActivity activity) throws Exception {
        ChatWindowTest window = new ChatWindowTest();
        window.stub = stub;
        return window.startChat(activity);
    }

    /**
     * Returns the most recently shown dialog, which can be one already dismissed; that is why the
     * consent test waits until dialog() differs from the declined dialog before clicking again.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the dialog's button and lets the dialog hand the click on. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // AlertDialog button clicks reach their listeners through a message posted to the main
        // looper, so idling here lets the listener run before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the activity has a support action bar; the title is read from it rather than from
     * the activity so action-bar-only changes are seen.
     */
    static CharSequence title(ChatActivity activity) {
        return activity.getSupportActionBar().getTitle();
    }

    @Test
    public void theMenuMailsTheTranscriptOfAnEndedChatWhichThenReopens() throws Exception {
        // The "temp_chid" extra opens a window for a chat that has not been started yet.
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        String chatId = startChat(first.get());
        String convId = stub.server.getConversationIds().get(0);
        first.get().invalidateOptionsMenu();
        // The condition is already true, so this call only serves as a settling step between
        // invalidating the menu and reading it.
        StubRule.waitFor(() -> true);
        Menu menu = shadowOf(first.get()).getOptionsMenu();
        // While the chat is open, item 2 is offered and item 1 is not; after the chat ends the
        // test expects the reverse.
        assertNotNull(menu.findItem(2));
        assertNull(menu.findItem(1));
        // The goodbye message and the end happen only on stub.server; the window is destroyed so
        // that a later window has to fetch them.
        stub.server.addAgentMessage(convId, "Goodbye");
        stub.server.endConversation(convId);
        first.pause().stop().destroy();

        // a new chat window brings the stored chats up to date
        ActivityController<ChatActivity> list = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        // Opening another window triggers the sync, and the test waits until the stored chat's
        // status becomes 4, the value it expects after the server ended the conversation.
        StubRule.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 4);
        list.pause().stop().destroy();

        ChatActivity activity = ChatWindowTest.open(chatId);
        StubRule.waitFor(() -> true);
        assertEquals("Agent", title(activity).toString());
        menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(2));
        // Menu item 1 asks for mail addresses in a dialog; an input that is not an address yields
        // the invalid_email toast and is not sent.
        shadowOf(activity).clickMenuItem(1);
        AlertDialog input = dialog();
        EditText field = findEditText(input.getWindow().getDecorView());
        field.setText("no-address");
        click(input, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(StringRes.invalid_email), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(1);
        input = dialog();
        // Two addresses separated by a comma, which the assertion below expects stub.server to
        // record as two entries in the order given.
        findEditText(input.getWindow().getDecorView()).setText("a@example.com,b@example.com");
        click(input, AlertDialog.BUTTON_POSITIVE);
        // Confirming the address dialog brings up a second dialog, and only its positive button
        // sends the mail; sending is asynchronous, hence the wait for the mailSent toast.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        StubRule.waitFor(() -> activity.getString(StringRes.mailSent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), stub.server.getTranscriptMails(convId));

        // Reopening resets the title to chat_title; the next message sent is what moves the server
        // conversation back to "open" and reaches SENT.
        activity.findViewById(IdRes.reopenButton).performClick();
        assertEquals(activity.getString(StringRes.chat_title), title(activity).toString());
        ChatWindowTest.send(activity, "Back again");
        StubRule.waitFor(() -> "open".equals(stub.server.getConversation(convId).get("status")));
        ChatWindowTest.waitForStatus(chatId, "Back again", MessageStatus.SENT);
        assertEquals("Back again", last(convId).get("text"));
    }

    @Test
    public void theActionBarOfAStoredChatShowsItsDetailsAndBackReturnsToTheChat() throws Exception {
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        String chatId = startChat(first.get());
        first.pause().stop().destroy();

        ChatActivity activity = ChatWindowTest.open(chatId);
        // Clicking the action bar view swaps ChatDetailsFragment into the fragment container; the
        // looper is idled so the fragment transaction has run before the checks.
        activity.findViewById(app.resources.R.id.action_bar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer) instanceof ChatDetailsFragment);
        assertNotNull(find(activity.findViewById(IdRes.fragmentContainer), "Hello there"));
        assertEquals(activity.getString(StringRes.chatDetailsTitle), title(activity).toString());
        // Back pops the details fragment, and idling again lets the pop finish so ChatFragment is
        // back in the container.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer) instanceof ChatFragment);
    }

    /**
     * Returns the newest message stub.server holds for the conversation; with no messages the
     * get(-1) call throws, so callers use it only after at least one message exists.
     */
    Hashtable<String, Object> last(String convId) {
        ArrayList<Hashtable<String, Object>> messages = stub.server.getMessages(convId);
        return messages.get(messages.size() - 1);
    }

    /** Clicks the clickable view holding the text, in the message list. */
    static void clickText(ChatActivity activity, String text) throws Exception {
        // A RecyclerView creates its item views only during a layout pass, so each check measures
        // it at 480 px wide and up to 4000 px tall and lays it out before searching; without this,
        // messages that arrived after the last layout would not be found.
        RecyclerView list = activity.findViewById(IdRes.messageList);
        StubRule.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 480, list.getMeasuredHeight());
            return find(list, text) != null;
        });
        View view = find(list, text);
        // The matched text view is often not clickable itself, so the loop climbs to the nearest
        // ancestor with a click listener; it relies on such an ancestor existing.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first search returning the first match in child order; a view that is not VISIBLE is
     * skipped together with its whole subtree. A TextView matches on exact text or on text ending
     * in a space plus the target, so "Read more" also matches a longer sentence that ends with "
     * Read more".
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || ((TextView) view).getText().toString().endsWith(" " + text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aDepartmentIsPickedFromTheListAndCancellingThePickPutsTheTextBack() throws Exception {
        // Two online departments make the first send open a department picker instead of starting
        // the chat.
        System.setProperty("departments", "[{\"id\":\"1\",\"name\":\"Support\",\"online\":true},{\"id\":\"2\",\"name\":\"Sales\",\"online\":true}]");
        try {
            ChatActivity activity = ChatWindowTest.open("temp_chid");
            ChatWindowTest.send(activity, "Hello there");
            StubRule.waitFor(() -> true);
            // Cancelling the picker puts the typed text back into the input and stores no chat
            // under "temp_chid".
            dialog().cancel();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("Hello there", ((EditText) activity.findViewById(IdRes.messageInput)).getText().toString());
            assertNull(ChatUtils.getChat("temp_chid"));

            ChatWindowTest.send(activity, "Hello there");
            StubRule.waitFor(() -> true);
            // The department row is found by its text, and the click goes through its ListView
            // parent with the row's position so the list's item click listener fires.
            View row = find(dialog().getWindow().getDecorView(), "Sales");
            ListView list = (ListView) row.getParent();
            list.performItemClick(row, list.getPositionForView(row), 0);
            StubRule.waitFor(() -> stub.server.getConversationIds().size() == 1);
            Hashtable<String, Object> conversation = stub.server.getConversation(stub.server.getConversationIds().get(0));
            // The server records the picked department by its name "Sales" together with the text
            // that was sent as the question.
            assertEquals("Sales", conversation.get("department"));
            assertEquals("Hello there", conversation.get("question"));
        } finally {
            System.clearProperty("departments");
        }
    }

    @Test
    public void anAgentIsPickedFromTheBotsListAndTheNextListIsSkipped() throws Exception {
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        String chatId = startChat(first.get());
        // Set only after startChat, so the first chat starts without the department picker and the
        // departments matter only when the bot's list is answered.
        System.setProperty("departments", "[{\"id\":\"1\",\"name\":\"Support\",\"online\":true},{\"id\":\"2\",\"name\":\"Sales\",\"online\":true}]");
        try {
            String convId = stub.server.getConversationIds().get(0);
            // A bot message flagged agent_list with two options is drawn as a choice list in the
            // reopened window.
            Hashtable<String, Object> agents = new Hashtable<>();
            agents.put("agent_list", true);
            agents.put("options", new ArrayList<>(Arrays.asList("Support", "Sales")));
            stub.server.addBotMessage(convId, "Whom do you want to talk to?", agents);
            first.pause().stop().destroy();

            ActivityController<ChatActivity> second = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", chatId)).setup();
            clickText(second.get(), "Sales");
            StubRule.waitFor(() -> "Sales".equals(last(convId).get("text")));
            // Picking "Sales" sends that text and sets the conversation's department to "2", the
            // id that the departments property gives Sales.
            assertEquals("2", stub.server.getConversation(convId).get("department"));
            // A second agent list, this time skippable, whose skip control shows the text "Any
            // agent".
            Hashtable<String, Object> skippable = new Hashtable<>();
            skippable.put("agent_list", true);
            skippable.put("skippable", true);
            skippable.put("skip_text", "Any agent");
            stub.server.addBotMessage(convId, "Anyone else?", skippable);
            second.pause().stop().destroy();

            ChatActivity activity = ChatWindowTest.open(chatId);
            clickText(activity, "Any agent");
            // Skipping sends the text "-" with meta type "skip" instead of a department name.
            StubRule.waitFor(() -> "-".equals(last(convId).get("text")));
            assertEquals("skip", ((Hashtable<?, ?>) last(convId).get("meta")).get("type"));
        } finally {
            System.clearProperty("departments");
        }
    }

    /**
     * Sends a "receivelivechat" local broadcast whose "message" names the event and whose "chid"
     * addresses the chat; event fields ride on the given Intent, which setAction and putExtra
     * change in place. The looper is idled so that any delivery posted to it has run before the
     * caller asserts.
     */
    static void broadcast(String message, String chid, Intent extras) {
        LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(extras.setAction("receivelivechat").putExtra("message", message).putExtra("chid", chid));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsShowTypingOfferATranslationAndCloseTheWindow() throws Exception {
        // With translation_mode "2", a refreshchat broadcast flagged istranslated brings up a
        // dialog offering translation.
        System.setProperty("translation_mode", "2");
        try {
            ChatActivity activity = ChatWindowTest.open("temp_chid");
            String chatId = startChat(activity);
            String remoteId = ChatUtils.getChat(chatId).getRemoteChatId();
            // Typing events are addressed by the remote chat id, while the later events use the
            // local chat id; typing true sets the subtitle to typingIndicator and typing false
            // clears it.
            broadcast("ontyping", remoteId, new Intent().putExtra("typing", true));
            assertEquals(activity.getString(StringRes.typingIndicator), activity.getSupportActionBar().getSubtitle().toString());
            broadcast("ontyping", remoteId, new Intent().putExtra("typing", false));
            assertNull(activity.getSupportActionBar().getSubtitle());

            broadcast("refreshchat", chatId, new Intent().putExtra("istranslated", true).putExtra("lang", "fr"));
            // Accepting the offer makes stub.server record one translation carrying the
            // broadcast's language "fr" and accepted true.
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
            StubRule.waitFor(() -> stub.server.getTranslations().size() == 1);
            assertEquals("fr", stub.server.getTranslations().get(0).get("language"));
            assertEquals(true, stub.server.getTranslations().get(0).get("accepted"));

            // A closeui broadcast for this chat finishes the activity.
            broadcast("closeui", chatId, new Intent());
            assertTrue(activity.isFinishing());
        } finally {
            System.clearProperty("translation_mode");
        }
    }

    @Test
    public void consentIsAskedBeforeTheFirstChatAndRemembered() throws Exception {
        // Requiring consent puts a consent dialog in front of the first send; privacy_url is the
        // address its "Read more" link opens.
        System.setProperty("consent_required", "true");
        System.setProperty("privacy_url", "https://example.com/privacy");
        try {
            ChatActivity activity = ChatWindowTest.open("temp_chid");
            ChatWindowTest.send(activity, "Hello there");
            StubRule.waitFor(() -> true);
            AlertDialog consent = dialog();
            // The "Read more" text carries a ClickableSpan; invoking the first span starts an
            // activity whose data string is the privacy address, read from the application's
            // started activities.
            TextView text = (TextView) find(consent.getWindow().getDecorView(), "Read more");
            android.text.Spanned spanned = (android.text.Spanned) text.getText();
            spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)[0].onClick(text);
            assertEquals("https://example.com/privacy", shadowOf(AppContext.getInstance().getApplication()).getNextStartedActivity().getDataString());
            // declining puts the text back; sent again, it asks again
            click(consent, AlertDialog.BUTTON_NEGATIVE);
            assertEquals("Hello there", ((EditText) activity.findViewById(IdRes.messageInput)).getText().toString());
            assertTrue(stub.server.getConversationIds().isEmpty());
            ChatWindowTest.send(activity, "Hello there");
            // The new consent dialog is recognised as a dialog different from the declined one,
            // because dialog() may still return that one.
            StubRule.waitFor(() -> dialog() != consent);
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
            StubRule.waitFor(() -> stub.server.getConversationIds().size() == 1);
            assertEquals("Hello there", stub.server.getConversation(stub.server.getConversationIds().get(0)).get("question"));
            // Accepting stores chat_gdpr_consent as true in the preferences, after which
            // ChatUtils.isConsentRequired reports false, so later chats are not asked again.
            assertTrue(UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false));
            assertTrue(!ChatUtils.isConsentRequired());
        } finally {
            System.clearProperty("consent_required");
            System.clearProperty("privacy_url");
        }
    }

    /** An agent's proactive chat, stored as the service's push leaves it (status 7). */
    static void storeProactiveChat() {
        // The chat row is built from a Chat with status 7 and extended with FORMDATA, QUESTION and
        // LASTMSGTIME, then inserted straight through the content resolver rather than through the
        // window.
        android.content.ContentValues values = new app.models.Chat("conv_p", "proactive_chid", null, 1000L, 7).toContentValues();
        values.put("FORMDATA", "{}");
        values.put("QUESTION", "Need help?");
        values.put("LASTMSGTIME", 1000L);
        android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(com.zoho.livechat.android.provider.ChatContracts.ChatsTable.CONTENT_URI, values);
        // The agent's opening message is saved as DELIVERED with the same text as the stored
        // question.
        com.zoho.livechat.android.provider.ArticleProvider.INSTANCE.saveMessage(resolver, new app.models.ChatMessageBuilder("conv_p", "proactive_chid", 2, "agent_1", 1000L, 1000L,
                MessageStatus.DELIVERED.getValue()).setMessage("Need help?").setMessageId("p1").build());
    }

    @Test
    public void aProactiveChatIsJoinedAndItsQuestionReachesTheService() throws Exception {
        storeProactiveChat();
        // The join_proactive_chat extra makes the window join the stored chat on open instead of
        // waiting for a send.
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "proactive_chid").putExtra("join_proactive_chat", true)).setup().get();
        // Joining sends the stored question to the server, then the stored chat takes status 1 and
        // the remote chat id "conv_p", and the window stays open.
        StubRule.waitFor(() -> stub.server.getConversation("conv_p") != null);
        assertEquals("Need help?", stub.server.getConversation("conv_p").get("question"));
        StubRule.waitFor(() -> ChatUtils.getChatByConversationId("conv_p").getStatus() == 1);
        assertEquals("conv_p", ChatUtils.getChatByConversationId("conv_p").getRemoteChatId());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aProactiveChatDeclinedAtConsentIsStoredWithoutItsQuestion() throws Exception {
        System.setProperty("consent_required", "true");
        try {
            storeProactiveChat();
            Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "proactive_chid").putExtra("join_proactive_chat", true)).setup();
            // The consent dialog appears on open because joining needs consent here.
            AlertDialog consent = dialog();
            // the window reloads its chat while the dialog is up
            broadcast("refreshchat", "proactive_chid", new Intent());
            click(consent, AlertDialog.BUTTON_NEGATIVE);
            // Declining leaves the stored chat with an empty question and its status still 7, even
            // after the reload the broadcast triggered.
            assertEquals("", ChatUtils.getChat("proactive_chid").getQuestion());
            assertEquals(7, ChatUtils.getChat("proactive_chid").getStatus());
        } finally {
            System.clearProperty("consent_required");
        }
    }

    @Test
    public void aTriggeredChatTheHostStoredSendsItsQuestionWhenItsWindowOpens() throws Exception {
        android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        long time = System.currentTimeMillis();
        // A chat with status 1 and no remote id, holding a question and an agent name, together
        // with the question as a NOTSENT message from ChatUtils.getSender() whose id is the time
        // as a string.
        Chat trigger = new Chat("conversation-t", "trigger_temp_chid", null, time, 1);
        trigger.setQuestion("Need help?");
        trigger.setAgentName("Support");
        ArticleProvider.INSTANCE.saveChat(resolver, trigger);
        ArticleProvider.INSTANCE.saveMessage(resolver, new ChatMessageBuilder("conversation-t", "trigger_temp_chid", 1, ChatUtils.getSender(), time, time,
                MessageStatus.NOTSENT.getValue()).setMessage("Need help?").setMessageId(String.valueOf(time)).build());

        ChatWindowTest.open("trigger_temp_chid");
        // Opening the window sends the chat; the wait ends once the stored chat has a remote id,
        // and the server then holds the question and the agent name as the department.
        StubRule.waitFor(() -> ChatUtils.getChatByConversationId("conversation-t").getRemoteChatId() != null);
        assertEquals("Need help?", stub.server.getConversation("conversation-t").get("question"));
        assertEquals("Support", stub.server.getConversation("conversation-t").get("department"));
    }

    @Test
    public void aQueuedChatCountsDownItsWaitAndItsEnd() throws Exception {
        // position 30, 60 s per chat ahead, a wait timer of 2 x 10 s, an end countdown of 30 s
        stub.server.queueNewConversations(30, 60, 2, 10, 30);
        String chatId = startChat(ChatWindowTest.open("temp_chid"));
        // Status 2 is what the stored chat takes while the conversation is queued, with the queue
        // position 30 given to queueNewConversations.
        StubRule.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 2);
        assertEquals(30, ChatUtils.getChat(chatId).getQueuePosition());

        ChatActivity activity = ChatWindowTest.open(chatId);
        android.os.Looper main = android.os.Looper.getMainLooper();
        // After 2 s the end countdown is visible; the pattern accepts any whole count from 0 to 29
        // seconds.
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.countdownLayout).getVisibility());
        assertTrue(((TextView) activity.findViewById(IdRes.countdownText)).getText().toString().matches("The chat ends in [12]?[0-9] seconds"));
        // At 22 s in total the status line shows queueStatus, and at 32 s, past the 30 s end
        // countdown, the countdown is hidden.
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(20));
        assertEquals(activity.getString(StringRes.queueStatus), ((TextView) activity.findViewById(IdRes.statusText)).getText().toString());
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(View.GONE, activity.findViewById(IdRes.countdownLayout).getVisibility());

        // what the visitor types while waiting goes to the agent as a draft, then every 3 s
        String convId = stub.server.getConversationIds().get(0);
        EditText input = activity.findViewById(IdRes.messageInput);
        // The first text goes out as a draft right after the looper is idled, and the changed text
        // goes out after another 3 s.
        input.setText("Hel");
        shadowOf(main).idle();
        StubRule.waitFor(() -> "Hel".equals(stub.server.getDraft(convId)));
        input.setText("Hello");
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(3));
        StubRule.waitFor(() -> "Hello".equals(stub.server.getDraft(convId)));

        // nobody took the chat: once the waiting time is out, the window asks the service again
        System.setProperty("waiting_time", "40000");
        try {
            // StartWaitingTimer starts the wait; the server conversation is ended before the 41 s
            // idle, so when the window asks again the sync finds it ended and the stored status
            // becomes 4.
            broadcast("refreshchat", chatId, new Intent().putExtra("StartWaitingTimer", true));
            stub.server.endConversation(stub.server.getConversationIds().get(0));
            shadowOf(main).idleFor(java.time.Duration.ofSeconds(41));
            StubRule.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 4);
        } finally {
            System.clearProperty("waiting_time");
        }
    }

    @Test
    public void aWaitingChatShowsItsTicksAndCountsThemDown() throws Exception {
        // no wait timer and no end countdown; the answer is awaited for 5 ticks of 2 s
        stub.server.queueNewConversations(30, 60, 0, 0, 0);
        stub.server.countWaitTicks(5, 2000);
        String chatId = startChat(ChatWindowTest.open("temp_chid"));
        StubRule.waitFor(() -> ChatUtils.getChat(chatId).isWaiting());

        ChatActivity activity = ChatWindowTest.open(chatId);
        android.os.Looper main = android.os.Looper.getMainLooper();
        TextView status = activity.findViewById(IdRes.statusText);
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.countdownContainer).getVisibility());
        // Before any time passes, the counter shows the 5 ticks with two digits.
        assertEquals("05", ((TextView) activity.findViewById(IdRes.countdownText)).getText().toString());
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(1));
        // After 1 s about 9 s remain and after 6 s about 4 s remain; the patterns allow 6 to 9 and
        // 1 to 4 seconds, and the actual text is passed as the failure message.
        assertTrue(status.getText().toString(), status.getText().toString().matches("Expected wait: 0[6-9] seconds"));
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(status.getText().toString(), status.getText().toString().matches("Expected wait: 0[1-4] seconds"));
        // once the ticks have run out, the visitor is told they are in the queue
        for (int i = 0; i < 12 && !activity.getString(StringRes.queueStatus).equals(status.getText().toString()); i++) {
            shadowOf(main).idleFor(java.time.Duration.ofMillis(500));
        }
        assertEquals(activity.getString(StringRes.queueStatus), status.getText().toString());
    }

    @Test
    public void aQueuedChatIsHandedToTheDepartmentFromTheBotsTransferCardOnce() throws Exception {
        stub.server.queueNewConversations(3, 60, 2, 10, 30);
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        String chatId = startChat(first.get());
        String convId = stub.server.getConversationIds().get(0);
        // A bot message whose meta carries a header with title and subtitle is shown as the
        // transfer card.
        Hashtable<String, Object> header = new Hashtable<>();
        header.put("title", "Talk to a person");
        header.put("subtitle", "Support can take over");
        Hashtable<String, Object> meta = new Hashtable<>();
        meta.put("header", header);
        stub.server.addBotMessage(convId, "Still waiting?", meta);
        first.pause().stop().destroy();
        // a new chat window brings the stored chats up to date
        ActivityController<ChatActivity> list = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        // Opening another window triggers a sync; the wait ends once ChatUtils.shouldFetchMessages
        // reports the chat.
        StubRule.waitFor(() -> ChatUtils.shouldFetchMessages(chatId));
        list.pause().stop().destroy();

        ChatActivity activity = ChatWindowTest.open(chatId);
        StubRule.waitFor(() -> activity.findViewById(IdRes.transferCard).getVisibility() == View.VISIBLE);
        assertEquals("Talk to a person", ((TextView) activity.findViewById(IdRes.transferTitle)).getText().toString());
        // The first click asks the server to transfer to "Support"; the card shows again, and a
        // second click only yields the chatTransferInProgress toast, so the transfer is requested
        // once.
        activity.findViewById(IdRes.transferButton).performClick();
        StubRule.waitFor(() -> "Support".equals(stub.server.getConversation(convId).get("transfer_department")));
        StubRule.waitFor(() -> activity.findViewById(IdRes.transferCard).getVisibility() == View.VISIBLE);
        activity.findViewById(IdRes.transferButton).performClick();
        StubRule.waitFor(() -> activity.getString(StringRes.chatTransferInProgress).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void broadcastsSetTheTitleTheViewsAndTheEndCountdown() throws Exception {
        stub.server.queueNewConversations(30, 60, 2, 10, 30);
        String chatId = startChat(ChatWindowTest.open("temp_chid"));
        StubRule.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 2);
        ChatActivity activity = ChatWindowTest.open(chatId);
        android.os.Looper main = android.os.Looper.getMainLooper();
        // 31 s of idle time passes the 30 s end countdown before the broadcasts are tested.
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(31));
        String shown = title(activity).toString();
        // The title is changed by hand so the setTitle broadcast has something to restore; it must
        // set it back to what the window showed.
        activity.getSupportActionBar().setTitle("Other");
        broadcast("setTitle", chatId, new Intent());
        assertEquals(shown, title(activity).toString());

        activity.findViewById(IdRes.inputLayout).setVisibility(View.GONE);
        // The networkstatus broadcast makes the hidden input layout visible again.
        broadcast("networkstatus", chatId, new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.inputLayout).getVisibility());

        // an end countdown of 20 s from now, then its end
        broadcast("chattimerstart", chatId, new Intent().putExtra("endtimerstart", String.valueOf(System.currentTimeMillis())).putExtra("endtimertime", "20"));
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.countdownLayout).getVisibility());
        assertTrue(((TextView) activity.findViewById(IdRes.countdownText)).getText().toString().matches("The chat ends in 1[789] seconds"));
        broadcast("endchattimer", chatId, new Intent());
        shadowOf(main).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(IdRes.countdownLayout).getVisibility());

        activity.findViewById(IdRes.networkBanner).setVisibility(View.VISIBLE);
        activity.findViewById(IdRes.inputLayout).setVisibility(View.GONE);
        // refreshchatlist carries no chat id yet still hides the network banner and shows the
        // input layout.
        broadcast("refreshchatlist", null, new Intent());
        assertEquals(View.GONE, activity.findViewById(IdRes.networkBanner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.inputLayout).getVisibility());
    }

    /**
     * Depth-first search for the first EditText in child order; unlike find it does not skip views
     * that are not visible.
     */
    static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
