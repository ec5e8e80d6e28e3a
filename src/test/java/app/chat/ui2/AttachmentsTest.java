/*
 * Robolectric tests of sending and opening attachments in ChatActivity against StubRule's stub
 * server. The helpers drive the UI as a user would: choose lays out the attach dialog's option
 * list and taps a row. attach follows that with a faked picker result and a tap on the preview's
 * send control, and opensInViewer taps a file row and reads back the viewer intent's content. Each
 * test then waits on the messages stored through ChatUtils and compares the bytes it wrote locally
 * with the bytes the stub stored, fetched by uploaded.
 */
package app.chat.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.StubRule;
import app.articles.ChatUtils;
import app.models.ChatMessage;
import app.resources.IdRes;
import app.resources.StringRes;
import com.zoho.livechat.android.provider.ChatContracts.MessageStatus;
import com.zoho.livechat.android.ui.activities.ChatActivity;

/**
 * Attachments from the chat window against the stub: picked files, photos, voice notes, a
 * pending screenshot, and the image and file viewers.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    @Rule
    public StubRule stub = new StubRule();

    /**
     * Used only for its chat helpers; its stub field is pointed at this test's rule on each
     * startChat call.
     */
    private final ChatWindowTest window = new ChatWindowTest();

    /** FileProvider keeps its roots statically, while each test has a files directory of its own. */
    @org.junit.Before
    public void forgetFileProviderRoots() throws Exception {
        // The map is private, so reflection with setAccessible is the only way this test can clear
        // it.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private String startChat(ChatActivity activity) throws Exception {
        // ChatWindowTest is created directly here, not run by JUnit, so it is given this test's
        // rule before each delegation.
        window.stub = stub;
        return window.startChat(activity);
    }

    /**
     * Writes size bytes of the pattern i*31, truncated to a byte, into the app cache dir and
     * returns the file; for example index 9 gives 279, stored as 23. A repeating but non-constant
     * pattern lets assertArrayEquals catch shifted or truncated uploads.
     */
    private static File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Depth-first, pre-order search returning the first view of the given type, the root itself
     * included; null when no view in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the option of the attach chooser at the position (0 close, 1 camera, 2 file). */
    private static void choose(ChatActivity activity, int option) {
        activity.findViewById(IdRes.attachButton).performClick();
        RecyclerView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // The list is measured at exactly 480 wide and at most 1600 high, then laid out, so the
        // RecyclerView binds its rows; without layout the lookup below can return null.
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, 480, options.getMeasuredHeight());
        options.findViewHolderForAdapterPosition(option).itemView.performClick();
    }

    /** Picks the content through the attach chooser and the system picker, and taps send on its preview. */
    private static void attach(ChatActivity activity, Uri uri) {
        choose(activity, 2);
        // The picker goes out as a chooser started for result; receiveResult then hands back
        // RESULT_OK with the file's uri, as the system picker would.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The preview is the most recently added window in the shadow window manager, so the send
        // tap goes to the last entry of its views.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        windows.get(windows.size() - 1).findViewById(IdRes.previewSendContainer).performClick();
    }

    /** Waits for the file row at the bottom to offer opening, taps it, and checks the viewer gets the file. */
    private static void opensInViewer(ChatActivity activity, String type, byte[] bytes) throws Exception {
        // row throws while the file row does not exist yet, so an exception counts as not ready
        // rather than failing the wait.
        StubRule.waitFor(() -> {
            try {
                return ChatWindowTest.row(activity, 2, 0).itemView.findViewById(IdRes.attachment_open_layout).getVisibility() == View.VISIBLE;
            } catch (Exception e) {
                return false;
            }
        });
        // Once its open control shows, tapping the row should start an ACTION_VIEW intent; its
        // data uri is read back through the content resolver and must match the given bytes
        // exactly.
        ChatWindowTest.row(activity, 2, 0).itemView.findViewById(IdRes.attachment_click_layout).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        assertArrayEquals(bytes, activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    private static ChatMessage last(String chatId) {
        List<ChatMessage> messages = ChatUtils.getMessages(chatId, null);
        // Returns the newer of the first and last stored message, so it works whether getMessages
        // lists oldest or newest first; with equal times the last element wins. For example, times
        // 10 and 40 give the 40 one either way round.
        return messages.get(0).getTime() > messages.get(messages.size() - 1).getTime() ? messages.get(0) : messages.get(messages.size() - 1);
    }

    /**
     * Linear search by message id; null when the chat holds no such message.
     */
    private static ChatMessage stored(String chatId, String messageId) {
        for (ChatMessage m : ChatUtils.getMessages(chatId, null)) {
            if (messageId.equals(m.getMessageId())) {
                return m;
            }
        }
        return null;
    }

    /** The bytes the stub stored for the conversation's message of that client id. */
    private byte[] uploaded(String convId, String messageId) {
        for (Hashtable<String, Object> m : stub.server.getMessages(convId)) {
            // The given id may match either the stub's id or its client_message_id; the bytes come
            // from the attachment id under meta, and null means no message matched.
            if (messageId.equals(m.get("id")) || messageId.equals(m.get("client_message_id"))) {
                Hashtable<?, ?> attachment = (Hashtable<?, ?>) ((Hashtable<?, ?>) m.get("meta")).get("attachment");
                return stub.server.getAttachment((String) attachment.get("id"));
            }
        }
        return null;
    }

    @Test
    public void aFilePickedBeforeTheChatExistsStartsTheChatAndGoesUpOnceItIsThere() throws Exception {
        // a window with no chat yet takes files only where messaging is always allowed
        System.setProperty("messaging_always_allowed", "true");
        // The department is given as JSON; the test expects its name to become the new chat's
        // attender.
        System.setProperty("department", "{\"name\":\"Billing\"}");
        try {
            ChatActivity activity = ChatWindowTest.open("temp_chid");
            // Granted on the application shadow so the chat can read the picked file uri.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            File notes = file("notes.txt", 2000);
            attach(activity, Uri.fromFile(notes));
            // Two messages are expected in the single new conversation: first one with the
            // attachmentMessage text, then the file message named notes.txt.
            StubRule.waitFor(() -> stub.server.getConversationIds().size() == 1 && stub.server.getMessages(stub.server.getConversationIds().get(0)).size() == 2);
            ArrayList<Hashtable<String, Object>> messages = stub.server.getMessages(stub.server.getConversationIds().get(0));
            assertEquals(activity.getString(StringRes.attachmentMessage), messages.get(0).get("text"));
            assertEquals("notes.txt", messages.get(1).get("text"));
            assertArrayEquals(Files.readAllBytes(notes.toPath()), uploaded(stub.server.getConversationIds().get(0), (String) messages.get(1).get("id")));
            // the first chat of the session is attended by the department it goes to
            assertEquals("Billing", ChatUtils.getChatByConversationId(stub.server.getConversationIds().get(0)).getAttenderName());
        } finally {
            // Both properties are cleared in finally since system properties outlive the test.
            System.clearProperty("messaging_always_allowed");
            System.clearProperty("department");
        }
    }

    @Test
    public void aPickedFileUploadsWithProgressIsCancelledRetriedAndOpenedAndAnOversizeOneIsRefused() throws Exception {
        ChatActivity activity = ChatWindowTest.open("temp_chid");
        String chatId = startChat(activity);
        String convId = stub.server.getConversationIds().get(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // Too big for the socket's buffers, so it stays mid-upload while the stub holds uploads.
        File report = file("report.pdf", 16_000_000);
        stub.server.holdUploads(true);
        attach(activity, Uri.fromFile(report));
        // The wait ends once the file message is stored next to the chat's earlier message; its
        // upload is still held, so the progress view is showing.
        StubRule.waitFor(() -> ChatUtils.getMessages(chatId, null).size() == 2);
        ChatMessage message = last(chatId);
        assertEquals(4, message.getType());
        RecyclerView.ViewHolder row = ChatWindowTest.row(activity, 2, 0);
        assertEquals("report.pdf", ((TextView) row.itemView.findViewById(IdRes.attachment_name)).getText().toString());
        View progress = row.itemView.findViewById(IdRes.attachment_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Tapping the action icon during the held upload is expected to end it as FAILURE; uploads
        // are released only after that status is seen, so the retry below is not held.
        row.itemView.findViewById(IdRes.attachment_action_icon).performClick();
        StubRule.waitFor(() -> stored(chatId, message.getMessageId()).getStatus() == MessageStatus.FAILURE.getValue());
        stub.server.holdUploads(false);

        // The holder is looked up again rather than reusing row, as the list may have rebound it
        // after the status change; the same tap now retries the upload up to SENT.
        ChatWindowTest.row(activity, 2, 0).itemView.findViewById(IdRes.attachment_action_icon).performClick();
        StubRule.waitFor(() -> stored(chatId, message.getMessageId()).getStatus() == MessageStatus.SENT.getValue());
        assertArrayEquals(Files.readAllBytes(report.toPath()), uploaded(convId, message.getMessageId()));

        // The sent file opens in a viewer app through the file provider.
        opensInViewer(activity, "application/pdf", Files.readAllBytes(report.toPath()));

        // Resent from its options, the stored file goes up again under the message's new time.
        ((ChatFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName())).onLongClick(stored(chatId, message.getMessageId()));
        ShadowDialog.getLatestDialog().findViewById(IdRes.resendRow).performClick();
        // Waits for the status to leave SENDING and then requires SENT, so a failed resend shows
        // as an assertion rather than a timeout.
        StubRule.waitFor(() -> stored(chatId, message.getMessageId()).getStatus() != MessageStatus.SENDING.getValue());
        assertEquals(MessageStatus.SENT.getValue(), stored(chatId, message.getMessageId()).getStatus());

        // setLength makes a sparse file of 50,000,001 bytes without writing them; attaching it
        // must show the fileSizeExceeded toast and add no third message.
        File huge = new File(RuntimeEnvironment.getApplication().getCacheDir(), "huge.zip");
        try (RandomAccessFile sparse = new RandomAccessFile(huge, "rw")) {
            sparse.setLength(50_000_001L);
        }
        attach(activity, Uri.fromFile(huge));
        assertEquals(activity.getString(StringRes.fileSizeExceeded), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ChatUtils.getMessages(chatId, null).size());
    }

    @Test
    public void aReceivedImageIsDownloadedAndOpenedAndABotCardImageIsShown() throws Exception {
        // This window only starts the chat; after the stub adds the agent's PNG it is destroyed,
        // so the window opened next loads the file message from the chat's history.
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chid", "temp_chid")).setup();
        String chatId = startChat(first.get());
        String convId = stub.server.getConversationIds().get(0);
        // A 4 by 3 bitmap compressed to PNG gives real image bytes; its width of 4 is checked
        // later on the viewer's drawable.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();
        stub.server.addAgentFile(convId, "shop.png", "image/png", png);
        first.pause().stop().destroy();

        ChatActivity activity = ChatWindowTest.open(chatId);
        RecyclerView.ViewHolder row = ChatWindowTest.row(activity, 2, 0);
        assertEquals("shop.png", ((TextView) row.itemView.findViewById(IdRes.attachment_name)).getText().toString());
        // This first tap is expected to fetch the file; opensInViewer then waits until the row
        // offers opening before tapping it again.
        row.itemView.findViewById(IdRes.attachment_click_layout).performClick();
        opensInViewer(activity, "image/png", png);

        // The image viewer shows a downloaded image from its file.
        ChatFragment fragment = null;
        // Keeps the last ChatFragment found among the attached fragments; other fragment types
        // leave the current choice as it is.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            fragment = f instanceof ChatFragment ? (ChatFragment) f : fragment;
        }
        ChatMessage received = last(chatId);
        assertEquals(3, received.getType());
        // openImage is called directly with the stored message, and the intent it starts is
        // replayed to build the image viewer.
        fragment.openImage(received);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.zoho.livechat.android.ViewChatImagesActivity.class.getName(), viewer.getComponent().getClassName());
        Activity images = Robolectric.buildActivity(com.zoho.livechat.android.ViewChatImagesActivity.class, viewer).setup().get();
        android.widget.ImageView shown = find(images.getWindow().getDecorView(), android.widget.ImageView.class);
        assertNotNull(shown.getDrawable());
        assertEquals(4, shown.getDrawable().getIntrinsicWidth());

        // A bot's card image opens full screen.
        Hashtable<String, Object> card = new Hashtable<>();
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("image", "http://127.0.0.1:9/card.png");
        card.put("data", data);
        // The stub's stored hashtable is edited after adding so the message has type 18. The
        // window opened next renders it as a card, whose image tap must go to the bot card viewer
        // with the url as IMAGEURI.
        stub.server.addBotMessage(convId, "Our shop", card);
        List<Hashtable<String, Object>> sent = stub.server.getMessages(convId);
        sent.get(sent.size() - 1).put("type", 18);
        ChatActivity again = ChatWindowTest.open(chatId);
        ChatWindowTest.row(again, 3, 0).itemView.findViewById(IdRes.action_image).performClick();
        viewer = shadowOf(again).getNextStartedActivity();
        assertEquals(com.zoho.livechat.android.ViewBotCardImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/card.png", viewer.getStringExtra("IMAGEURI"));
        Activity cardImage = Robolectric.buildActivity(com.zoho.livechat.android.ViewBotCardImageActivity.class, viewer).setup().get();
        assertEquals("Bot", cardImage.getTitle().toString());
        assertNotNull(find(cardImage.getWindow().getDecorView(), com.zoho.livechat.android.ui.customviews.ZoomableImageView.class));

        // An action card's image, which the service sends as the card's attachment, opens in the
        // image viewer before any download.
        String url = stub.server.getBaseUrl() + "/visitor/v2/" + ChatUtils.getScreenName() + "/bots/bot_1/photo";
        Hashtable<String, Object> image = new Hashtable<>();
        image.put("name", "plan.png");
        image.put("url", url);
        image.put("type", "image/png");
        Hashtable<String, Object> action = new Hashtable<>();
        action.put("thumbnail", url);
        action.put("button", "Choose");
        action.put("attachment", image);
        // Same pattern with type 11: the card's thumbnail points at the stub's bot photo url, so
        // the viewer's ImageView gets a drawable only once that loads, hence the wait at the end.
        stub.server.addBotMessage(convId, "Our plan", action);
        sent = stub.server.getMessages(convId);
        sent.get(sent.size() - 1).put("type", 11);
        ChatActivity last = ChatWindowTest.open(chatId);
        ChatWindowTest.row(last, 4, 0).itemView.findViewById(IdRes.card_thumbnail).performClick();
        viewer = shadowOf(last).getNextStartedActivity();
        assertEquals(com.zoho.livechat.android.ViewChatImagesActivity.class.getName(), viewer.getComponent().getClassName());
        android.widget.ImageView planImage = find(Robolectric.buildActivity(com.zoho.livechat.android.ViewChatImagesActivity.class, viewer).setup().get()
                .getWindow().getDecorView(), android.widget.ImageView.class);
        StubRule.waitFor(() -> planImage.getDrawable() != null);
    }

    @Test
    public void aPhotoIsTakenAfterTheCameraIsAllowedAndSent() throws Exception {
        ChatActivity activity = ChatWindowTest.open("temp_chid");
        String chatId = startChat(activity);
        String convId = stub.server.getConversationIds().get(0);
        choose(activity, 1);
        // Without the camera permission, the first choice only requests it, with request code 302;
        // the next call takes any pending started-for-result intent off the shadow's queue, so the
        // later lookup gets the camera intent.
        assertEquals(302, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivityForResult();
        // Refused once, the camera is explained before it is asked for again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        choose(activity, 1);
        assertEquals(activity.getString(StringRes.cameraPermissionRequired), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        choose(activity, 1);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes its photo where the chat asked it to.
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Written unbuffered; not closed, as closing a provider's descriptor needs java.io opened
        // to Robolectric, which this build does not do.
        activity.getContentResolver().openOutputStream(output).write(jpeg.toByteArray());
        // The result data is null, so the chat must read the photo from the EXTRA_OUTPUT uri; the
        // upload is compared with the JPEG bytes written there, and the stored name must start
        // with photo_.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        StubRule.waitFor(() -> ChatUtils.getMessages(chatId, null).size() == 2 && last(chatId).getStatus() == MessageStatus.SENT.getValue());
        ChatMessage photo = last(chatId);
        assertEquals(3, photo.getType());
        assertTrue(photo.getAttachment().getName().startsWith("photo_"));
        assertArrayEquals(jpeg.toByteArray(), uploaded(convId, photo.getMessageId()));
    }

    @Test
    public void aPendingScreenshotIsShared() throws Exception {
        ChatActivity activity = ChatWindowTest.open("temp_chid");
        String chatId = startChat(activity);
        String convId = stub.server.getConversationIds().get(0);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(5, 9, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        File screenshot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.jpg");
        Files.write(screenshot.toPath(), jpeg.toByteArray());
        // The screenshot is handed over through ChatState's static fields and announced by a local
        // broadcast on receivelivechat with the message checkandshareScreenshot.
        state.ChatState.pendingImage = screenshot;
        state.ChatState.hasPendingImage = true;
        broadcast.LocalBroadcasts.getInstance(activity).sendBroadcast(new Intent("receivelivechat").putExtra("message", "checkandshareScreenshot"));

        StubRule.waitFor(() -> ChatUtils.getMessages(chatId, null).size() == 2 && last(chatId).getStatus() == MessageStatus.SENT.getValue());
        ChatMessage shared = last(chatId);
        assertEquals(3, shared.getType());
        assertEquals("screen.jpg", shared.getAttachment().getName());
        assertArrayEquals(jpeg.toByteArray(), uploaded(convId, shared.getMessageId()));
        // After sharing, the pending flag is cleared while the file itself stays on disk.
        assertFalse(state.ChatState.hasPendingImage);
        assertTrue(screenshot.exists());
    }

    private static void touch(View button, int action, float x) {
        // Builds an event with down time 0, the current uptime as event time and y fixed at 10;
        // only action and x vary between calls.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /** The recording in progress, given as many bytes as a microphone would have recorded. */
    private static byte[] record(int size) throws Exception {
        // Exactly one file, the recording in progress, is expected in the media directory; it is
        // overwritten with size patterned bytes, which are returned for comparison with the
        // upload.
        File[] files = app.articles.FileStorage.INSTANCE.media.getDirectory().listFiles();
        assertEquals(1, files.length);
        // Robolectric's MediaRecorder writes no sound, so the test writes the recording's bytes.
        byte[] sound = Files.readAllBytes(file("sound", size).toPath());
        Files.write(files[0].toPath(), sound);
        return sound;
    }

    @Test
    public void aVoiceNoteIsRecordedAndSentCancelledBySlidingAndCappedAt360Seconds() throws Exception {
        ChatActivity activity = ChatWindowTest.open("temp_chid");
        String chatId = startChat(activity);
        String convId = stub.server.getConversationIds().get(0);
        View send = activity.findViewById(IdRes.sendButton);
        StubRule.waitFor(() -> ((android.widget.EditText) activity.findViewById(IdRes.messageInput)).getText().length() == 0);
        touch(send, android.view.MotionEvent.ACTION_DOWN, 400);
        // The first press without RECORD_AUDIO only asks for it, with request code 305; recording
        // starts on the next press after the grant.
        assertEquals(305, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);

        touch(send, android.view.MotionEvent.ACTION_DOWN, 400);
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.recordingLayout).getVisibility());
        byte[] sound = record(3000);
        // The fake main-looper clock advances 2.5 seconds while the button is held, before the
        // release sends the note.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        touch(send, android.view.MotionEvent.ACTION_UP, 400);
        StubRule.waitFor(() -> ChatUtils.getMessages(chatId, null).size() == 2 && last(chatId).getStatus() == MessageStatus.SENT.getValue());
        ChatMessage voice = last(chatId);
        assertEquals(7, voice.getType());
        assertArrayEquals(sound, uploaded(convId, voice.getMessageId()));
        assertEquals(View.GONE, activity.findViewById(IdRes.recordingLayout).getVisibility());

        // Sliding left past a quarter of the screen cancels; nothing is sent.
        touch(send, android.view.MotionEvent.ACTION_DOWN, 400);
        record(3100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        // x moves one pixel beyond a quarter of the screen width to the left of the press at 400;
        // with a width of 320 that is x 319, 81 pixels away.
        touch(send, android.view.MotionEvent.ACTION_MOVE, 400 - app.utils.UiUtils.getScreenWidth() / 4 - 1);
        StubRule.waitFor(() -> true);
        assertEquals(View.GONE, activity.findViewById(IdRes.recordingLayout).getVisibility());
        // A cancelled recording leaves no file in the media directory, and the message count stays
        // at two.
        assertEquals(0, app.articles.FileStorage.INSTANCE.media.getDirectory().listFiles().length);
        assertEquals(2, ChatUtils.getMessages(chatId, null).size());

        // Held on, a recording ends by itself after 360 seconds and is sent.
        touch(send, android.view.MotionEvent.ACTION_DOWN, 400);
        sound = record(3200);
        // 359 fake seconds is short of the cap, so the recording layout must still show.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(359));
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.recordingLayout).getVisibility());
        // The cap counts 3600 ticks of 100 ms; other work on the main looper delays ticks, so
        // the fake clock is run on until the recording ends.
        for (int i = 0; i < 120 && activity.findViewById(IdRes.recordingLayout).getVisibility() == View.VISIBLE; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        StubRule.waitFor(() -> ChatUtils.getMessages(chatId, null).size() == 3 && last(chatId).getStatus() == MessageStatus.SENT.getValue());
        assertEquals(7, last(chatId).getType());
        assertArrayEquals(sound, uploaded(convId, last(chatId).getMessageId()));
    }
}
