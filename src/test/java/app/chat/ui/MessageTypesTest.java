/*
 * Exercises the chat window's message rows against the stub server run by StubRule. open registers
 * the conversation with the stub, stores the chat and its messages in the provider and only then
 * builds ChatActivity, so the first load finds them; add stores more and broadcasts a refresh to
 * the open window. row waits for the adapter's count before laying the list out, received polls
 * the stub for the visitor's replies, and file has the stub create an agent file whose attachment
 * meta the local message copies. Several tests bind an existing holder to another position by hand
 * to check that recycled rows show only their new message.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.StubRule;
import app.articles.AudioPlayer;
import app.articles.ChatUtils;
import app.articles.FileStorage;
import app.models.Attachment;
import app.models.Chat;
import app.models.ChatMessage;
import app.models.ChatMessageBuilder;
import app.resources.ActionRequest;
import app.resources.AppContext;
import app.resources.IdRes;
import app.utils.UiUtils;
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
    /**
     * The chat id goes to the provider and the window's intent; the conversation id goes to the
     * stub's URLs and message lists.
     */
    static final String CHAT = "chat_types", CONV = "conv_types";

    @Rule
    public StubRule stub = new StubRule();
    /**
     * Starts a minute back so message can hand out rising times; every call to message advances
     * it.
     */
    long time = System.currentTimeMillis() - 60000;
    ChatActivity activity;

    /** A message of the chat; meta is JSON or null. */
    ChatMessage message(int type, String sender, String text, String meta) {
        // Each message is at least one second after the last, and messages from anyone but the
        // visitor also jump forward to the present. From now minus 60000, a visitor message gets
        // now minus 59000, an agent message after it gets about now, and the next gets now plus
        // 1000. The rising times also keep the m-prefixed message ids distinct.
        time = Math.max(time + 1000, sender.equals(ChatUtils.getSender()) ? 0 : System.currentTimeMillis());
        // Both time arguments get the same value and every message starts as SENT; senders
        // starting with $ get the display name Bot, all others Agent.
        return new ChatMessageBuilder(CONV, CHAT, type, sender, time, time, MessageStatus.SENT.getValue()).setMessage(text)
                .setMessageId("m" + time).setDisplayName(sender.startsWith("$") ? "Bot" : "Agent")
                .setMeta(meta != null ? (Hashtable) Encoder.parse(meta) : null).build();
    }

    /** Opens the window on a bot chat (status 2) of a conversation the stub knows, holding the messages. */
    ChatActivity open(ChatMessage... messages) throws Exception {
        // Registers the conversation with the stub through its open endpoint before anything is
        // stored, and fails the test unless the stub answers 200.
        HttpURLConnection open = (HttpURLConnection) new URL(stub.server.getBaseUrl() + "/visitor/v2/" + ChatUtils.getSender() + "/conversations/" + CONV + "/open").openConnection();
        open.setRequestMethod("POST");
        open.setDoOutput(true);
        open.getOutputStream().write("{}".getBytes());
        assertEquals(200, open.getResponseCode());
        ArticleProvider.INSTANCE.saveChat(RuntimeEnvironment.getApplication().getContentResolver(), new Chat(CONV, CHAT, CONV, time, 2));
        // On this first open activity is still null, so add only stores the messages and sends no
        // refresh; the window reads them when it starts.
        add(messages);
        // The window picks the chat from the chid extra, which must match the CHAT id used when
        // storing.
        activity = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", CHAT)).setup().get();
        return activity;
    }

    /** Stores more messages and tells the open window. */
    void add(ChatMessage... messages) {
        for (ChatMessage m : messages) {
            ArticleProvider.INSTANCE.insertMessage(RuntimeEnvironment.getApplication().getContentResolver(), m);
        }
        if (activity != null) {
            // The refresh names the chat, so the window reloads its messages and the adapter's
            // count grows.
            LocalBroadcasts.getInstance(activity).sendBroadcast(new Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", CHAT));
        }
    }

    /**
     * Waits until the adapter holds exactly count rows, then lays out and returns the row at
     * position; here position 0 is the newest message, as the first test's row(3, 2) holding the
     * first message shows.
     */
    View row(int count, int position) throws Exception {
        RecyclerView list = activity.findViewById(IdRes.messageList);
        StubRule.waitFor(() -> list.getAdapter().getItemCount() == count);
        return at(position);
    }

    /** The row at that position as laid out now. */
    View at(int position) {
        RecyclerView list = activity.findViewById(IdRes.messageList);
        // A 480-pixel width and up to 8000 pixels of height lay out enough rows for
        // findViewHolderForAdapterPosition to find the holder; a position not laid out gives null
        // and the next call fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the stub to hold a message of the conversation with that text, and gives it. */
    Hashtable<String, Object> received(String text) throws Exception {
        // A one-slot array lets the lambda store what it finds, since captured locals must be
        // effectively final.
        Hashtable<String, Object>[] found = new Hashtable[1];
        StubRule.waitFor(() -> {
            // Scans every stored message on each pass without stopping early, so the last one with
            // the text wins.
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
        // Searches depth first in child order and matches only the whole text.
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
        // Climbs from the label's view to the first ancestor with a click listener, so a label
        // inside a clickable layout can still be tapped.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @Test
    public void textsShowStatusTimeAvatarAndTheirChipsAndSkipAreAnswered() throws Exception {
        // The visitor's own sender id; messages from it are shown as the visitor's.
        String me = ChatUtils.getSender();
        open(message(1, me, "Hi", null), message(2, "agent_1", "Hello *there*", null),
                message(2, "$bot", "Who should help?", "{\"agent_list\":true,\"options\":[\"any\"]}"));
        // The first message stored, so the last of three positions.
        View mine = row(3, 2);
        assertEquals("Hi", text(mine, IdRes.messageText));
        assertEquals("Sent", text(mine, IdRes.statusText));
        assertTrue(text(mine, IdRes.timeText).length() > 0);
        View agent = row(3, 1);
        // The asterisks of the agent's text are not shown.
        assertEquals("Hello there", text(agent, IdRes.messageText));
        assertEquals(View.VISIBLE, agent.findViewById(IdRes.avatar).getVisibility());

        // Support is not in the message's meta; the row offers it for the agent_list message, and
        // picking it sends a reply to the stub.
        click(row(3, 0), "Support");
        received("Support");
        // Five rows: the first three, the visitor's Support reply, and this one at position 0.
        add(message(2, "$bot", "Solved?", "{\"options\":[\"Yes\",\"No\"],\"skippable\":true,\"skip_text\":\"Skip\"}"));
        View chips = row(5, 0);
        assertEquals("Skip", text(chips, IdRes.actionLabel));
        click(chips, "Yes");
        // A chip tap sends its label with meta type suggestions.
        assertEquals("suggestions", ((Hashtable) received("Yes").get("meta")).get("type"));
        // Seven rows after the Yes reply and this message, which has no options, only the skip
        // action.
        add(message(2, "$bot", "Anything else?", "{\"skippable\":true,\"skip_text\":\"Skip\"}"));
        row(7, 0).findViewById(IdRes.actionContainer).performClick();
        // Skipping sends a dash as the text with meta type skip.
        assertEquals("skip", ((Hashtable) received("-").get("meta")).get("type"));
    }

    /** Whether the dot grows in the next round of the animation. */
    static boolean pulses(View dot) {
        // 22 steps of 50 ms move the clock 1.1 seconds, and the largest horizontal scale seen must
        // pass 1.2.
        float largest = 0;
        for (int i = 0; i < 22; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            largest = Math.max(largest, dot.getScaleX());
        }
        return largest > 1.2f;
    }

    @Test
    public void infoLinesAndTheTypingIndicatorAreShown() throws Exception {
        // Type 5 with a REOPEN attachment mode is an info line, and type 20 without text is the
        // typing row.
        ChatMessage hello = message(2, "agent_1", "Hello", null), reopened = message(5, "", "", null);
        reopened.setAttachment(new Attachment((Hashtable) Encoder.parse("{\"mode\":\"REOPEN\"}")));
        // Paused before the window opens, so the typing animation is set up while frames wait for
        // the test to move the clock.
        ShadowChoreographer.setPaused(true);
        open(hello, reopened, message(20, "agent_1", "", null));
        // Of three rows the reopen line sits in the middle, and the typing row, stored last, is at
        // position 0.
        assertEquals("Chat reopened", text(row(3, 1), IdRes.info_text));
        View typing = row(3, 0);
        assertEquals("Typing", text(typing, IdRes.typingText));
        // the dots pulse in one round after another (frames run only as the clock is moved on)
        assertTrue(pulses(typing.findViewById(IdRes.typingDot3)) && pulses(typing.findViewById(IdRes.typingDot3)));
    }

    @Test
    public void choicesDropdownChipsAndTheFormDropdownSendTheVisitorsPick() throws Exception {
        // Type 9 offers single choices from input.options given as plain strings.
        open(message(9, "$bot", "Pick a colour", "{\"input\":{\"options\":[\"Red\",\"Blue\"]}}"));
        click(row(1, 0), "Red");
        // A single choice is sent with meta type select.
        assertEquals("select", ((Hashtable) received("Red").get("meta")).get("type"));

        // Type 13 takes options with ids and texts, and several can be ticked before submit.
        add(message(13, "$bot", "What do you drink?", "{\"input\":{\"options\":[{\"id\":\"1\",\"text\":\"Tea\"},{\"id\":\"2\",\"text\":\"Coffee\"}]}}"));
        View multi = row(3, 0);
        click(multi, "Tea");
        click(multi, "Coffee");
        multi.findViewById(IdRes.submit_button).performClick();
        // Picks are joined with a comma and a space in the order tapped.
        assertEquals("multiple-select", ((Hashtable) received("Tea, Coffee").get("meta")).get("type"));

        // Type 14 takes its options from data.options and sends a pick at once.
        add(message(14, "$bot", "Which size?", "{\"data\":{\"options\":[{\"text\":\"Small\"},{\"text\":\"Large\"}]}}"));
        click(row(5, 0), "Large");
        assertEquals("drop-down", ((Hashtable) received("Large").get("meta")).get("type"));

        // Type 15 shows its label as a summary and opens a picker dialog; multi_select lets it
        // take several.
        add(message(15, "$bot", "Which days?", "{\"input\":{\"label\":\"Pick days\",\"multi_select\":true,\"options\":[{\"label\":\"Mon\"},{\"label\":\"Tue\"},{\"label\":\"Wed\"}]}}"));
        View form = row(7, 0);
        assertEquals("Pick days", text(form, IdRes.summary_text));
        form.findViewById(IdRes.click_area).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView options = picker.findViewById(IdRes.options_list);
        // The picker's list has no child views until it is laid out, so click would find no label.
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, 480, options.getMeasuredHeight());
        click(options, "Mon");
        click(options, "Wed");
        picker.findViewById(IdRes.done_button).performClick();
        // The form picker sends its picks as one text with the same drop-down type as the chips.
        assertEquals("drop-down", ((Hashtable) received("Mon, Wed").get("meta")).get("type"));
    }

    @Test
    public void anArticleCardOpensTheArticle() throws Exception {
        // Type 16 with meta type article shows a card with the article's type, title and author.
        open(message(16, "agent_1", "", "{\"type\":\"article\",\"title\":\"Create your account\",\"article_id\":\"a1\",\"category_id\":\"c1\",\"author\":{\"name\":\"Ann\",\"id\":\"u1\"}}"));
        View card = row(1, 0);
        assertEquals("Article", text(card, IdRes.articleTypeText));
        assertEquals("Create your account", text(card, IdRes.articleTitleText));
        assertEquals("Ann", text(card, IdRes.articleAuthorText));
        card.findViewById(IdRes.articleContainer).performClick();
        // Tapping the card starts another activity whose intent carries the article id; that
        // intent then builds the articles screen.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("a1", opened.getStringExtra("article_id"));
        ArticlesActivity article = Robolectric.buildActivity(ArticlesActivity.class, opened).setup().get();
        TextView content = article.findViewById(IdRes.articleContent);
        // The article body arrives from the stub, so the test waits for the content view to fill.
        StubRule.waitFor(() -> content.getText().length() > 0);
        assertEquals("Create your account", text(article.getWindow().getDecorView(), IdRes.articleTitle));
    }

    @Test
    public void actionRowsOpenLinksSendRepliesAndHandClientActionsToTheHostApp() throws Exception {
        // One-slot arrays let the handler lambda hand out the request and the listener it is
        // given.
        SalesIQCustomActionListener[] answer = new SalesIQCustomActionListener[1];
        ActionRequest[] asked = new ActionRequest[1];
        // A client action named purchase reaches this handler, and nothing answers it until the
        // test calls the listener.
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
        // A url action starts an activity with the link as its data.
        assertEquals("https://example.com/basic", shadowOf(activity).getNextStartedActivity().getDataString());
        click(cards, "Buy");
        // The request carries the card's id, the action's name and its client action name.
        assertEquals("c1 buy purchase", asked[0].cardId + " " + asked[0].name + " " + asked[0].clientActionName);
        ViewGroup buttons = row(1, 0).findViewById(IdRes.actionButtonsList);
        // The second button, Buy, shows progress while its listener has not answered.
        assertEquals(View.VISIBLE, buttons.getChildAt(1).findViewById(IdRes.actionButtonProgress).getVisibility());
        answer[0].onSuccess("Bought");
        // An always-true condition just runs the main looper once so the answer is shown.
        StubRule.waitFor(() -> true);
        TextView result = (TextView) find(row(1, 0), "Bought");
        assertEquals(Color.GREEN, result.getCurrentTextColor());

        add(message(12, "$bot", "Talk to a person", null));
        // Type 12 without meta shows a single button that skips like the skip chip.
        row(2, 0).findViewById(IdRes.simple_action_button).performClick();
        assertEquals("skip", ((Hashtable) received("-").get("meta")).get("type"));
    }

    /** A message of the chat holding the file the stub was given, from the agent. */
    ChatMessage file(int type, String name, String contentType, byte[] bytes) {
        // The stub stores an agent message holding the file; the attachment meta of the stub's
        // last message becomes the local message's attachment, so both point at the same upload,
        // and the file name is the message text.
        stub.server.addAgentFile(CONV, name, contentType, bytes);
        ArrayList<Hashtable<String, Object>> kept = stub.server.getMessages(CONV);
        ChatMessage file = message(type, "agent_1", name, null);
        file.setAttachment(new Attachment((Hashtable) ((Hashtable) kept.get(kept.size() - 1).get("meta")).get("attachment")));
        return file;
    }

    @Test
    public void aFileIsDownloadedAndOpenedAndAVoiceNoteIsDownloadedAndPlayed() throws Exception {
        open();
        // Type 4 is a file and type 7 a voice note.
        ChatMessage notes = file(4, "notes.txt", "text/plain", "hello".getBytes()), voice = file(7, "note.mp3", "audio/mpeg", new byte[] {1, 2, 3, 4});
        add(notes, voice);
        // notes.txt, stored first of the two, is at position 1.
        View row = row(2, 1);
        assertEquals("notes.txt", text(row, IdRes.attachment_name));
        assertEquals("txt", text(row, IdRes.attachment_extension));
        row.findViewById(IdRes.attachment_download_layout).performClick();
        // Where the download is expected to land, named from the file name and the message id.
        File stored = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName("notes.txt", notes.getMessageId()));
        // at is called on each pass so the list is laid out afresh rather than an old row being
        // read.
        StubRule.waitFor(() -> at(1).findViewById(IdRes.attachment_open_layout).getVisibility() == View.VISIBLE);
        assertEquals("hello", new String(Files.readAllBytes(stored.toPath())));
        row(2, 1).findViewById(IdRes.attachment_click_layout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Opening uses ACTION_VIEW with a text wildcard type and a content URI under the file
        // provider's attachments path.
        assertEquals(Intent.ACTION_VIEW + " text/* content://app.resources.siqfileprovider/attachments/" + stored.getName(), opened.getAction() + " " + opened.getType() + " " + opened.getDataString());

        // the voice note: 3 s long to the media shadows, shown by its size until it is downloaded
        File clip = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName("note.mp3", voice.getMessageId()));
        // Keyed by the clip's file URI, the place the download will write to.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(clip)), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View note = row(2, 0);
        // Before the download the duration view shows the 4-byte size.
        assertEquals(ChatUtils.formatFileSize("4"), text(note, IdRes.durationView));
        note.findViewById(IdRes.downloadLayout).performClick();
        // Once downloaded it shows the length, 3000 ms as 0:03.
        StubRule.waitFor(() -> "0:03".equals(text(at(0), IdRes.durationView)));
        // A second tap plays; the player's URL carries the attachment url, its size and its name
        // as parameters.
        row(2, 0).findViewById(IdRes.downloadLayout).performClick();
        assertTrue(AudioPlayer.getCurrentUrl().endsWith("url=" + voice.getAttachment().getUrl() + "&file_size=4&file_name=note.mp3"));
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        SeekBar bar = row(2, 0).findViewById(IdRes.seekBar);
        // After 1200 ms progress is at least 1000 of a 3000 max, and the label shows elapsed whole
        // seconds, for example 1200 as 0:01.
        assertTrue(bar.getProgress() >= 1000 && bar.getMax() == 3000);
        assertEquals("0:0" + bar.getProgress() / 1000, text(row(2, 0), IdRes.durationView));
        // Another 2000 ms passes the 3000 ms end, so playback stops, the current URL is cleared
        // and the length shows again.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(null, AudioPlayer.getCurrentUrl());
        assertEquals("0:03", text(row(2, 0), IdRes.durationView));
    }

    @Test
    public void aVoiceNoteRowRecycledForAnotherNoteShowsOnlyThatNote() throws Exception {
        open();
        // Two notes of 4 and 5 bytes; first sits at position 1 and second at 0.
        ChatMessage first = file(7, "first.mp3", "audio/mpeg", new byte[] {1, 2, 3, 4}), second = file(7, "second.mp3", "audio/mpeg", new byte[] {5, 6, 7, 8, 9});
        add(first, second);
        RecyclerView list = activity.findViewById(IdRes.messageList);
        row(2, 1);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        File clip = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName("first.mp3", first.getMessageId()));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(clip)), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the first note's download ends after its row was bound to the second note (the stub
        // answers no call while it is held)
        synchronized (stub.server) {
            holder.itemView.findViewById(IdRes.downloadLayout).performClick();
            list.getAdapter().onBindViewHolder(holder, 0);
        }
        // Waits for the file on disk, then sleeps and idles so work the download posts back runs
        // before the check.
        StubRule.waitFor(clip::exists);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The row still shows the second note's 5-byte size, not the first note's length.
        assertEquals(ChatUtils.formatFileSize("5"), text(holder.itemView, IdRes.durationView));
        // the first note plays after its row was bound to the second note
        list.getAdapter().onBindViewHolder(holder, 1);
        // Bound to the first note again, the tap plays it, as its file is already stored.
        holder.itemView.findViewById(IdRes.downloadLayout).performClick();
        list.getAdapter().onBindViewHolder(holder, 0);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // The row now shows the second note, so the first note's playing moves neither its bar nor
        // its label.
        assertEquals(0, ((SeekBar) holder.itemView.findViewById(IdRes.seekBar)).getProgress());
        assertEquals(ChatUtils.formatFileSize("5"), text(holder.itemView, IdRes.durationView));
        // Runs the clock on past the note's 3000 ms length.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aFileRowRecycledForAnotherFileShowsOnlyThatFile() throws Exception {
        String me = ChatUtils.getSender();
        // Two visitor files: a.txt failed with only a local path, b.txt was sent and has a url.
        ChatMessage failed = message(4, me, "a.txt", null), sent = message(4, me, "b.txt", null);
        failed.setAttachment(new Attachment((Hashtable) Encoder.parse("{\"name\":\"a.txt\",\"size\":3,\"path\":\"/nowhere/a.txt\"}")));
        failed.setStatus(MessageStatus.FAILURE.getValue());
        sent.setAttachment(new Attachment((Hashtable) Encoder.parse("{\"name\":\"b.txt\",\"size\":3,\"url\":\"b1\"}")));
        open(failed, sent);
        ChatMessage first = file(4, "first.txt", "text/plain", "one".getBytes()), second = file(4, "second.txt", "text/plain", "two!".getBytes());
        add(first, second);
        RecyclerView list = activity.findViewById(IdRes.messageList);
        // Four rows: a.txt at 3, b.txt at 2, first.txt at 1 and second.txt at 0.
        row(4, 0);
        // the failed upload's row, bound to a sent file, has no retry left on its icon
        RecyclerView.ViewHolder mine = list.findViewHolderForAdapterPosition(3);
        list.getAdapter().onBindViewHolder(mine, 2);
        // performClick returns false when the view has no click listener.
        assertEquals(false, mine.itemView.findViewById(IdRes.attachment_action_icon).performClick());
        // the first file's download ends after its row was bound to the second file
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        synchronized (stub.server) {
            // The same hold on the stub as in the voice note test keeps the download from ending
            // before the rebind.
            holder.itemView.findViewById(IdRes.attachment_download_layout).performClick();
            list.getAdapter().onBindViewHolder(holder, 0);
        }
        StubRule.waitFor(FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName("first.txt", first.getMessageId()))::exists);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The row shows second.txt with its download control visible, as that file was never
        // fetched.
        assertEquals("second.txt " + View.VISIBLE, text(holder.itemView, IdRes.attachment_name) + " " + holder.itemView.findViewById(IdRes.attachment_download_layout).getVisibility());
    }

    @Test
    public void aRecycledTextOrDropDownRowKeepsNothingOfItsEarlierMessage() throws Exception {
        // From oldest: Hello at 3, the textless type 31 at 2, the dropdown with Small at 1, and
        // Thanks, a type 14 without meta, at 0.
        open(message(1, ChatUtils.getSender(), "Hello", null), message(31, ChatUtils.getSender(), null, null),
                message(14, "$bot", "Which size?", "{\"data\":{\"options\":[{\"text\":\"Small\"}]}}"), message(14, "$bot", "Thanks", null));
        RecyclerView list = activity.findViewById(IdRes.messageList);
        row(4, 0);
        RecyclerView.ViewHolder text = list.findViewHolderForAdapterPosition(3), dropdown = list.findViewHolderForAdapterPosition(1);
        // bound to a form text without text, the row's long press is about that message: no copy
        list.getAdapter().onBindViewHolder(text, 2);
        text.itemView.findViewById(IdRes.messageText).performLongClick();
        // The dialog opened by the long press hides its copy row.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(IdRes.copyRow).getVisibility());
        list.getAdapter().onBindViewHolder(dropdown, 0);
        // Bound to Thanks, which has no options, the dropdown row no longer shows Small.
        assertEquals(null, find(dropdown.itemView, "Small"));
    }

    @Test
    public void aCardsOptionABotRepliesLinksACarouselActionAndAClientActionRunningOutOfTimeAreHandled() throws Exception {
        // Type 11 shows the button text on a card that opens a list of options in the window.
        open(message(11, "$bot", "Which plan?", "{\"button\":\"Pick a plan\",\"options\":[{\"id\":\"p1\",\"text\":\"Silver\"},{\"id\":\"p2\",\"text\":\"Gold\"}]}"));
        View card = row(1, 0);
        assertEquals("Pick a plan", text(card, IdRes.card_option_text));
        card.findViewById(IdRes.card_option_layout).performClick();
        ShadowLooper.idleMainLooper();
        ListView options = activity.findViewById(IdRes.optionsItems);
        // Item 1 of the list is Gold, and its id goes into the reply's meta.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        assertEquals("p2", ((Hashtable) received("Gold").get("meta")).get("id"));

        // The track handler never answers and the timeout preference is 3000 ms, so the action
        // times out while the clock moves 4 seconds.
        AppContext.CustomActionRegistry.register("track", (request, listener) -> { });
        UiUtils.getPreferences().edit().putLong("timeout", 3000).apply();
        add(message(18, "$bot", "See the guide", "{\"data\":{\"links\":[{\"text\":\"Guide\",\"url\":\"https://example.com/guide\"}],"
                + "\"actions\":[{\"type\":\"client_action\",\"label\":\"Track\",\"name\":\"track\",\"clientaction_name\":\"track\"}]}}"));
        // Three rows: the card, the Gold reply and this bot reply.
        View reply = row(3, 0);
        assertEquals("See the guide", text(reply, IdRes.messageText));
        click(reply, "Guide");
        assertEquals("https://example.com/guide", shadowOf(activity).getNextStartedActivity().getDataString());
        click(reply, "Track");
        // The progress view shows while the Track action waits.
        assertEquals(View.VISIBLE, at(0).findViewById(IdRes.action_progress).getVisibility());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        TextView timedOut = (TextView) find(at(0), "No answer in time");
        // The timeout is shown in red.
        assertEquals(Color.RED, timedOut.getCurrentTextColor());

        // Type 19 with data.text and cards is a carousel, making four rows.
        add(message(19, "$bot", "", "{\"data\":{\"text\":\"Our rooms\",\"cards\":[{\"id\":\"k1\"}],"
                + "\"actions\":[{\"type\":\"url\",\"label\":\"Book\",\"name\":\"book\",\"link\":\"https://example.com/book\"}]}}"));
        View carousel = row(4, 0);
        assertEquals("Our rooms", text(carousel, IdRes.action_card_message));
        click(carousel, "Book");
        assertEquals("https://example.com/book", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aCardButtonsResultStaysAndRecycledCardsAndRowsShowOnlyTheirOwnButtons() throws Exception {
        SalesIQCustomActionListener[] answer = new SalesIQCustomActionListener[1];
        AppContext.CustomActionRegistry.register("purchase", (request, listener) -> answer[0] = listener);
        // Three cards: Basic with a url button and a client action button, Pro with one url
        // button, Team with none.
        open(message(17, "$bot", "Our plans", "{\"data\":{\"cards\":[{\"id\":\"c1\",\"title\":\"Basic\",\"actions\":["
                + "{\"type\":\"url\",\"label\":\"Details\",\"name\":\"details\",\"link\":\"https://example.com/basic\"},"
                + "{\"type\":\"client_action\",\"label\":\"Buy\",\"name\":\"buy\",\"clientaction_name\":\"purchase\"}]},"
                + "{\"id\":\"c2\",\"title\":\"Pro\",\"actions\":[{\"type\":\"url\",\"label\":\"Renew\",\"name\":\"renew\",\"link\":\"https://example.com/pro\"}]},"
                + "{\"id\":\"c3\",\"title\":\"Team\"}]}}"));
        // Set after the open and before the tap, so the Buy countdown runs with 3000 ms.
        UiUtils.getPreferences().edit().putLong("timeout", 3000).apply();
        // the waiting button is bound again by a refresh; its answer outlasts its countdown and the next refresh
        click(row(1, 0), "Buy");
        at(0);
        add(message(2, "agent_1", "One moment", null));
        row(2, 1);
        // The answer arrives after the refresh has moved the cards to position 1.
        answer[0].onSuccess("Bought");
        row(2, 1);
        // Four seconds passes the 3000 ms countdown; the earlier answer must still stand.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        add(message(2, "agent_1", "Done", null));
        // After one more refresh the cards row is at position 2 of three and still shows Bought in
        // green.
        assertEquals(Color.GREEN, ((TextView) find(row(3, 2), "Bought")).getCurrentTextColor());

        // the row that showed Pro's button is bound again as the blank row above it
        RecyclerView cards = row(3, 2).findViewById(IdRes.cardsList);
        // Pro's card is at position 1 of the cards list, and Renew's holder at position 1 of its
        // buttons list.
        RecyclerView pro = cards.findViewHolderForAdapterPosition(1).itemView.findViewById(IdRes.actionButtonsList);
        View renew = pro.findViewHolderForAdapterPosition(1).itemView;
        // With no item animator the change rebinds the existing holder instead of a separate one
        // for an animation.
        pro.setItemAnimator(null);
        // Moving item 1 to 0 and then marking 0 changed binds Renew's holder as the row at
        // position 0.
        pro.getAdapter().notifyItemMoved(1, 0);
        pro.getAdapter().notifyItemChanged(0);
        // Laying out runs the pending updates.
        at(2);
        // The blank row hides the label and sets no click listener.
        assertEquals(View.GONE + " false", renew.findViewById(IdRes.actionButtonLabel).getVisibility() + " " + renew.hasOnClickListeners());
        // Basic's card holder bound to Team, which has no buttons
        ActionsViewHolder holder = (ActionsViewHolder) ((RecyclerView) activity.findViewById(IdRes.messageList)).findViewHolderForAdapterPosition(2);
        RecyclerView.ViewHolder basic = cards.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) holder.cardsAdapter).bindViewHolder(basic, 2);
        // No Details button is left from Basic.
        assertEquals(null, find(basic.itemView, "Details"));
    }

    @Test
    public void botReplyAndCarouselResultsStayACarouselWithoutCardsActsAndARecycledOneShowsNoEarlierCards() throws Exception {
        SalesIQCustomActionListener[] answer = new SalesIQCustomActionListener[2];
        // Slot 1 takes the listener of the action named call, slot 0 that of any other.
        AppContext.CustomActionRegistry.register("track", (request, listener) -> answer["call".equals(request.name) ? 1 : 0] = listener);
        // A bot reply with a Track action ends at position 1 and a carousel with a Call action but
        // no cards at 0.
        open(message(18, "$bot", "Your parcel", "{\"data\":{\"actions\":[{\"type\":\"client_action\",\"label\":\"Track\",\"name\":\"track\",\"clientaction_name\":\"track\"}]}}"),
                message(19, "$bot", "", "{\"data\":{\"text\":\"Call us\",\"actions\":[{\"type\":\"client_action\",\"label\":\"Call\",\"name\":\"call\",\"clientaction_name\":\"track\"}]}}"));
        UiUtils.getPreferences().edit().putLong("timeout", 3000).apply();
        // Each tap is followed by a layout of the list.
        click(row(2, 1), "Track");
        at(1);
        click(row(2, 0), "Call");
        at(0);
        // a refresh binds the waiting rows again; the answers outlast the countdowns and the next refresh
        add(message(2, "agent_1", "One moment", null));
        row(3, 2);
        // Both answers arrive after the refresh and before the countdowns end.
        answer[0].onSuccess("Tracked");
        answer[1].onSuccess("Called");
        row(3, 2);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Two more carousels make five rows: the parcel reply at 4 and Call us at 3.
        add(message(19, "$bot", "", "{\"data\":{\"text\":\"Our rooms\",\"cards\":[{\"id\":\"k1\"},{\"id\":\"k2\"}],"
                + "\"actions\":[{\"type\":\"url\",\"label\":\"Book\",\"name\":\"book\",\"link\":\"https://example.com/book\"}]}}"),
                message(19, "$bot", "", "{\"data\":{\"text\":\"Fully booked\"}}"));
        assertEquals(Color.GREEN, ((TextView) find(row(5, 4), "Tracked")).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) find(at(3), "Called")).getCurrentTextColor());

        // the rooms' holder bound to the message with neither cards nor actions
        RecyclerView list = activity.findViewById(IdRes.messageList);
        // The rooms carousel is at position 1, below it the Fully booked one at 0.
        RecyclerView.ViewHolder rooms = list.findViewHolderForAdapterPosition(1);
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(rooms, 0);
        // Rebound, it shows Fully booked, has no carousel adapter and no Book button, and hides
        // its indicator.
        assertEquals("Fully booked null null " + View.GONE, text(rooms.itemView, IdRes.action_card_message) + " "
                + ((RecyclerView) rooms.itemView.findViewById(IdRes.action_card_carousel)).getAdapter() + " " + find(rooms.itemView, "Book")
                + " " + rooms.itemView.findViewById(IdRes.action_card_indicator).getVisibility());

        // a card message without a payload offers the default option, which opens the options screen
        add(message(11, "$bot", "Pick one", null));
        // Six rows now; the option card without meta shows the default label.
        View card = row(6, 0);
        assertEquals("Choose an option", text(card, IdRes.card_option_text));
        card.findViewById(IdRes.card_option_layout).performClick();
        ShadowLooper.idleMainLooper();
        // The tap opens the options list in the window.
        assertTrue(activity.findViewById(IdRes.optionsItems) != null);
    }

    @Test
    public void recycledCardsBotRepliesAndChoicesShowAndSendOnlyWhatTheirMessageHas() throws Exception {
        // %<s reuses the label as the action's name, so each button is named by its label.
        String link = "{\"type\":\"url\",\"label\":\"%s\",\"name\":\"%<s\",\"link\":\"https://example.com/\"}";
        // Older messages: cards with A, B and C, a bot reply with Go, and a multi choice with
        // Green.
        open(message(17, "$bot", "Many", "{\"data\":{\"cards\":[{\"id\":\"c1\",\"actions\":[" + String.format(link, "A") + "," + String.format(link, "B") + "," + String.format(link, "C") + "]}]}}"),
                message(18, "$bot", "With actions", "{\"data\":{\"actions\":[" + String.format(link, "Go") + "]}}"),
                message(13, "$bot", "Which tea?", "{\"input\":{\"options\":[{\"id\":\"1\",\"text\":\"Green\"}]}}"));
        row(3, 0);
        RecyclerView list = activity.findViewById(IdRes.messageList);
        // At this point the cards are at 2, the bot reply at 1 and the choice at 0.
        RecyclerView.ViewHolder choice = list.findViewHolderForAdapterPosition(0), bot = list.findViewHolderForAdapterPosition(1), cards = list.findViewHolderForAdapterPosition(2);
        // Newer messages of the same three types with less: one button D, no actions, and plain
        // options Red and Blue.
        add(message(17, "$bot", "Few", "{\"data\":{\"cards\":[{\"id\":\"c2\",\"actions\":[" + String.format(link, "D") + "]}]}}"),
                message(18, "$bot", "Without", null), message(13, "$bot", "Which colours?", "{\"input\":{\"options\":[\"Red\",\"Blue\"]}}"));
        // Six rows, the newer three at 0 to 2, the positions the old holders are bound to next.
        row(6, 0);
        // each holder bound to a newer message of its kind
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(cards, 2);
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(bot, 1);
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(choice, 0);
        // Laying out lets the card's inner lists show their new items.
        at(0);
        RecyclerView buttons = ((RecyclerView) cards.itemView.findViewById(IdRes.cardsList)).getChildAt(0).findViewById(IdRes.actionButtonsList);
        // Only D is left in the card's button list, and the bot reply hides its action list.
        assertEquals(1 + " " + View.GONE, buttons.getChildCount() + " " + bot.itemView.findViewById(IdRes.action_list_layout).getVisibility());
        click(choice.itemView, "Red");
        choice.itemView.findViewById(IdRes.submit_button).performClick();
        // Only Red, from the newer message, is sent.
        assertEquals("multiple-select", ((Hashtable) received("Red").get("meta")).get("type"));
    }
}
