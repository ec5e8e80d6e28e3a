package app.chat.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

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
import app.resources.StringRes;
import com.zoho.livechat.android.ui.activities.ChatActivity;

/**
 * The chat window's flows beyond sending: ending, the transcript, the menu and title, agents and
 * transfer, typing and translation, the queue, consent and proactive chats.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowsTest {
    @Rule
    public StubRule stub = new StubRule();

    String startChat(ChatActivity activity) throws Exception {
        ChatWindowTest window = new ChatWindowTest();
        window.stub = stub;
        return window.startChat(activity);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the dialog's button and lets the dialog hand the click on. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static CharSequence title(ChatActivity activity) {
        return activity.getSupportActionBar().getTitle();
    }

    @Test
    public void theMenuEndsAnOpenChatAndMailsTheTranscriptOfAnEndedOne() throws Exception {
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        String chatId = startChat(first.get());
        String convId = stub.server.getConversationIds().get(0);
        first.get().invalidateOptionsMenu();
        StubRule.waitFor(() -> true);
        Menu menu = shadowOf(first.get()).getOptionsMenu();
        assertNotNull(menu.findItem(2));
        assertNull(menu.findItem(1));
        stub.server.addAgentMessage(convId, "Goodbye");
        stub.server.endConversation(convId);
        first.pause().stop().destroy();

        // a new chat window brings the stored chats up to date
        ActivityController<ChatActivity> list = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        StubRule.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 4);
        list.pause().stop().destroy();

        ChatActivity activity = ChatWindowTest.open(chatId);
        StubRule.waitFor(() -> true);
        assertEquals("Agent", title(activity).toString());
        menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(2));
        shadowOf(activity).clickMenuItem(1);
        AlertDialog input = dialog();
        EditText field = findEditText(input.getWindow().getDecorView());
        field.setText("no-address");
        click(input, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(StringRes.invalid_email), ShadowToast.getTextOfLatestToast());
        field.setText("a@example.com,b@example.com");
        click(input, AlertDialog.BUTTON_POSITIVE);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        StubRule.waitFor(() -> activity.getString(StringRes.mailSent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), stub.server.getTranscriptMails(convId));
    }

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
