/*
 * Robolectric tests that drive ChatActivity as a user would and check the outcome on both sides.
 * They type into the message input and click send, then poll with StubRule.waitFor until three
 * things match what is expected: the conversations and messages held by stub.server, the messages
 * that ChatUtils stores, or the rows of the message list. The helpers build on each other. open
 * and send act on the window, message and waitForStatus read stored state, startChat combines them
 * to start a conversation, and row lays out the list so that a test can read one row.
 */
package app.chat.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.StubRule;
import app.articles.ChatUtils;
import app.models.ChatMessage;
import app.resources.IdRes;
import com.zoho.livechat.android.provider.ChatContracts.MessageStatus;
import com.zoho.livechat.android.ui.activities.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * setup() carries the activity through its start-up callbacks, so its views exist when this
     * returns; "temp_chid" is the value the tests pass for a chat that has not started yet.
     */
    static ChatActivity open(String chid) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", chid)).setup().get();
    }

    static void send(ChatActivity activity, String text) throws Exception {
        ((EditText) activity.findViewById(IdRes.messageInput)).setText(text);
        View button = activity.findViewById(IdRes.sendButton);
        // the send button takes clicks once the typed text has refreshed it
        StubRule.waitFor(() -> text.trim().isEmpty() || button.hasOnClickListeners());
        button.performClick();
    }

    static ChatMessage message(String chatId, String text) {
        // Returns the first stored message whose text is exactly equal, so with duplicate texts it
        // finds the first one; it returns null when none matches.
        for (ChatMessage m : ChatUtils.getMessages(chatId, null)) {
            if (text.equals(m.getMessage())) {
                return m;
            }
        }
        return null;
    }

    static void waitForStatus(String chatId, String text, MessageStatus status) throws Exception {
        // The first lookup guards against null before the second one reads the status, which is
        // compared as the int from status.getValue().
        StubRule.waitFor(() -> message(chatId, text) != null && message(chatId, text).getStatus() == status.getValue());
    }

    /** Sends the first message of a new chat and gives the chat id once the service knows it. */
    String startChat(ChatActivity activity) throws Exception {
        send(activity, "Hello there");
        // Expects exactly one conversation, so this only works on a server that has none before
        // the call.
        StubRule.waitFor(() -> stub.server.getConversationIds().size() == 1);
        String convId = stub.server.getConversationIds().get(0);
        // The remote chat id appears once the app has stored the service's answer; the id returned
        // is the one the tests pass to ChatUtils.
        StubRule.waitFor(() -> ChatUtils.getChatByConversationId(convId) != null && ChatUtils.getChatByConversationId(convId).getRemoteChatId() != null);
        return ChatUtils.getChatByConversationId(convId).getChatId();
    }

    static RecyclerView.ViewHolder row(ChatActivity activity, int count, int position) throws Exception {
        RecyclerView list = activity.findViewById(IdRes.messageList);
        // Waits for the exact count first, so rows for messages still arriving are not read.
        StubRule.waitFor(() -> list.getAdapter().getItemCount() == count);
        // RecyclerView binds view holders only during layout, so the list is measured and laid out
        // at 480 px wide and at most 4000 px tall; otherwise findViewHolderForAdapterPosition
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aNewChatStartsWithItsFirstMessageAndAnEmptyOneIsRefused() throws Exception {
        ChatActivity activity = open("temp_chid");
        RecyclerView list = activity.findViewById(IdRes.messageList);
        assertEquals(0, list.getAdapter().getItemCount());
        send(activity, "   ");
        // The condition is always true, and the check that follows shows the blank text created no
        // conversation on the server.
        StubRule.waitFor(() -> true);
        assertTrue(stub.server.getConversationIds().isEmpty());

        String chatId = startChat(activity);
        String convId = stub.server.getConversationIds().get(0);
        // The server keeps the first message of a created conversation as its "question".
        assertEquals("Hello there", stub.server.getConversation(convId).get("question"));
        TextView text = row(activity, 1, 0).itemView.findViewById(IdRes.messageText);
        assertEquals("Hello there", text.getText().toString());
        assertEquals(chatId, ChatUtils.getOpenChat().getChatId());
    }

    @Test
    public void textsAreSentAndAFailedOneIsResentAfterTheConversationRestarts() throws Exception {
        ChatActivity activity = open("temp_chid");
        String chatId = startChat(activity);
        String convId = stub.server.getConversationIds().get(0);
        send(activity, "Second");
        waitForStatus(chatId, "Second", MessageStatus.SENT);
        assertEquals("Second", stub.server.getMessages(convId).get(stub.server.getMessages(convId).size() - 1).get("text"));
        // Row 0 holds the newest message, "Second". If row() throws, the exception is caught and
        // turned into false, so the outer wait keeps retrying until the "Sent" label is visible.
        StubRule.waitFor(() -> {
            try {
                TextView status = row(activity, 2, 0).itemView.findViewById(IdRes.statusText);
                return "Sent".contentEquals(status.getText()) && status.getVisibility() == View.VISIBLE;
            } catch (Exception e) {
                return false;
            }
        });

        // Once the conversation is marked ended, the server refuses the next posted message with
        // CONVERSATION_ALREADY_ENDED, so "Third" is stored as FAILURE.
        stub.server.endConversation(convId);
        send(activity, "Third");
        waitForStatus(chatId, "Third", MessageStatus.FAILURE);
        // The server sets "open" again only on a restart or open call, so this waits for the app
        // to reopen the conversation.
        StubRule.waitFor(() -> "open".equals(stub.server.getConversation(convId).get("status")));

        // A long click on row 0, which holds "Third", opens the options dialog, and its resend row
        // sends the failed message again.
        row(activity, 3, 0).itemView.findViewById(IdRes.messageText).performLongClick();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(IdRes.resendRow).performClick();
        waitForStatus(chatId, "Third", MessageStatus.SENT);
        assertEquals("Third", stub.server.getMessages(convId).get(stub.server.getMessages(convId).size() - 1).get("text"));
    }

    @Test
    public void aStoredChatIsListedCopiedAndDeleted() throws Exception {
        // The controller is kept so that the first window can be paused, stopped and destroyed
        // before the chat is reopened.
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        String chatId = startChat(first.get());
        String convId = stub.server.getConversationIds().get(0);
        // Adding the agent message also sets the conversation's attender.
        stub.server.addAgentMessage(convId, "How can I help?");
        first.pause().stop().destroy();

        ChatActivity activity = open(chatId);
        // the newest message is the first row
        RecyclerView.ViewHolder agentRow = row(activity, 2, 0);
        assertEquals("How can I help?", ((TextView) agentRow.itemView.findViewById(IdRes.messageText)).getText().toString());
        agentRow.itemView.findViewById(IdRes.messageText).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(IdRes.copyRow).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("How can I help?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Menu item id 2 brings up the confirmation dialog. Its positive button must lead to three
        // results: the chat is removed from ChatUtils, the window finishes, and the server marks
        // the conversation ended.
        shadowOf(activity).clickMenuItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubRule.waitFor(() -> ChatUtils.getChat(chatId) == null && activity.isFinishing());
        assertEquals("ended", stub.server.getConversation(convId).get("status"));
    }

    @Test
    public void backClosesTheWindow() throws Exception {
        ChatActivity activity = open("temp_chid");
        activity.onBackPressed();
        StubRule.waitFor(activity::isFinishing);
    }
}
