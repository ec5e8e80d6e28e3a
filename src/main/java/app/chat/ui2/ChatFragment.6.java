package app.chat.ui2;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import views.ChatViews;
import views.Composer;

import listeners.ActionHandler;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.ChatInputListener;
import listeners.ChatUiListener;

import utils.ActionRouter;
import app.articles.AttachmentDownloader;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.DialogFactory;
import app.articles.FileStorage;
import app.articles.PermissionUtils;

import app.resources.AppContext;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import app.chat.messaging.ChatHistoryTask;
import app.chat.messaging.ChatLoadTask;

import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;

import network.ConnectionMonitor;
import common.TimeUtils;
import common.UiUtils;
import state.ChatState;

import models.Attachment;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;

/**
 * Primary chat UI controller wired to ChatViews and composer interactions.
 */
public class ChatFragment extends BaseArticlesFragment
        implements View.OnClickListener, TextWatcher, ActionHandler,
        ChatInputListener, View.OnTouchListener, ChatActionListener,
        ChatUiListener, ChatEventListener, ChatCallback {

    // Constants
    private static final int IMAGE_CAPTURE = 1;
    /**
     * Request codes are matched in onActivityResult and must stay distinct.
     */
    private static final int PICKFILE_RESULT_CODE = 0;
    private static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 301;
    private static final int PERMISSION_REQUEST_CODE_CAMERA_FRAGMENT = 302;

    private ChatViews views;

    // Dependencies
    private Chat chat;
    private ActionBar actionBar;
    private Handler handler;
    private Composer composer;
    private ActionRouter actionRouter;

    // State
    private int elapsedTicks = 0;
    private String lastChatId = null;

    public void sendStreamAttachment(String fileName, String mimeType, InputStream dataStream, long fileSize, boolean saveToDevice) {
        try {
            // The limit is 50,000,000 bytes; a file of exactly that size is accepted.
            if (fileSize > 50000000L) {
                Toast.makeText(AppContext.getInstance().getContext(), StringRes.fileSizeExceeded, Toast.LENGTH_SHORT).show();
                return;
            }

            // One timestamp serves as the stored file-name suffix, both message times and the
            // unique id. This ties the saved file, the message row and the upload to each other.
            long CHECKSUM = TimeUtils.now();
            FileStorage fileStorage = FileStorage.INSTANCE;
            String srcFilePath = fileStorage.writeStream(dataStream, fileStorage.buildFileName(fileName, CHECKSUM));

            Attachment attachment = new Attachment(mimeType, null, null, fileSize, fileName, srcFilePath, CHECKSUM);
            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();

            // Handle based on chat state
            if (chat == null) {
                sendNewMessage(x0(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
                refreshUi();
            } else if (chat.getStatus() == 7) {
                sendPendingMessage(x0(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
                refreshUi();
                updateChatViews();
            } else if (chat.getStatus() == 6) {
                sendDirect(x0(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
                refreshUi();
            } else {
                // Create message and save
                int messageType = mimeType.contains("audio") ? 7 : mimeType.contains("video") ? 38 : 4;

                ChatMessage message = new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), messageType, ChatUtils.getSender(), CHECKSUM, CHECKSUM, ChatContracts.MessageStatus.SENDING.getValue())
                        .setDisplayName(ChatUtils.getDisplayName())
                        .setUniqueId(CHECKSUM + "")
                        .setAttachment(attachment)
                        .build();

                // The row is inserted with status SENDING, and the UI is refreshed, before the
                // upload is queued.
                ArticleProvider.INSTANCE.insertMessage(resolver, message);

                refreshUi();
                updateChatViews();

                // Queue for upload
                boolean isStream = false;
                if (saveToDevice) {
                    AttachmentDownloader.getInstance().uploadAndSave(chat, srcFilePath, message, isStream);
                } else {
                    AttachmentDownloader.getInstance().upload(chat, srcFilePath, message, isStream);
                }
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        } finally {
            // The stream is closed on every path, including the size rejection and any failure, so
            // callers must not reuse it after this call.
            try {
                dataStream.close();
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }

    /**
     * Sends a chat message after describing privacy consent when required.
     */
    public void sendMessageWithConsent(final Chat chat, String msg, final int msgType, final boolean isWaitChats, final boolean canQueue, Hashtable privateMessageInfo) {
        boolean isShowAlertDialog;
        boolean hasGdprConfirmation = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);

        isShowAlertDialog = !hasGdprConfirmation;
        ChatMessageBuilder builder;
        if (privateMessageInfo != null) {
            builder = new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), 1, ChatUtils.getSender(), TimeUtils.now().longValue(), TimeUtils.now().longValue(), ChatContracts.MessageStatus.NOTSENT.getValue())
                    .setMessage(msg).setDisplayName(ChatUtils.getDisplayName())
                    .setUniqueId(String.valueOf(TimeUtils.now()))
                    .setMeta(privateMessageInfo);
        } else {
            builder = new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), 1, ChatUtils.getSender(), TimeUtils.now().longValue(), TimeUtils.now().longValue(), ChatContracts.MessageStatus.NOTSENT.getValue())
                    .setMessage(msg).setDisplayName(ChatUtils.getDisplayName())
                    .setUniqueId(String.valueOf(TimeUtils.now()));
        }
        // The message is built before the dialog so the accept listener can save it later. Nothing
        // is stored if the dialog is cancelled or declined.
        final ChatMessage message = builder.build();
        // The consent dialog appears only for type 1 messages while the "chat_gdpr_consent"
        // preference is false. Every other case saves the message at once.
        if (msgType == 1 && isShowAlertDialog) {
            AlertDialog.Builder alertToastBuilder = DialogFactory.createBuilder(N());
            final Activity ctx = N();
            LayoutInflater inflater = ctx.getLayoutInflater();
            View dialoglayout = inflater.inflate(LayoutRes.consentDialog, null);
            alertToastBuilder.t(dialoglayout);
            alertToastBuilder.s(x0(StringRes.consentTitle));
            TextView msgTxt = (TextView) dialoglayout.findViewById(IdRes.consentText);
            msgTxt.setTypeface(UiUtils.getTypeface());
            msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
            String consentMsg = ChatUtils.getConsentMessage();
            if (consentMsg == null || consentMsg.length() <= 0) {
                consentMsg = x0(StringRes.consentMessage);
            }
            final String moreString = x0(StringRes.consentReadMore);
            final String moreUrl = ChatUtils.getConsentUrl();
            if (TextUtils.isEmpty(moreUrl)) {
                msgTxt.setText(consentMsg);
            } else {
                String htmlText = consentMsg + " " + moreString;
                SpannableString linkString = new SpannableString(htmlText);
                ClickableSpan clickToView = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        ChatUtils.openUrl(moreUrl);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(V() != null ? ColorUtils.getAccentColor(V()) : Color.BLACK);
                        ds.setUnderlineText(true);
                    }
                };
                int start = consentMsg.length();
                // The link spans start one past the message to skip the joining space. With
                // consentMsg "Agree?" (6 chars) the text is "Agree? Read more", so both spans
                // cover indexes 7 to 16, which is just "Read more".
                linkString.setSpan(clickToView, start + 1, linkString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkString.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(N())), start + 1, linkString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                msgTxt.setText(linkString);
            }
            String posTxt = ChatUtils.getConsentAcceptText();
            String negTxt = ChatUtils.getConsentDeclineText();
            if (posTxt == null || posTxt.length() <= 0) {
                posTxt = N().getString(StringRes.consentAccept);
            }
            if (negTxt == null || negTxt.length() <= 0) {
                negTxt = N().getString(StringRes.consentDecline);
            }
            alertToastBuilder.p(posTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // Consent is saved before the message, so later sends skip the dialog. The
                    // chat written here is the fragment's field, while routing below uses the chat
                    // parameter.
                    saveGdprConsent();
                    ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
                    final ArticleProvider provider = ArticleProvider.INSTANCE;
                    provider.saveMessage(resolver, message);
                    provider.updateChat(resolver, ChatFragment.this.chat);
                    // When queueing is not allowed and the wait time is positive, the chat is
                    // opened with this message; otherwise confirmThenProceed handles it. The
                    // no-dialog branch makes the same choice.
                    if (!canQueue && ChatUtils.getWaitTime() > 0L) {
                        openChat(chat.getChatId(), chat.getVisitorId(), message.getMessageId());
                    } else {
                        confirmThenProceed(chat, message, isWaitChats, false);
                    }
                    refreshUi();
                }
            });
            alertToastBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // The id is captured when the listener is created and stays fixed for the life of
                // this dialog.
                String acceptMsgID = message.getMessageId();

                @Override
                public void onCancel(DialogInterface dialog) {
                    setTextWithCursor(views.getMessageInput(), acceptMsgID);
                }
            });
            alertToastBuilder.k(negTxt, new DialogInterface.OnClickListener() {
                String acceptMsgID = message.getMessageId();

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setTextWithCursor(views.getMessageInput(), acceptMsgID);
                }
            });
            final AlertDialog alert = alertToastBuilder.a();
            // AlertDialog.getButton returns null until the dialog is shown, so the button colors
            // can only be set from the show listener.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.resolveColor(V(), DrawableIds.dialogButtonColor));
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(V(), DrawableIds.dialogButtonColor));
                }
            });
            alert.show();
        } else {
            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
            ArticleProvider.INSTANCE.saveMessage(resolver, message);
            refreshUi();
            if (!canQueue && ChatUtils.getWaitTime() > 0L) {
                openChat(chat.getChatId(), chat.getVisitorId(), message.getMessageId());
            } else {
                confirmThenProceed(chat, message, isWaitChats, false);
            }
        }
    }

    public void sendImageFile(File imageFile, String fileName, String mimeType, long fileSize) {
        try {
            if (fileSize > 50000000L) {
                Toast.makeText(AppContext.getInstance().getContext(), StringRes.fileSizeExceeded, Toast.LENGTH_SHORT).show();
                return;
            }

            long CHECKSUM = TimeUtils.now();

            FileStorage fileStorage = FileStorage.INSTANCE;
            File destFile = fileStorage.getFile(fileStorage.buildFileName(fileName, CHECKSUM));
            // After a successful rename, the file exists only under the timestamped name in
            // FileStorage.
            imageFile.renameTo(destFile);

            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
            // allocated. If decoding fails, both are -1, and those values reach getDimensions.
            o.inJustDecodeBounds = true;
            o.inInputShareable = false;
            o.inPurgeable = true;
            o.inPreferredConfig = Bitmap.Config.ALPHA_8;
            o.inDither = true;
            BitmapFactory.decodeFile(destFile.getAbsolutePath(), o);

            Hashtable<String, String> dimensions = fileStorage.getDimensions(o.outWidth, o.outHeight);
            Attachment attachment = new Attachment(mimeType, null, dimensions, fileSize, fileName, destFile.getAbsolutePath(), CHECKSUM);
            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();

            // A null chat and status 6 fall through to the single refreshUi at the end. Status 7
            // and the upload branch return early after their own refresh.
            if (chat == null) {
                sendNewMessage(x0(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
            } else if (chat.getStatus() == 7) {
                sendPendingMessage(x0(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
                refreshUi();
                updateChatViews();
                return;
            } else if (chat.getStatus() == 6) {
                sendDirect(x0(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
            } else {
                // Images are sent as type 3, unlike the 7/38/4 mapping in sendStreamAttachment,
                // and always go through upload, never uploadAndSave.
                ChatMessage message = new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), 3, ChatUtils.getSender(), CHECKSUM, CHECKSUM, ChatContracts.MessageStatus.SENDING.getValue())
                        .setDisplayName(ChatUtils.getDisplayName())
                        .setUniqueId(CHECKSUM + "")
                        .setAttachment(attachment)
                        .build();
                ArticleProvider.INSTANCE.insertMessage(resolver, message);
                refreshUi();
                updateChatViews();
                boolean isStream = false;

                AttachmentDownloader.getInstance().upload(chat, destFile.getAbsolutePath(), message, isStream);
                return;
            }
            refreshUi();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void sendPendingImage() {
        try {
            if (ChatState.hasPendingImage && ChatState.pendingImage != null) {
                // The flag is cleared before sending, so a pending image is attempted only once
                // even if sending throws. pendingImage itself is cleared only after sendImageFile
                // returns.
                ChatState.hasPendingImage = false;
                String filename = ChatState.pendingImage.getName();
                File file = FileStorage.INSTANCE.prepareImage(ChatState.pendingImage, filename);
                // The size passed is that of the original pending file, and the MIME type is
                // always "image/jpg".
                sendImageFile(file, filename, "image/jpg", ChatState.pendingImage.length());
                ChatState.pendingImage = null;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void showDeleteChatDialog() {
        String dialogMessage = "" + x0(StringRes.deleteChatMessage);
        ForegroundColorSpan fgcsColor = new ForegroundColorSpan(ColorUtils.resolveColor(V(), android.R.attr.textColorPrimary));
        SpannableStringBuilder spannableDialogMessage = new SpannableStringBuilder(dialogMessage);
        spannableDialogMessage.setSpan(fgcsColor, 0, dialogMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = DialogFactory.createBuilder(N());
        builder.i(spannableDialogMessage);

        builder.o(StringRes.deleteChatConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Without a network the dialog stays open and only a toast is shown.
                if (UiUtils.isNetworkAvailable()) {
                    if (chat != null) {
                        if (ChatState.hasPendingImage) {
                            AppContext.getInstance().clearPendingImage();
                        }

                        // Loading runs on the ConnectionMonitor executor, off the UI thread.
                        // Status 2 loads history; any other status reloads the chat by key. The
                        // chat field is read when the task runs, not when it is submitted.
                        ConnectionMonitor.getInstance().getExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                if (chat.getStatus() == 2) {
                                    new ChatHistoryTask().execute(chat.getChatKey());
                                } else {
                                    new ChatLoadTask(chat.getChatKey(), false).execute();
                                }
                            }
                        });
                    }
                    if (N() != null) {
                        N().invalidateOptionsMenu();
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(AppContext.getInstance().getActivityContext(), StringRes.noNetwork, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.j(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.a();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.resolveColor(V(), DrawableIds.dialogButtonColor));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(V(), DrawableIds.dialogButtonColor));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(UiUtils.getTypeface());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(UiUtils.getTypeface());
            }
        });
        dialog.show();
        // The message TextView is only found after show(), so the typeface is applied once the
        // dialog is up. A null result is skipped.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        Typeface face = UiUtils.getTypeface();
        if (textView != null) {
            textView.setTypeface(face);
        }
    }

    public String getContentMimeType(Uri uri) {
        String result = "";

        // The scheme must be non-null, because this check sits outside the try block. Only "file"
        // and "content" are handled; anything else returns "".
        if (uri.getScheme().equalsIgnoreCase("file")) {
            result = uri.getLastPathSegment();
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.MIME_TYPE};
            Cursor cursor = null;
            try {
                cursor = N().getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
                // On an empty cursor getString throws; the exception is logged and "" is returned.
                // The cursor is always closed.
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            } catch (Exception e) {
                ChatUtils.logException(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }

    public String getMimeType(Uri uri) {
        String mimeType = null;
        // The extension lookup is tried first, lowercased so "PDF" and "pdf" map the same. Only
        // when it finds nothing is the content resolver asked.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            mimeType = getContentMimeType(uri);
        }
        return mimeType;
    }

    public int getPercent() {
        // This is integer division, so 95 ticks gives 9.
        return elapsedTicks / 10;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure fragment
        f2(true);

        // Load and apply language settings
        try {
            String selectedLang = ChatUtils.getLanguage();
            if (selectedLang != null && selectedLang.trim().length() > 0) {
                Locale locale = null;
                // "zh_TW" in any case becomes language "zh" with region "TW". "id" becomes "in",
                // the older code Java and Android use for Indonesian. Any other value is used
                // whole as the language, with no region.
                if (selectedLang.equalsIgnoreCase("zh_TW")
                        || selectedLang.equalsIgnoreCase("zh_tw")) {
                    locale = new Locale("zh", "TW");
                } else if (selectedLang.equalsIgnoreCase("id")) {
                    locale = new Locale("in");
                } else {
                    locale = new Locale(selectedLang);
                }
                // Locale.setDefault changes the default for the whole process, not just this
                // screen. Any failure in this block is logged and creation continues.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                r0().updateConfiguration(config, null);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        // Initialize action bar
        if (N() != null) {
            actionBar = ((AppCompatActivity) N()).getSupportActionBar();
        }
        if (actionBar != null) {
            if (V() != null) {
                actionBar.r(new ColorDrawable(ColorUtils.resolveColor(V(), DrawableIds.toolbarColor)));
            }
            actionBar.u(true);
            actionBar.w(true);
            actionBar.t(true);
            actionBar.A(null);
        }
        // Load chat data
        try {
            loadChatFromArguments();
        } catch (Exception e) {
            isBackEnabled();
        }

        // Cache chat ID
        String chatId = (chat != null) ? chat.getChatId() : "temp_chid";
        if (chat != null) {
            ChatUtils.setCurrentConversationId(chat.getConversationId());
        }
        ChatUtils.setCurrentChatId(chatId);
    }

    public InputStream openUriStream(Uri uri) {
        InputStream in = null;
        try {
            if (uri.toString().startsWith("content://")) {
                in = N().getContentResolver().openInputStream(uri);
            } else {
                in = new FileInputStream(uri.getPath());
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return in;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICKFILE_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String contentMimeType = getMimeType(uri);
                String fileName = FileStorage.INSTANCE.getFileName(uri);
                try {
                    InputStream in = openUriStream(uri);
                    showImagePreview(fileName, contentMimeType, in, uri);
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        } else if (requestCode == IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (ChatSession.cameraImageUri != null) {
                    N().getContentResolver().notifyChange((ChatSession.cameraImageUri), null);
                    File destination;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        destination = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName(ChatSession.cameraImageUri));
                    } else {
                        destination = new File(ChatSession.cameraImageUri.getPath());
                    }
                    // Add Image in Media Store
                    MediaScannerConnection.scanFile(V(), new String[]{destination.getAbsolutePath()},
                            null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                    try {
                        String mimeType = getMimeType(ChatSession.cameraImageUri);
                        long CHECKSUM = TimeUtils.now();
                        String fileName = destination.getName();

                        FileStorage fileStorage = FileStorage.INSTANCE;
                        File imageFile = fileStorage.renameFile(destination, fileStorage.buildFileName(fileName, CHECKSUM));

                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        o.inInputShareable = false;
                        o.inPurgeable = true;
                        o.inPreferredConfig = Bitmap.Config.ALPHA_8;
                        o.inDither = true;
                        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);

                        long fileSize = imageFile.length();
                        // Here the size is checked after the file has been renamed, so an oversize
                        // capture is deleted instead of being left in storage.
                        if (fileSize <= 50000000L) {

                            Hashtable<String, String> dimensions = fileStorage.getDimensions(o.outWidth, o.outHeight);
                            Attachment attachment = new Attachment(mimeType, null, dimensions, fileSize, fileName, imageFile.getAbsolutePath(), CHECKSUM);
                            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();

                            // A null chat and statuses 7 and 6 all reach updateChatViews below.
                            // The upload branch returns after its own refresh.
                            if (chat == null) {
                                sendNewMessage(x0(StringRes.attachmentMessage));
                                TimeUtils.setPendingAttachment(attachment);
                                refreshUi();
                            } else if (chat.getStatus() == 7) {
                                sendPendingMessage(x0(StringRes.attachmentMessage));
                                TimeUtils.setPendingAttachment(attachment);
                                refreshUi();
                            } else if (chat.getStatus() == 6) {
                                sendDirect(x0(StringRes.attachmentMessage));
                                TimeUtils.setPendingAttachment(attachment);
                                refreshUi();
                            } else {
                                ChatMessage message = new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), 3, ChatUtils.getSender(), CHECKSUM, CHECKSUM, ChatContracts.MessageStatus.SENDING.getValue())
                                        .setDisplayName(ChatUtils.getDisplayName())
                                        .setUniqueId(CHECKSUM + "")
                                        .setAttachment(attachment)
                                        .build();
                                ArticleProvider.INSTANCE.insertMessage(resolver, message);
                                refreshUi();
                                updateChatViews();
                                boolean isStream = false;

                                AttachmentDownloader.getInstance().upload(chat, imageFile.getAbsolutePath(), message, isStream);
                                return;
                            }
                            updateChatViews();
                        } else {
                            imageFile.delete();
                            Toast.makeText(AppContext.getInstance().getContext(), StringRes.fileSizeExceeded, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            // Runtime permissions exist from API 23, so only there is the grant rechecked and the
            // picker started directly.
            if (currentapiVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(N(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any MIME type is allowed. CATEGORY_OPENABLE limits results to Uris that can
                    // be opened as streams.
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), PICKFILE_RESULT_CODE);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(N(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                    }
                } else if (!p2(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.handleDeniedPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            } else {
                if (!p2(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.handleDeniedPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_CAMERA_FRAGMENT) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(N(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else if (!p2(Manifest.permission.CAMERA)) {
                    PermissionUtils.handleDeniedPermission(Manifest.permission.CAMERA);
                }
            } else {
                if (!p2(Manifest.permission.CAMERA)) {
                    PermissionUtils.handleDeniedPermission(Manifest.permission.CAMERA);
                }
            }
        }
    }

    public void launchCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String filename = "photo_" + TimeUtils.now() + ".jpg";
            File imagefile = FileStorage.INSTANCE.getFile(filename);
            // Any file left with the same name is replaced by a new empty one, so the camera
            // writes into a fresh file.
            if (imagefile.exists()) {
                imagefile.delete();
            }
            imagefile.createNewFile();
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = FileProvider.getUriForFile(V(), V().getPackageName() + ".siqfileprovider", imagefile);
            } else {
                imageUri = Uri.fromFile(imagefile);
            }
            // Kept in ChatSession so the IMAGE_CAPTURE branch of onActivityResult can find the
            // file the camera wrote to.
            ChatSession.cameraImageUri = imageUri;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(cameraIntent, IMAGE_CAPTURE);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(N(), StringRes.noCameraApp, Toast.LENGTH_SHORT).show();
        } catch (SecurityException se) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(N(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
