/*
 * Runs one conversation screen on the visitor side. It loads a chat from the fragment arguments,
 * shows its stored messages in a reversed list, and sends typed text, cards, actions, attachments
 * and voice notes down the path that fits the chat's numeric status. The chat field is the shared
 * state. It is reloaded from the content provider when the "receivelivechat" local broadcast
 * reports a change, and each write through ArticleProvider is followed by refreshUi and
 * updateChatViews so the header, banners, timers and input match the stored row. Sends run on
 * tasks, threads or the connection executor, and view updates are posted back to the main thread.
 * The lifecycle sets the order: onCreateView builds the views and the main-looper handler,
 * onActivityCreated loads the chat, onResume registers the receiver and restarts timers, and
 * onPause undoes this.
 */
package app.chat.ui2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.articles.AttachmentDownloader;
import app.articles.AudioPlayer;
import app.articles.CardMapper;
import app.articles.ChatConfig;
import app.articles.ChatDownloadManager;
import app.articles.ChatFetchTask;
import app.articles.ChatHelper;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.CustomTypefaceSpan;
import app.articles.DialogFactory;
import app.articles.FileStorage;
import app.articles.OperationHelper;
import app.articles.PermissionUtils;
import app.articles.SendTask;

import app.chat.display.ChatDisplay;

import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;
import app.chat.listeners.ChatActionListener2;
import app.chat.listeners.ChatCallback;
import app.chat.listeners.ChatEventListener;
import app.chat.listeners.ChatInputListener;
import app.chat.listeners.ChatUiListener;

import app.chat.messaging.ActionRequest;
import app.chat.messaging.ChatHistoryTask;
import app.chat.messaging.ChatLoadTask;
import app.chat.messaging.DraftSender;
import app.chat.messaging.QuestionTask;
import app.chat.messaging.SendMessageThread;
import app.chat.messaging.SyncThread;
import app.chat.messaging.TranslationTask;
import app.chat.network.MessageSender;

import app.chat.views.ChatTimer;
import app.chat.views.ChatViews;
import app.chat.views.Composer;
import app.chat.views.EndWaitingTimer;

import app.emoji.EmojiManager;

import app.models.ActionPayload;
import app.models.AgentInfo;
import app.models.Attachment;
import app.models.Chat;
import app.models.ChatAgent;
import app.models.ChatDepartment;
import app.models.ChatMessage;
import app.models.ChatMessageBuilder;
import app.models.MenuOption;

import app.network.ErrorCode;

import app.resources.AppContext;
import app.resources.AttrRes;
import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import app.utils.DrawableUtils;
import app.utils.TimeUtils;
import app.utils.UiUtils;

import adapter.OptionsAdapter;
import adapters.AgentListAdapter;
import broadcast.LocalBroadcasts;
import core.NotificationUtils;
import network.ConnectionMonitor;
import network.MessageSyncTask;
import network.OperationTask;
import requests.OpenChatRequest;
import requests.SendEmailsRequest;
import requests.TransferRequest;
import state.ChatState;
import utils.ActionRouter;
import widgets.OptionsDialog;

import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import pex.core.Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Chat screen for a single conversation, acting as the listener for input, actions, UI events and
 * operation callbacks. Most behaviour branches on the chat's status value, and a null chat means
 * no conversation exists yet.
 */
public class ChatFragment extends BaseArticlesFragment implements View.OnClickListener, TextWatcher, ActionHandler, ChatInputListener, View.OnTouchListener, ChatActionListener, ChatUiListener, ChatEventListener, ChatActionListener2, ChatCallback {

    // Constants
    private static final int IMAGE_CAPTURE = 1;
    /**
     * Request codes go out through startActivityForResult, requestPermissions and the rationale
     * dialogs, and come back to onActivityResult and onRequestPermissionsResult, which branch on
     * them. Each value must stay distinct from the others and from the inline audio code 305,
     * because the camera result and the picker result share onActivityResult.
     */
    private static final int PICKFILE_RESULT_CODE = 0;
    private static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 301;
    private static final int PERMISSION_REQUEST_CODE_CAMERA_FRAGMENT = 302;
  /**
   * sendPendingMessage writes the visitor message time under this key. sendProactiveQuestion reads
   * the same key by its literal string, so a rename here must be repeated there.
   */
  private static final String PREF_PROACTIVE_TIME = "proactive_question_time";

    /**
     * Created in initChat. While isBusy is set it posts message 0 to itself every 100 ms to
     * advance the recording label and tick count.
     */
    private ChatHandler messageHandler;
    /**
     * Local chat id taken from the arguments or from the latest reload. The receiver compares a
     * broadcast's "chid" against it before replacing chat with the stored row.
     */
    private String chatId;
  /** Conversation id generated for a new chat. */
  private String conversationId;
  /** UI view references for the conversation screen. */
  private ChatViews views;
    /**
     * Reverse layout, so adapter position 0 is the newest message and scrollToPosition(0) jumps to
     * the latest one. A new manager is installed when a chat ends, and refreshUi and the adapter
     * read its reverse flag, so it must be set before refreshUi first runs.
     */
    private LinearLayoutManager layoutManager;
  /** Chat display Adapter */
  private ChatDisplay messageAdapter;
  /**
   * Current chat
   */
  private Chat chat;
    /**
     * Taken from the hosting AppCompatActivity in onCreate. The title logic in updateTitle and the
     * typing subtitle in the receiver both write to it.
     */
    private ActionBar actionBar;
    /**
     * A RefreshHandler created in initChat. isAwaitingReply sends it message 0 to run
     * updateChatViews again once a pending action's wait runs out, and the transfer card posts its
     * error toasts through it.
     */
    private Handler handler;
    /**
     * A DraftWatcherHandler. onTextChanged kicks it for chats with status 2, and after that it
     * reposts itself every 3 seconds until stopSyncHandler removes its messages.
     */
    public Handler typingHandler;
    /**
     * Bound to the main looper in onCreateView. refreshSendButton runs on an executor thread and
     * uses it to apply the button state on the main thread.
     */
    private Handler uiHandler;
    /**
     * End-chat countdown made by startEndChatCountdown. It is cancelled before a replacement
     * starts, when the chat ends, on the "endchattimer" broadcast, and in onPause.
     */
    private Composer composer;
  /** Wait timer of the current chat. */
  private ChatTimer questionTimer;
    /**
     * Countdown made by startCountdown. Each call replaces it, and it is cancelled on pause, at
     * the end of the chat, or when a refresh carries the "EndWaitingTimer" extra.
     */
    private EndWaitingTimer endWaitingTimer;
    private ChatHelper chatHelper;
    /**
     * Recorder for the voice note in progress. startVoiceRecording creates it and
     * stopVoiceRecording stops, releases and nulls it, so onTouch's move handling only touches it
     * while a recording is active.
     */
    private ChatConfig voiceRecorder;
    private ActionRouter actionRouter;
    /**
     * Last text sent as a typing draft. Every send resets it to "", and onTextChanged only kicks
     * the draft watcher while it is empty, so the watcher is restarted once per send rather than
     * on every keystroke.
     */
    private String lastSentDraft = "";
  /** Uri of the recorded voice message file. */
  private Uri attachmentUri = null;
  /**
   * Set by startVoiceRecording and cleared by stopVoiceRecording. updateChatViews leaves the input
   * and voice layouts alone while it is set, and onTouch reads it on ACTION_UP to decide whether
   * anything is uploaded.
   */
  private boolean recording = false;
    private boolean toggled = false;
    // raw x position where the swipe on the send button started
    private int swipeStartX = 0;
    // swipe distance at which the recording gets cancelled
    private int swipeCancelDistance = 0;
    private int unreadBadge = 0;
    /**
     * Wall-clock time the recording started. ChatHandler subtracts it from the current time to
     * build the elapsed label.
     */
    private long recordStartTime = 0L;
    /**
     * elapsedTicks counts ChatHandler's 100 ms ticks, so getElapsedSeconds is elapsedTicks / 10.
     * With maxTicks at 3600 a recording stops after 3600 ticks, which is 360 seconds, when
     * ChatHandler sends a synthetic ACTION_UP to the send button.
     */
    private int elapsedTicks = 0, maxTicks = 3600;
    /**
     * Gates ChatHandler's ticking. startRecordTimer sets it and resetRecording clears it.
     */
    private boolean isBusy = false;
    private boolean endTimerStarted = false;
    /**
     * Kept as a field so the option click listener, which is created before the dialog, can
     * dismiss the attach menu after handling a choice.
     */
    private AlertDialog chooserDialog = null;
	private String pendingText;
	/**
	 * submitMessage hands a message to MessageSender only when the target's session id differs
	 * from this one, and then stores the id. The same session is therefore not submitted twice
	 * from this fragment.
	 */
	private String lastSentSessionId = null;
	private boolean firstLoad = true;
    private String lastChatId = null;
  /**
   * For a chat with status 3 or 4, updateChatViews hides the input and offers reopen only while
   * this is true. The reopen button sets it to false so later redraws keep the restored input
   * visible, and both send paths set it back to true.
   */
  private boolean inputEnabled = true;
    /**
     * Handles the "receivelivechat" local broadcasts between onResume and onPause. The "message"
     * extra picks the action. Only "refreshchat" works with chat ids, "refreshchatlist" always
     * redraws, and every other action is ignored once the current chat has status 4.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getStringExtra("message");
            if (action != null && action.equalsIgnoreCase("refreshchat")) {
                String chid = intent.getStringExtra("chid");
                String convid = intent.getStringExtra("conversation_id");
                // Status before any reload, so a change into status 4 can be detected further down
                // and the history loaded only on that change.
                int oldStatus = -1;
                if (chid != null) {
                    if (chat != null) {
                        oldStatus = chat.getStatus();
                    }
                    // Reload when the broadcast names this chat id, or when this screen still
                    // shows a temp chat, the broadcast carries no conversation id and offline mode
                    // is off. In the second case the temp chat is replaced by the stored chat that
                    // the broadcast names.
                    if ((chatId != null && chatId.equals(chid)) || (chat != null && (convid==null) && (chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid"))&&!ChatUtils.isOfflineMode())) {
                        // A "sentmail" broadcast only reports the email result below, so the chat
                        // is not reloaded for it.
                        if (!intent.hasExtra("sentmail")) {
                            Chat storedChat = ChatUtils.getChat(chid);
                            // A missing stored row keeps the chat object already held instead of
                            // setting it to null.
                            if (storedChat != null) {
                                chat = storedChat;
                            }
                            ChatUtils.refreshChat(chid);
                            if (chat != null && chat.getChatId() != null) {
                                chatId = chat.getChatId();
                            }
                        }
                    }
                    // Match by conversation id as well. updateChatId gives a chat a new local id
                    // while its conversation id stays, so a broadcast can still reach the right
                    // chat this way.
                    if (convid!=null&&!convid.isEmpty()&&((conversationId!=null&&conversationId.equals(convid))||(chat!=null&&chat.getConversationId()!=null&&chat.getConversationId().equalsIgnoreCase(convid)))) {
                        Chat storedChat = ChatUtils.getChatByConversationId(convid);
                        if (storedChat != null) {
                            chat = storedChat;
                        }
                        if (chat != null && chat.getChatId() != null) {
                            chatId = chat.getChatId();
                        }
                    }
                    // Everything below acts only when the broadcast's chid, compared ignoring
                    // case, is the chat now shown. Otherwise only the "offlinecase" branch at the
                    // end can act.
                    if (chat != null && chid.equalsIgnoreCase(chat.getChatId())) {
                        // The history is fetched once, on the transition into status 4, and not on
                        // every later refresh of an ended chat.
                        if (chat.getStatus() == 4 && oldStatus != chat.getStatus()) {
                            loadChatHistory();
                        }
                        updateTitle();
                        // Read again after updateTitle so the branches below use the stored copy.
                        // A missing row keeps the current object.
                        Chat storedChat = ChatUtils.getChat(chid);
                        if (storedChat != null) {
                            chat = storedChat;
                        }
                        // End of chat: all three timers are cancelled and the keyboard is hidden
                        // before setupChat redraws the input for the ended state. A new reverse
                        // layout manager replaces any scroll state from the live chat, and the
                        // list returns to the newest message.
                        if (intent.hasExtra("endchat")) {
                            views.getCountdownLayout().setVisibility(View.GONE);
                            if (endWaitingTimer != null) {
                                endWaitingTimer.cancel();
                            }
                            if (composer != null) {
                                composer.cancel();
                            }
                            if (questionTimer != null) {
                                questionTimer.cancel();
                            }
                            ChatUtils.hideKeyboard(views.getMessageInput());
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                            views.getMessageList().setLayoutManager(layoutManager);
                            setupChat();
                            if (messageAdapter != null) {
                                layoutManager.scrollToPosition(0);
                            }
                        } else if (intent.hasExtra("sentmail")) {
                            // The boolean value of "sentmail" picks the success or failure toast.
                            // A missing value counts as failure.
                            int resId;
                            if (intent.getBooleanExtra("sentmail", false)) {
                                resId = StringRes.mailSent;
                            } else {
                                resId = StringRes.mailNotSent;
                            }
                            Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
                            refreshUi();
                        } else {
                            // The wait countdown starts only when both a queue start time and a
                            // configured waiting time are positive. Otherwise a chat that is no
                            // longer queued has its countdown hidden and its wait timer stopped,
                            // and a queued one is left as it is.
                            if (intent.hasExtra("StartWaitingTimer")) {
                                if (chat != null) {
                                    if (chat.getQueueStartTime() > 0 && ChatUtils.getWaitingTime() > 0) {
                                        startCountdown(chat.getQueueStartTime(), ChatUtils.getWaitingTime());
                                    } else if (!chat.isQueued()) {
                                        views.getCountdownContainer().setVisibility(View.GONE);
                                        if (questionTimer != null) {
                                            questionTimer.cancel();
                                        }
                                    }
                                }
                            } else if (intent.hasExtra("EndWaitingTimer")) {
                                if (endWaitingTimer != null) {
                                    endWaitingTimer.cancel();
                                }
                            }
                            // Every refresh that is not an end or a mail result finishes with a
                            // full setupChat redraw.
                            setupChat();
                        }
                        // Translation notice. With translation mode 2 the dialog cannot be
                        // cancelled and each button answers through TranslationTask with true or
                        // false. In any other mode only an accept button is shown, and it sends
                        // nothing.
                        if (intent.getBooleanExtra("istranslated", false)) {
                            final String lang = intent.getStringExtra("lang");
                            AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            View dialogView = inflater.inflate(LayoutRes.dialogWithLink, null);
                            builder.setView(dialogView);
                            builder.setTitle(getString(StringRes.translationDialogTitle));
                            TextView textView = dialogView.findViewById(IdRes.dialogMessage);
                            textView.setTypeface(UiUtils.getRegularTypeface());
                            textView.setMovementMethod(LinkMovementMethod.getInstance());

                            String fullText = getString(StringRes.translationDialogMessage);
                            String linkText = getString(StringRes.linkLabel);
                            String url = ChatUtils.getTranslationInfoUrl();

                            if (TextUtils.isEmpty(url)) {
                                textView.setText(fullText);
                            } else {
                                // The link label follows the message after one space, so both
                                // spans start at fullText.length() + 1. Example: a 20-character
                                // message and a 4-character label give a 25-character string, and
                                // the link covers indexes 21 to 25.
                                SpannableString spannable = new SpannableString(fullText + " " + linkText);
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    @Override
                                    public void onClick(@NonNull View widget) {
                                        ChatUtils.openUrl(url);
                                    }

                                    @Override
                                    public void updateDrawState(@NonNull TextPaint ds) {
                                        super.updateDrawState(ds);
                                        ds.setColor(ColorUtils.getAccentColor(getActivity()));
                                        ds.setUnderlineText(true);
                                    }
                                };

                                spannable.setSpan(clickableSpan, fullText.length() + 1, spannable.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                ForegroundColorSpan colorSpan =
                                    new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity()));
                                spannable.setSpan(colorSpan, fullText.length() + 1, spannable.length(),
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                textView.setText(spannable);
                            }
                            builder.setPositiveButton(StringRes.dialogAccept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ChatUtils.getTranslationMode() == 2)
                                        new TranslationTask(chat.getSessionId(), lang, true).execute();
                                }
                            });
                            if (ChatUtils.getTranslationMode() == 2) {
                                builder.setCancelable(false);
                                builder.setNegativeButton(StringRes.dialogDecline, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new TranslationTask(chat.getSessionId(), lang, false).execute();
                                    }
                                });
                            }
                            final AlertDialog alert = builder.create();
                            // Button colours are set in the show listener because getButton
                            // returns the dialog's buttons only once the dialog has been shown.
                            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setTextColor(
                                            ColorUtils.getAccentColor(getActivity()));
                                }
                            });
                            // Touching outside does not close the notice, so the user answers
                            // through the buttons.
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                        }
                    } else {
                        // This branch runs when the broadcast is for a different chat or no chat
                        // is shown. It acts only with the "offlinecase" extra, and then that chat
                        // replaces the one on screen and everything is redrawn.
                        if (intent.hasExtra("offlinecase")) {
                            chat = ChatUtils.getChat(chid);
                            setupChat();
                        }
                    }
                }
            } else if (action != null && action.equalsIgnoreCase("refreshchatlist")) {
                // Redraws the header, banners and input state without reloading the chat.
                refreshUi();
                updateChatViews();
            } else {
                // The other actions are ignored for a chat with status 4. A null chat or any other
                // status goes on.
                if ((chat == null || chat != null && chat.getStatus() != 4)) {
                    if (action.equalsIgnoreCase("closeui")) {
                        try {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                    } else if (action.equalsIgnoreCase("checkandshareScreenshot")) {
                        sendPendingImage();
                    } else if (action.equalsIgnoreCase("setTitle")) {
                        updateTitle();
                    } else if (action.equalsIgnoreCase("chattimerstart")) {
                        // Start time and duration arrive as strings and are parsed. The countdown
                        // is started, and then a "refreshchat" for the same chid is broadcast so
                        // this receiver redraws the chat with the countdown running.
                        long starttime = ChatUtils.parseLong(intent.getStringExtra("endtimerstart"));
                        int time = ChatUtils.parseInt(intent.getStringExtra("endtimertime"));
                        String chid = intent.getStringExtra("chid");
                        startEndChatCountdown(starttime, time);
                        Intent refreshIntent = new Intent("receivelivechat");
                        refreshIntent.putExtra("message", "refreshchat");
                        refreshIntent.putExtra("chid", chid);
                        LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(refreshIntent);
                    } else if (action.equalsIgnoreCase("endchattimer")) {
                        views.getCountdownLayout().setVisibility(View.GONE);
                        if (composer != null) {
                            composer.cancel();
                        }
                        refreshUi();
                    } else if (action.equalsIgnoreCase("ontyping")) {
                        String chid = intent.getStringExtra("chid");
                        boolean typing = intent.getBooleanExtra("typing", false);
                        // The typing subtitle appears only for the current chat's remote id, only
                        // while typing is true, and never in status 3 or 4. Any other typing
                        // broadcast clears the subtitle.
                        if (chid != null && chat != null && chid.equalsIgnoreCase(chat.getRemoteChatId()) && typing
                            && chat.getStatus() != 4 && chat.getStatus() != 3) {
                            actionBar.setSubtitle(StringRes.typingIndicator);
                        } else {
                            actionBar.setSubtitle(null);
                        }
                    } else if (action.equalsIgnoreCase("onInvalidOperation")) {
                        lastChatId = null;
                        Toast.makeText(AppContext.getInstance().getContext(), StringRes.invalidOperation, Toast.LENGTH_SHORT).show();
                        refreshUi();
                    } else if (action.equalsIgnoreCase("wmsconnect")) {
                        // On reconnect the send button is checked again off the main thread, the
                        // attach button is redrawn, and any typing subtitle left over is cleared.
                        refreshAsync(false);
                        updateAttachButton();
                        actionBar.setSubtitle(null);
                        refreshUi();
                    } else if (action.equalsIgnoreCase("networkstatus")) {
                        updateChatViews();
                    }
                }
            }
        }
    };

    /**
     * Shows the attach button at 50 dp when attachments are enabled and collapses it to zero width
     * otherwise. When it is shown but input is disabled, its listener, click state and background
     * are removed and the icon is dimmed to 0.38 alpha. The tint colour resource follows the same
     * enabled flag.
     */
    private void updateAttachButton() {
        if (isAttachmentEnabled()) {
            views.getAttachButton().getLayoutParams().width = UiUtils.dpToPx(50);
            boolean isEnabled = isInputEnabled();
            if (isEnabled) {
                views.getAttachButton().setOnClickListener(this);
                ChatUtils.setSelectableBackground(views.getAttachButton());

                views.getAttachImage().setAlpha(1.0f);
            } else {
                views.getAttachButton().setOnClickListener(null);
                views.getAttachButton().setClickable(false);
                views.getAttachButton().setBackgroundResource(0);

                views.getAttachImage().setAlpha(0.38f);
            }
            // The colour filter needs a context, so it is skipped after the fragment has been
            // detached.
            if (getContext() != null) {
                views.getAttachImage().getDrawable().setColorFilter(ColorUtils.resolveColor(getContext(),
                                                                    (isEnabled ? DrawableIds.attachEnabled : DrawableIds.attachDisabled)),
                                                          PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            views.getAttachButton().getLayoutParams().width = UiUtils.dpToPx(0);
            views.getAttachButton().setOnClickListener(null);
            views.getAttachButton().setClickable(false);
            views.getAttachButton().setBackgroundResource(0);
        }
    }

    /**
     * Consent prompt shown before typed text is sent. Accept runs the given listener. Decline or
     * cancel puts the text back into the input with the cursor at the end, so the typed message is
     * not lost.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(LayoutRes.dialogWithLink, null);
        builder.setView(dialogView);
        builder.setTitle(getString(StringRes.consentTitle));
        TextView textView = dialogView.findViewById(IdRes.dialogMessage);
        textView.setTypeface(UiUtils.getRegularTypeface());
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String fullText = getString(StringRes.consentMessage);
        String linkText = getString(StringRes.linkLabel);
        final String url = ChatUtils.getPrivacyPolicyUrl();
        if (TextUtils.isEmpty(url)) {
            textView.setText(fullText);
        } else {
            // Same layout as the other link dialogs: the message, one space, then the link label,
            // which carries both the click span and the colour span.
            SpannableString spannable = new SpannableString(fullText + " " + linkText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ChatUtils.openUrl(url);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.BLACK);
                    ds.setUnderlineText(true);
                }
            };
            spannable.setSpan(clickableSpan,
                              fullText.length() + 1,
                              spannable.length(),
                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan =
                new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity()));
            spannable.setSpan(
                colorSpan, fullText.length() + 1, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            textView.setText(spannable);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                setTextWithCursor(views.getMessageInput(), text);
            }
        });
        // The caller's listener decides what accepting does. Every caller shown saves consent
        // inside it before sending.
        builder.setPositiveButton(StringRes.dialogAccept, listener);
        builder.setNegativeButton(StringRes.dialogDecline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setTextWithCursor(views.getMessageInput(), text);
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ColorUtils.resolveColor(getContext(),
                                                 DrawableIds.dialogButton));
                alert.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ColorUtils.resolveColor(getContext(),
                                                 DrawableIds.dialogButton));
            }
        });
        alert.show();
    }

    /**
     * Consent is recorded once for the app under "chat_gdpr_consent", which confirmConsent and
     * sendMessageWithConsent read back. The current chat is saved too, so its in-memory changes
     * are stored.
     */
    private void saveGdprConsent() {
        SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
        editor.putBoolean("chat_gdpr_consent", true);
        editor.apply();
        if (chat != null) {
            ArticleProvider.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
        }
    }

    /**
     * The SDK must be enabled, and either the session allows messaging or the chat is not in
     * status 3, 4, 6 or 7. Input is then refused while a reply is awaited, in offline mode, for a
     * chat still on "temp_chid", or when the last message has type 23. Example: in a bot chat
     * whose last message came from the user, isAwaitingReply is true, so this returns false.
     */
    private boolean isInputEnabled() {
        boolean isEnabled = UiUtils.isSdkEnabled();
        if (isEnabled) {
            isEnabled = ChatSession.isMessagingAllowed() ||
                (chat != null && chat.getStatus() != 7 && chat.getStatus() != 6 &&
                    (chat.getStatus() != 3) && chat.getStatus() != 4);
            if (isEnabled) {
                isEnabled = !isAwaitingReply();
                if (isEnabled) {
                    // Once the result is false here, the type 23 check below can only keep it
                    // false.
                    if (ChatUtils.isOfflineMode() || chat != null &&
                        "temp_chid".equalsIgnoreCase(chat.getChatId())) {
                        isEnabled = false;
                    }
                    if (chat != null) {
                        ChatMessage chatMessage = ChatUtils.getLastMessage(chat.getChatId());
                        if (chatMessage != null && chatMessage.getType() == 23) {
                            isEnabled = false;
                        }
                    }
                }
            }
        }
        return isEnabled;
    }
    /**
     * The cursor is placed after the last character so further typing appends to the restored
     * text.
     */
    private void setTextWithCursor(EditText input, String text) {
        input.setText(text);
        input.setSelection(input.length());
    }
    /**
     * Send availability uses exactly the rules of isInputEnabled.
     */
    private boolean isSendEnabled() {
        return isInputEnabled();
    }


    /**
     * canSendMessage and isSendEnabled read the provider, so they run on the connection monitor's
     * executor, and refreshSendButton posts the view change back through uiHandler. forceDisabled
     * true dims the button whatever the input holds.
     */
    private void refreshAsync(boolean forceDisabled) {
        ConnectionMonitor.getInstance().getExecutor().submit(() -> refreshSendButton(forceDisabled));
    }

    /**
     * Without a chat, sending needs a sender id and non-blank input. With a chat, offline mode or
     * status 6 needs only non-blank input, and any other status also needs a CONNECTED state. An
     * awaited reply then blocks. A blocked chat with status 1 is let through again when a sender
     * id and text exist. Every other blocked status is refused.
     */
    private boolean canSendMessage() {
        boolean isEnabled = UiUtils.isSdkEnabled();
        if (!isEnabled) {
            return false;
        }
        if (chat == null) {
            return ChatUtils.getSender() != null && views.getMessageInput().getText().toString()
                .trim()
                .length() > 0;
        }
        isEnabled = (ChatUtils.isOfflineMode() || chat.getStatus() == 6 ?
            views.getMessageInput().getText().toString().trim().length() > 0 :
            (ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED &&
                views.getMessageInput().getText().toString().trim().length() > 0));
        if (isEnabled) {
            isEnabled = !isAwaitingReply();
        }
        if (!isEnabled) {
            if (chat.getStatus() != 1) {
                return false;
            }
            // Status 1 can queue text while disconnected, so only the sender id and non-blank
            // input are checked here.
            return ChatUtils.getSender() != null && views.getMessageInput().getText().toString().trim().length() > 0;
        }
        // A chat with no stored messages yet can always send.
        ChatMessage chatMessage = ChatUtils.getLastMessage(chat.getChatId());
        if (chatMessage == null) {
            return true;
        }
        String visitorId = ChatUtils.getSender();
        // Falls through to the timed check below when the last message has type 23, or when
        // offline mode is on and that message is the visitor's own. Example: an own message with
        // time 1,000,000 allows sending once now passes 1,030,000.
        if ((!ChatUtils.isOfflineMode() || visitorId == null ||
            !visitorId.equalsIgnoreCase(chatMessage.getSenderKey())) &&
            chatMessage.getType() != 23) {
            return true;
        }
        // Sending is held back until 30 seconds after the visitor's own last message
        return visitorId != null && visitorId.equalsIgnoreCase(chatMessage.getSenderKey()) &&
            ChatSession.getActiveSession() != null &&
            chatMessage.getTime() + 30 * 1000L < TimeUtils.now();
    }

    private boolean isAttachmentEnabled() {
        return ChatUtils.isAttachmentEnabled();
    }

    /**
     * The send button doubles as the voice record button when attachments and file sharing are
     * enabled and the input is blank. updateSendButtonState switches the icon and the touch
     * handling on this value.
     */
    private boolean isVoiceButtonShown() {
        return isAttachmentEnabled() && isInputEmpty() && ChatUtils.isFileSharingEnabled();
    }

    /**
     * Consent mode 1 with no stored consent shows the consent dialog before joining. Accept calls
     * openChat(Chat), which saves consent and sends the proactive question. Decline stores the
     * chat with status 7 and an empty question. Any other mode, or consent given earlier, joins at
     * once.
     */
    private void confirmConsent(final Chat chat, int type) {
        boolean isSelected = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);

        if (type == 1 && !isSelected) {
            // Build and show the AlertDialog
            AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(LayoutRes.dialogWithLink, null);
            builder.setView(dialogView);
            builder.setTitle(getString(StringRes.consentTitle));

            // Get the TextView for the message and set the movement method for clickable links
            TextView textView = dialogView.findViewById(IdRes.dialogMessage);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            String fullText = getString(StringRes.consentMessage);
            String linkText = getString(StringRes.linkLabel);
            final String url = ChatUtils.getPrivacyPolicyUrl();
            if (TextUtils.isEmpty(url)) {
                textView.setText(fullText);
            } else {
                SpannableString spannable = new SpannableString(fullText + " " + linkText);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        ChatUtils.openUrl(url);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.BLACK); // Set text color
                        ds.setUnderlineText(true); // Underline text
                    }
                };
                spannable.setSpan(clickableSpan,
                                  fullText.length() + 1,
                                  spannable.length(),
                                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan colorSpan =
                    new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity()));
                spannable.setSpan(colorSpan,
                                  fullText.length() + 1,
                                  spannable.length(),
                                  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textView.setText(spannable);
            }
            builder.setPositiveButton(StringRes.dialogAccept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openChat(chat);
                }
            });
            builder.setNegativeButton(StringRes.dialogDecline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The declined chat keeps status 7, so a later attempt comes back through the
                    // status 7 paths.
                    chat.setStatus(7);
                    chat.setQuestion("");
                    ContentResolver contentResolver =
                        AppContext.getInstance().getContext().getContentResolver();
                    ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(
                            ColorUtils.getAccentColor(getContext()));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(
                            ColorUtils.getAccentColor(getContext()));
                }
            });
            alert.show();
        } else {
            openChat(chat);
        }
    }

    /**
     * Sits in front of submitMessage. When consent is required, declining puts the message text
     * back into the input, and accepting saves consent before submitting. The two booleans go to
     * submitMessage unchanged as its isEmpty and savedLocally flags.
     */
    private void confirmThenProceed(final Chat chat, final ChatMessage message, boolean canShowPopup, boolean isOpenedInStartChatScreen) {
        if (ChatUtils.isConsentRequired()) {
            showConfirmDialog(message.getMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveGdprConsent();
                    submitMessage(chat, message, canShowPopup, isOpenedInStartChatScreen);
                }
            });
        } else {
            submitMessage(chat, message, canShowPopup, isOpenedInStartChatScreen);
        }
    }

    /**
     * Reads this chat's last message for the visitor and decides whether the visitor must wait. In
     * a bot chat a type 5 message never waits. A user message waits, a pending action waits for
     * three minutes from its time, an active action waits, and a hidden message or an unresolved
     * "wait_for_user_input" action waits. Outside bot chats only the last three rules count.
     * Status 3 or 4 always ends as false.
     */
    private boolean isAwaitingReply() {
        boolean awaiting = false;
        // layoutManager is null until initChat runs, so calls made before the list exists report
        // no wait.
        if (chat != null && layoutManager != null) {
            Cursor cur = ChatUtils.queryLastMessage(chat.getChatId(), chat.getVisitorId());

            if (cur != null) {
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    ChatMessage msg = new ChatMessage(cur);

                    if (chat.isBotChat()) {
                        if (msg.getType() == 5) {
                            awaiting = false;

                        } else {
                            if (msg.isFromUser()) {
                                awaiting = true;

                            } else if (msg.getAction() != null && msg.getAction().getActionState() != null && msg.getAction().getActionState().equalsIgnoreCase("pending")) {
                                long timeSince = TimeUtils.now() - msg.getTime();

                                // A pending action is awaited for three minutes; re-check when that time runs out
                                if (timeSince < 180000L) {
                                    awaiting = true;
                                    // Clearing earlier messages keeps a single re-check queued,
                                    // and RefreshHandler runs updateChatViews when it fires.
                                    // Example: a pending action 60,000 ms old schedules the
                                    // re-check 120,000 ms later, and the input is enabled again
                                    // then.
                                    handler.removeMessages(0);
                                    handler.sendEmptyMessageDelayed(0, 180000L - timeSince);

                                } else {
                                    awaiting = false;
                                }
                            } else if (msg.getAction() != null && msg.getAction().isActive()) {
                                awaiting = true;
                            }

                            // Applied after the rules above, so a hidden message or an unresolved
                            // input request makes the visitor wait even after a user message or a
                            // pending action older than three minutes.
                            if (msg.isHidden() || ((msg.getAction() != null && msg.getAction().getActionType() != null && msg.getAction().getActionType().equalsIgnoreCase("wait_for_user_input") && !msg.getAction().isResolved()))) {
                                awaiting = true;
                            }
                        }

                    } else {
                        awaiting = msg.isHidden() || (msg.getAction() != null && msg.getAction().isActive()) || (msg.getAction() != null && msg.getAction().getActionType() != null && msg.getAction().getActionType().equalsIgnoreCase("wait_for_user_input") && !msg.getAction().isResolved());
                    }
                }
                cur.close();
            }
        }

        if (awaiting && (chat == null || (chat.getStatus() != 4 && chat.getStatus() != 3))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Single-button message dialog whose text keeps clickable links. Colours are read through a
     * context wrapped in the dialog theme so they match the dialog rather than the fragment.
     * onDismiss also runs after the button is pressed, because pressing the button dismisses the
     * dialog.
     */
    private void showMessageDialog(String message, String buttonLabel, DialogInterface.OnClickListener onOkay, DialogInterface.OnDismissListener onDismiss) {
        Context bottomSheetContext = new ContextThemeWrapper(getContext(), DialogFactory.getDialogTheme());
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        View root = getLayoutInflater().inflate(LayoutRes.messageDialog, null);
        builder.setView(root);
        TextView messageView = (TextView) root.findViewById(IdRes.messageText);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setTypeface(UiUtils.getRegularTypeface());
        messageView.setText(message);
        messageView.setTextColor(ColorUtils.getColor(bottomSheetContext, DrawableIds.dialogTextColor));
        builder.setPositiveButton(buttonLabel, onOkay);
        AlertDialog alert = builder.create();
        alert.setOnShowListener(dialog -> {
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(bottomSheetContext, DrawableIds.accentColor));
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(ColorUtils.getColor(bottomSheetContext, DrawableIds.accentColor));
            positiveButton.setAllCaps(false);
        });

        alert.setOnDismissListener(onDismiss);
        alert.show();
    }

    /**
     * Picks the agent for a new conversation and passes the question to sendMessageWithConsent. It
     * reuses the given chat or a temp chat. An agent id already on the chat is used. A single
     * available agent is stored and used. Several agents open a chooser, and the send happens on
     * selection. No agent with status 5 moves the chat to status 6 and drops its type 1 messages.
     * In every other case the chat and its messages are deleted and the session is cleared.
     */
    private void resolveConversation(Chat restoredChat, String question, Hashtable extraDetails) {
        ContentResolver resolver = getActivity().getContentResolver();
        chat = restoredChat != null ? restoredChat : ChatUtils.createTempChat("temp_chid");
        if (chat == null) {
            chat = ChatUtils.createTempChat("trigger_temp_chid");
        }

        if (chat != null) {
            chat.setQuestion(question);
            // Offline mode keeps the chat in memory only, and every save in this method is skipped
            // while it holds.
            boolean offline = ChatUtils.isOfflineMode();
            if (!offline) {
                ArticleProvider.INSTANCE.saveChat(resolver, chat);
            }

            // Status 5 or 6 asks CardMapper for the limited agent list.
            boolean limitAgents = chat.getStatus() == 6 || chat.getStatus() == 5;
            ArrayList<AgentInfo> agents = CardMapper.getAgents(limitAgents, null);
            String agentId;
            AgentInfo selected;

            if ((chat.getAgentId() != null && chat.getAgentId().length() > 0)) {
                agentId = chat.getAgentId();

            } else {
                // With exactly one agent there is nothing to choose, so it is written to the chat
                // and the send goes on below.
                if (agents.size() == 1) {
                    chat.setAgentId(agents.get(0).getId());
                    chat.setAgentName(agents.get(0).getName());
                    if (!offline) {
                        ArticleProvider.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
                    }
                    agentId = agents.get(0).getId();
                } else if (agents.size() > 1) {
                    AgentListAdapter agentsAdapter = new AgentListAdapter(getActivity(), agents);
                    AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    RelativeLayout agentListLayout = new RelativeLayout(getActivity());
                    agentListLayout.setPadding(0, 0, 0, UiUtils.dpToPx(10.0F));
                    final ListView agentList = new ListView(getActivity());
                    agentList.setLayoutParams(layoutParams);
                    agentList.setAdapter(agentsAdapter);
                    agentList.setDivider(null);
                    agentListLayout.addView(agentList);
                    TextView textView = new TextView(getActivity());
                    textView.setText(StringRes.chooseAgentTitle);
                    textView.setPadding(UiUtils.dpToPx(10.0F), UiUtils.dpToPx(20.0F), UiUtils.dpToPx(10.0F), 0);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(20f);
                    builder.setCustomTitle(textView);
                    builder.setView(agentListLayout);
                    AlertDialog alertDialog = builder.create();

                    // A selection stores the agent, sends the question with the agent's offline
                    // flag as canQueue, and closes the chooser. The return below ends the method
                    // for now, and this listener finishes the send.
                    agentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            AgentInfo agent = (AgentInfo) agentList.getItemAtPosition(position);
                            String selectedAgentId = agent.getId();
                            chat.setAgentId(selectedAgentId);
                            chat.setAgentName(agent.getName());
                            if (!offline) {
                                ArticleProvider.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
                            }
                            sendMessageWithConsent(chat, chat.getQuestion(), ChatUtils.getConsentMode(), false, agent.isOffline(), extraDetails);
                            alertDialog.dismiss();
                        }
                    });

                    // Cancelling the chooser: a status 6 chat only loses its session id. Otherwise
                    // the question goes back into the input, the stored chat row is deleted and
                    // chat becomes null, so the next send creates a new temp chat.
                    alertDialog.setOnCancelListener(dialog -> {
                        if (chat.getStatus() == 6) {
                            chat.setSessionId("");
                        } else {
                            setTextWithCursor(views.getMessageInput(), chat.getQuestion());
                            refreshAsync(false);
                            ArticleProvider.INSTANCE.deleteRows(getActivity().getContentResolver(), ChatContracts.ChatsTable.CONTENT_URI,
                                    "CHATID=?",
                                    new String[]{chat.getChatId()});
                            chat = null;
                        }

                    });

                    alertDialog.show();
                    return;
                } else if (chat.getStatus() == 5) {
                    chat.setSessionId("");
                    chat.setStatus(6);
                    if (!offline) {
                        ArticleProvider.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
                    }
                    // Only type-1 rows of this chat are deleted. Other messages stay with the
                    // chat, which now has status 6 (saved unless offline).
                    ArticleProvider.INSTANCE.deleteRows(getActivity().getContentResolver(), ChatContracts.MessagesTable.CONTENT_URI, "CHATID=? AND TYPE =? ", new String[]{chat.getChatId(), "1"});
                    setupChat();
                    return;
                } else {
                    ArticleProvider.INSTANCE.deleteRows(getActivity().getContentResolver(), ChatContracts.ChatsTable.CONTENT_URI,
                            "CHATID=?",
                            new String[]{chat.getChatId()});
                    ArticleProvider.INSTANCE.deleteRows(getActivity().getContentResolver(), ChatContracts.MessagesTable.CONTENT_URI,
                            "CHATID=?",
                            new String[]{chat.getChatId()});
                    chat = null;
                    ChatUtils.clearSession();
                    setupChat();
                    return;
                }
            }

            // The agent id comes from the stored chat or the single agent. CardMapper.findAgent
            // resolves it so its offline flag can be passed as canQueue.
            selected = CardMapper.findAgent(agentId);

            sendMessageWithConsent(chat, chat.getQuestion(), ChatUtils.getConsentMode(), false, selected.isOffline(), extraDetails);
        }
    }

    /**
     * Error callback for the email and transfer requests. It acts only while the failing chat is
     * the one shown. An invalid conversation id updates the stored chat id through the provider,
     * marks the chat with status 4 on the UI thread, and shows a dialog whose button or dismissal
     * finishes the activity. Other status codes leave the title empty, so nothing is shown.
     */
    private void handleConversationError(String chatId, int status) {
        if (chat != null && (Objects.equals(chat.getChatId(), chatId))) {

            if (status == ErrorCode.INVALID_CONVERSATION_ID.code) {
                ArticleProvider.INSTANCE.updateChatId(AppContext.getInstance().getContext().getContentResolver(), ChatUtils.getConversationUri(chat.getCreatedTime()), chatId, true, false);
            }

            // Views and dialogs are touched only on the UI thread, whatever thread reports the
            // error.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "", title = "";
                    if (status == ErrorCode.INVALID_CONVERSATION_ID.code) {
                        title = getString(StringRes.conversationEndedTitle);
                        message = getString(StringRes.conversationEndedMessage);
                        chat.setStatus(4);


                    }

                    if (!title.isEmpty() && !message.isEmpty()) {

                        if (getView() != null) {
                            ChatUtils.hideKeyboard(getView());
                        }
                        showMessageDialog(message, getString(StringRes.okLabel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Placeholder visitor message of type 1 with status NOTSENT, whose text and both times are the
     * given time. initChat submits it through confirmThenProceed when a question argument exists
     * for a chat that is already known.
     */
    private ChatMessage buildPendingMessage(Chat chat, long time) {
        return new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), 1, ChatUtils.getSender(), time, time, ChatContracts.MessageStatus.NOTSENT.getValue()).setDisplayName(ChatUtils.getSenderDisplayName()).setMessage(String.valueOf(time)).build();

    }

    /**
     * Informational dialog whose OK goes back through the activity. It is used when a chat cannot
     * be started here: a bot with a pre-chat form, or, with the conversation flow on, an
     * unavailable chat or a reached limit.
     */
    private void showBackDialog() {
        String message = getString(StringRes.backDialogMessage);

        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());

        builder.setMessage(message);
        builder.setPositiveButton(StringRes.okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(shownDialog -> {

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(getContext(), DrawableIds.accentColor));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(UiUtils.getRegularTypeface());
        });

        dialog.show();
        // android.R.id.message exists only once the dialog is shown, so the typeface is set after
        // show and skipped when the view is absent.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        Typeface face = UiUtils.getRegularTypeface();
        if (textView == null) return;
        textView.setTypeface(face);
    }


    /**
     * Bottom sheet with resend, copy and delete for one message. Resend is hidden for chats in
     * status 3 or 4. Text types 1 and 2 get copy and the text resend. Every other type is treated
     * as an attachment and resent by moving the stored file to a new time and uploading it again.
     * Delete removes the row by message id and broadcasts a refresh.
     */
    private void showMessageOptions(final ChatMessage message) {

        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

        View view = getActivity().getLayoutInflater().inflate(LayoutRes.messageOptions, null);

        final LinearLayout resendLayout = (LinearLayout) view.findViewById(IdRes.resendRow);
        final LinearLayout copyLayout = (LinearLayout) view.findViewById(IdRes.copyRow);
        final LinearLayout deleteLayout = (LinearLayout) view.findViewById(IdRes.deleteRow);

        final ImageView resendIcon = (ImageView) view.findViewById(IdRes.resendIcon);
        final ImageView copyIcon = (ImageView) view.findViewById(IdRes.copyIcon);
        final ImageView deleteIcon = (ImageView) view.findViewById(IdRes.deleteIcon);

        // Dark themes get a lighter tint on the resend and copy icons. The delete icon is red in
        // every theme.
        if (ColorUtils.getThemeName(resendIcon.getContext()).equalsIgnoreCase("DARK")) {
            resendIcon.setColorFilter(ColorUtils.getColor(resendIcon.getContext(), DrawableIds.darkIconColor));
            copyIcon.setColorFilter(ColorUtils.getColor(copyIcon.getContext(), DrawableIds.darkIconColor));
        }

        deleteIcon.setColorFilter(Color.RED);

        ((TextView) view.findViewById(IdRes.resendText)).setTypeface(UiUtils.getRegularTypeface());
        ((TextView) view.findViewById(IdRes.copyText)).setTypeface(UiUtils.getRegularTypeface());
        ((TextView) view.findViewById(IdRes.deleteText)).setTypeface(UiUtils.getRegularTypeface());

        boolean isEnded = chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3);
        if (isEnded) {
            resendLayout.setVisibility(View.GONE);
        }

        if (message.getType() == 1 || message.getType() == 2) {
            copyLayout.setVisibility(View.VISIBLE);
            resendLayout.setOnClickListener(v -> resendMessage(message, dialog, v));
            copyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(message.getMessage(), message.getMessage());

                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }

                    Toast.makeText(getContext(), StringRes.copiedMessage, Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });
        } else {
            copyLayout.setVisibility(View.GONE);

            resendLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (UiUtils.isNetworkAvailable()) {
                        Attachment attachment = message.getAttachment();
                        // Retry only when the message failed or no download of this attachment is
                        // running. Marking it as downloading first means a second tap finds it
                        // busy.
                        if (message.getStatus() == ChatContracts.MessageStatus.FAILURE.getValue() || !AttachmentDownloader.getInstance().isDownloading(attachment.getId())) {
                            AttachmentDownloader.getInstance().markDownloading(attachment.getId());
                            if (chat != null && chat.getStatus() != 4) {
                                long mtime = TimeUtils.now();

                                message.setStatus(ChatContracts.MessageStatus.SENDING.getValue());
                                try {
                                    FileStorage storage = FileStorage.INSTANCE;
                                    // The stored file name embeds the message time, so the file is
                                    // renamed to the new time before the record and the upload use
                                    // the new path.
                                    File currFile = storage.getFile(storage.buildFileName(attachment.getFileName(), message.getTime()));
                                    File newFile = new File(currFile.getParent(), storage.buildFileName(attachment.getFileName(), mtime));
                                    message.setTime(mtime);

                                    currFile.renameTo(newFile);
                                    attachment.setPath(newFile.getAbsolutePath());
                                    message.setAttachment(attachment);
                                    ArticleProvider.INSTANCE.saveMessage(view.getContext().getContentResolver(), message);
                                    // Files whose names start with "log_" pass true as the last
                                    // flag.
                                    AttachmentDownloader.getInstance().download(chat, attachment.getId(), message, attachment.getFileName().startsWith("log_"));

                                    Intent intent = new Intent("receivelivechat");
                                    intent.putExtra("message", "refreshchat");
                                    intent.putExtra("chid", message.getChatId());
                                    LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);

                                    // Stay on the newest message, where the retried message now
                                    // appears.
                                    layoutManager.scrollToPosition(0);
                                } catch (Exception e) {
                                    // A file or provider failure is logged and the message goes
                                    // back to FAILURE, so it can be resent. The dialog still
                                    // closes below.
                                    ChatUtils.logException(e);
                                    message.setStatus(ChatContracts.MessageStatus.FAILURE.getValue());
                                }
                            }
                        }

                    } else {
                        Toast.makeText(resendLayout.getContext(), StringRes.networkUnavailableMessage, Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                }
            });
        }

        // The row is removed from the provider, and the receiver redraws through "refreshchat"
        // rather than changing the adapter here.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
                ArticleProvider.INSTANCE.deleteRows(resolver, ChatContracts.MessagesTable.CONTENT_URI, "MSGID =? ", new String[]{message.getMessageId()});

                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChatId());
                LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);

                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Starts a chat with the chosen agent. The agent is stored on the chat, a visitor message
     * holding the agent's name is inserted locally, and OperationTask sends it with that message's
     * time as its key. Without a network only a toast is shown.
     */
    private void sendAttachment(AgentInfo agentInfo) {
        if (!UiUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), StringRes.networkUnavailableMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        if (views != null && views.getMessageInput() != null) {
            ChatUtils.hideKeyboard(views.getMessageInput());
        }


        chat.setAgentId(agentInfo.getId());
        chat.setAgentName(agentInfo.getName());

        if (getActivity() != null) {
            ArticleProvider.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
        }

        ContentResolver resolver = getActivity().getContentResolver();
        // insertMessage returns the timestamp it used as the message id, which ties the task to
        // the stored row.
        long messageTime = insertMessage(agentInfo.getName(), resolver);

        refreshUi();

        OperationTask task = new OperationTask(chat, ChatUtils.getSender(), agentInfo.getName(), "" + messageTime);
        task.setListener(this);
        task.start();
    }

    /**
     * Shows the input hint unless the chat is read-only, the session is offline, or the chat is in
     * status 2 or 7 (and also 4 when input is enabled in the settings). A null chat counts as
     * allowing the hint.
     */
    private void updateHintVisibility() {
        boolean enabled = ChatUtils.isInputEnabled() ? (chat == null || (chat.getStatus() != 2 && chat.getStatus() != 7 && chat.getStatus() != 4)) && !ChatUtils.isReadOnly() && ChatSession.isOnline() : (chat == null || (chat.getStatus() != 2 && chat.getStatus() != 7)) && !ChatUtils.isReadOnly() && ChatSession.isOnline();

        TextView hint = views.getHintView();
        if (enabled) {
            hint.setVisibility(View.VISIBLE);
            views.getHintView().setText(ChatUtils.getInputHint(getActivity().getApplicationContext()));
        } else {
            hint.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the tick counter and start time, marks the timer running, and clears the timer label
     * before the first tick is posted, so each recording counts from zero.
     */
    private void startRecordTimer() {
        recordStartTime = System.currentTimeMillis();
        elapsedTicks = 0;
        isBusy = true;
        views.getRecordTimer().setText("");

        // Message 0 starts ChatHandler's 100 ms tick loop.
        messageHandler.sendEmptyMessage(0);
    }

  /**
   * Shows the input, reopen and branding views for the state of the current chat.
   */
  private void updateChatViews() {
    // Status 3 or 4: the input is hidden and its watcher removed, then reopen is offered when it
    // is enabled and not restricted.
    if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
      if (inputEnabled) {
        views.getInputLayout().setVisibility(View.GONE);
        views.getVoiceLayout().setVisibility(View.GONE);
        views.getMessageInput().removeTextChangedListener(this);
        ChatUtils.hideKeyboard(views.getInputLayout());
      }
      if (ChatUtils.isReopenEnabled() && !ChatUtils.isReopenRestricted() && inputEnabled) {
        views.getReopenLayout().setVisibility(View.VISIBLE); // show reopen layout
        // Reopening only restores the input. The chat itself changes when the next message goes
        // through the status 3 or 4 branch of sendMessage or onSendMessage. inputEnabled becomes
        // false so later redraws leave the restored input visible.
        views.getReopenButton().setOnClickListener(new View.OnClickListener() { // reopen listener
          @Override
          public void onClick(View v) {
            inputEnabled = false;
            // A reconnect is requested before the visitor types, so the reopen send can go out.
            if (ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED) {
              TimeUtils.reconnect();
            }
            views.getReopenLayout().setVisibility(View.GONE); // hide reopen layout
            actionBar.setTitle(StringRes.chat_title); // set title of chat
            views.getInputLayout().setVisibility(View.VISIBLE); // show input box
            views.getButtonLayout().setVisibility(View.VISIBLE); // show button layout
            views.getButtonLayout().setAlpha(1f); // set visible alpha
            views.getMessageInput().setEnabled(true); // enable Edit text
            views.getMessageInput().addTextChangedListener(ChatFragment.this); // add watcher
            views.getMessageInput().setHint(StringRes.message_hint); // set normal hint
            // forceDisabled true keeps send dimmed until the next text change calls
            // refreshAsync(false) through afterTextChanged.
            refreshAsync(true);
            updateAttachButton();
            views.getMessageInput().requestFocus();
            ChatUtils.showKeyboard(views.getMessageInput().getContext());
          }
        });
      } else
        views.getReopenLayout().setVisibility(View.GONE); // hide reopen layout
    } else {
      views.getReopenLayout().setVisibility(View.GONE); // hide reopen layout
      // During a recording the recording layout owns this row, so the input, voice and button
      // layouts are left as they are.
      if (!recording) {
        views.getInputLayout().setVisibility(View.VISIBLE); // show input area
        views.getVoiceLayout().setVisibility(View.GONE); // hide voice message area
        views.getButtonLayout().setVisibility(View.VISIBLE); // show button layout
      }

      // While a reply is awaited the input is disabled and the buttons dimmed to 0.38. A hidden
      // last operator message, or one with a pending payload, saves the draft, clears the field
      // and shows the matching hint.
      if (isAwaitingReply()) {
        ChatUtils.hideKeyboard(views.getInputLayout());
        views.getButtonLayout().setAlpha(.38f); // make alpha low
        views.getMessageInput().removeTextChangedListener(this); // remove watcher
        views.getMessageInput().setEnabled(false); // disable Edit text
        refreshAsync(true);
        ChatMessage msg = ChatUtils.getLastOperatorMessage(chat.getChatId());
        if (msg != null) {
          if (msg.isHidden()) {
            saveDraft();
            views.getMessageInput().setText("");
            views.getMessageInput().setHint(StringRes.message_hint_disabled);
          } else if (msg.getPayload() != null
              && "pending".equalsIgnoreCase(msg.getPayload().getActionState())) {
            saveDraft();
            views.getMessageInput().setText("");
            views.getMessageInput().setHint(StringRes.message_hint_pending);
          }
        }
      } else {
        views.getButtonLayout().setAlpha(1f); // set visible alpha
        views.getMessageInput().setEnabled(true); // enable Edit text
        views.getMessageInput().removeTextChangedListener(this); // so the watcher is added once
        views.getMessageInput().addTextChangedListener(this); // add watcher
        // A saved draft is restored only for a chat not in status 4, and only when it is
        // non-empty.
        if (chat != null && chat.getStatus() != 4 && chat.getDraft() != null
            && chat.getDraft().length() > 0) {
          setTextWithCursor(views.getMessageInput(), chat.getDraft()); // restore the saved draft
        }
        views.getMessageInput().setHint(StringRes.message_hint); // set normal hint
        refreshAsync(false);
      }
      updateAttachButton();
    }
    // Branding shows for any chat not in status 3 or 4, and before a chat exists. The list scrolls
    // to the newest message only when branding is shown and the list exists. The hidden-branding
    // branch returns before the scroll.
    if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3 && ChatUtils.isBrandingEnabled()) {
      views.getBrandingLayout().setVisibility(View.VISIBLE);
      views.getBrandingButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ChatUtils.openUrl("https://chat-sdk.example/");
        }
      });
      if (views.getMessageList() == null) return;
    } else if (chat == null && ChatUtils.isBrandingEnabled()) {
      views.getBrandingLayout().setVisibility(View.VISIBLE);
      views.getBrandingButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ChatUtils.openUrl("https://chat-sdk.example/");
        }
      });
      if (views.getMessageList() == null) return;
    } else {
      views.getBrandingLayout().setVisibility(View.GONE);
      return;
    }
    views.getMessageList().scrollToPosition(0);
  }

  /**
   * Starts the timer and a recorder that writes to a new file in the media directory. The file is
   * named from the current time, or, once the chat has an attender name, "Voice_message-" plus a
   * formatted date. attachmentUri points at this file so ACTION_UP in onTouch can upload it.
   */
  private void startVoiceRecording() {
    recording = true;
    startRecordTimer();
    String voiceMessageName;
    long recTime = TimeUtils.now();
    voiceMessageName = recTime + ".mp3";

    if (chat != null && chat.getAttenderName() != null) {
      // hh is the 12-hour field, followed by the am/pm marker after the seconds. The quoted '.mp3'
      // is literal text, so the formatted result already ends in .mp3.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'.mp3'");
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(recTime);
      String currentDateandTime = dateFormat.format(calendar.getTime());
      voiceMessageName = "Voice_message-" + currentDateandTime;
    }

    File tempMediaFile = new File(FileStorage.INSTANCE.media.getDirectory(), voiceMessageName);

    // A failure to create the file is logged and recording still goes ahead with the same path.
    if (!tempMediaFile.exists()) {
      try {
        tempMediaFile.createNewFile();
      } catch (IOException e) {
        ChatUtils.logException(e);
      }
    }

    // Recorded before the recorder starts, so every later step uses the same file.
    attachmentUri = Uri.fromFile(tempMediaFile);
    voiceRecorder = ChatConfig.create(views.getVoiceView(), getActivity());
    voiceRecorder.setOutputFile(tempMediaFile.getAbsolutePath());
    voiceRecorder.prepare();
    voiceRecorder.setActive(true);
    voiceRecorder.start();
  }

  /**
   * Full redraw in a fixed order: mark the chat open (under the temp id when there is none), the
   * input and reopen views, the header and timers, the attach button, the title, then the hint. It
   * is called after any change of chat or status.
   */
  private void setupChat() {
    UiUtils.setChatOpen(true, chat != null ? chat.getChatId() : "temp_chid");
    updateChatViews();

    refreshUi();
    updateAttachButton();
    updateTitle();
    updateHintVisibility();
  }

  /**
   * Stops ChatHandler's ticking. elapsedTicks is left as it is, so getElapsedSeconds still reports
   * the length of the finished recording for onTouch's check.
   */
  private void resetRecording() {
    recordStartTime = 0l;
    isBusy = false;
    messageHandler.removeMessages(0);
  }

  /**
   * Starts only while time remains. The previous composer is cancelled first so a single countdown
   * ticks. Example: 45 seconds left gives a 45,000 ms composer ticking every 1000 ms.
   */
  private void startEndChatCountdown(long startTime, int durationSeconds) {
    if (ChatUtils.getRemainingSeconds(startTime, durationSeconds) > 0) {
      if (composer != null) composer.cancel();
      composer = new Composer((ChatUtils.getRemainingSeconds(startTime, durationSeconds) * 1000), 1000L);
      composer.setListener(this);
      composer.start();
    }
  }

  /**
   * Works when nothing is recording, since the recorder is touched only when non-null. onPause
   * reaches it through releaseResources.
   */
  private void stopVoiceRecording() {
    resetRecording();
    recording = false;
    if (voiceRecorder != null) {
      voiceRecorder.stop();
      voiceRecorder.release();
      voiceRecorder = null;
    }
  }

  /**
   * First message while no chat exists. A temp chat with a new random conversation id is stored,
   * and the text is stored as its type 1 message. On the session's first message, or when an agent
   * or department form is required, the message stays NOTSENT, the first agent is attached, and
   * confirmThenProceed submits the stored question. Otherwise the message is marked SENT and
   * sendMessages queues the form prompts.
   */
  private void sendNewMessage(String message) {
    String chid = "temp_chid";
    ContentResolver contentResolver = getActivity().getContentResolver();
    conversationId = UUID.randomUUID().toString();
    Chat tempChat = new Chat(conversationId, chid, null, TimeUtils.now(), 1);
    tempChat.setLastMessage(message); // set LastMsg

    // resolving agent / department
    String assignedTo = null;
    // assignedTo is the agent's name, else the department's name, with the default sender name
    // standing in for a blank name. It stays null when neither is set, and it is used only as the
    // attender name on the first message.
    ChatAgent agent = ChatSession.getAgent();
    ChatDepartment dept = ChatSession.getDepartment();
    if (agent != null) {
      assignedTo = agent.getName();
      if (assignedTo == null || assignedTo.trim().isEmpty()) {
        assignedTo = getString(StringRes.default_sender_name);
      }
    } else if (dept != null) {
      assignedTo = dept.getName();
      if (assignedTo == null || assignedTo.trim().isEmpty()) {
        assignedTo = getString(StringRes.default_sender_name);
      }
    }
    tempChat.setLastMessageTime(TimeUtils.now());
    ArticleProvider.INSTANCE.saveChat(contentResolver, tempChat);
    // chat is read back from storage so the field holds the stored row. "trigger_temp_chid" is the
    // fallback when no "temp_chid" row exists.
    chat = ChatUtils.getChat("temp_chid");
    if (chat == null) {
      chat = ChatUtils.getChat("trigger_temp_chid");
    }

    ChatMessage chatMsg =
        new ChatMessageBuilder(tempChat.getConversationId(), chid,
            1, ChatUtils.getSender(),
            tempChat.getCreatedTime(), tempChat.getCreatedTime(),
            ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(tempChat.getLastMessage()).setDisplayName(
                ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(tempChat.getCreatedTime())).build();
    if (ChatSession.isFirstMessage() || ChatUtils.isAgentFormRequired(agent)
        || ChatUtils.isDepartmentFormRequired(dept)) {
      ArticleProvider.INSTANCE.saveMessage(contentResolver, chatMsg);

      // get(0) needs CardMapper to return at least one agent.
      AgentInfo firstAgent = CardMapper.getAgents(false, null).get(0);
      tempChat.setAgentId(firstAgent.getId());
      tempChat.setAgentName(firstAgent.getName());

      if (ChatSession.isFirstMessage()) {
        tempChat.setAttenderName(assignedTo);
      }

      // Cleared before the question is submitted, so a second message in the same session takes
      // the SENT branch below.
      ChatSession.setFirstMessage(false);

      tempChat.setQuestion(message);
      tempChat.setLastMessageTime(TimeUtils.now());
      ArticleProvider.INSTANCE.saveChat(contentResolver, tempChat);
      chat = ChatUtils.getChat("temp_chid");
      confirmThenProceed(tempChat, ChatUtils.getQuestionMessage(tempChat.getConversationId()), false, false);
    } else {
      chatMsg.setStatus(ChatContracts.MessageStatus.SENT.getValue());
      ArticleProvider.INSTANCE.saveMessage(contentResolver, chatMsg);

      sendMessages(false);
    }
  }

  /**
   * Fetches history only when the list is empty or the latest stored message time differs from the
   * chat's last message time. Errors go to showErrorIfCurrent, which shows a toast only if this
   * chat is still on screen.
   */
  private void loadChatHistory() {
    ChatMessage latest = ChatUtils.getLastMessage(chat.getChatId());
    if (messageAdapter.getItemCount() == 0 || (latest.getTime()) != chat.getLastMessageTime()) {
      new ChatFetchTask(chat.getConversationId(), chat.getChatId(), chat.getSessionId(), null, 0L, true, (chid, error) -> showErrorIfCurrent(chid, error)).start();
    }
  }

  /**
   * Queues the form prompts for a new chat on the executor. With an agent, a single type 2 prompt
   * carries the agent's form, with an action id when the form has an action. Without an agent, a
   * department prompt of type 2 and a follow-up of type 31 both carry a "hide_input" action.
   * restore reuses the chat's attender name, bot flag and id. Blank values fall back to
   * "form_sender", then the agent or department name, then the default sender name.
   */
  private void sendMessages(boolean restore) {
    // The input is cleared before any prompt goes out, so the visitor's text is not left behind.
    views.getMessageInput().setText("");

    ChatAgent assignedAgent = ChatSession.getAgent();
    if (assignedAgent != null) {
      String senderId = null;
      String assignedName = null;
      boolean isBot = false;
      if (restore && chat != null) {
        assignedName = chat.getAttenderName();
        isBot = chat.isBotAttender();
        senderId = chat.getAttenderId();
      }
      if (senderId == null || senderId.trim().isEmpty()) {
        senderId = "form_sender";
      }
      if (assignedName == null || assignedName.trim().isEmpty()) {
        assignedName = assignedAgent.getName();
      }
      if (assignedName == null || assignedName.trim().isEmpty()) {
        assignedName = getString(StringRes.default_sender_name);
      }
      // With an agent, status 7 does not mark the form as started. The department branch always
      // marks it.
      if (chat.getStatus() != 7) {
        ChatUtils.markFormStarted();
      }
      if (assignedAgent.getForm() != null && assignedAgent.getForm().getFields() != null) {
        // The prompt time is one millisecond after the current time. In the department branch the
        // follow-up is one millisecond later again, so each prompt gets its own time and id.
        long msgId = TimeUtils.now() + 1;
        ConnectionMonitor.getInstance().getExecutor().execute(new SendTask(assignedAgent.getMessage(), msgId,
            chat.getConversationId(), chat.getChatId(), assignedName,
            ChatUtils.toActionPayload(assignedAgent.getForm()), 2, null, isBot,
            senderId));
      } else if (assignedAgent.getForm() != null && assignedAgent.getForm().getAction() != null) {
        long msgId = TimeUtils.now() + 1;
        String actionId = assignedAgent.getForm().getAction().getId();
        ConnectionMonitor.getInstance().getExecutor().execute(new SendTask(assignedAgent.getMessage(), msgId,
            chat.getConversationId(), chat.getChatId(), assignedName,
            ChatUtils.toActionPayload(assignedAgent.getForm()), 2, actionId, isBot,
            senderId));
      }
    } else {
      ChatUtils.markFormStarted();
      ChatDepartment dep = ChatSession.getDepartment();
      String senderId = null;
      String assignedName = null;
      boolean isBot = false;
      if (restore && chat != null) {
        assignedName = chat.getAttenderName();
        isBot = chat.isBotAttender();
        senderId = chat.getAttenderId();
      }
      if (senderId == null || senderId.trim().isEmpty()) {
        senderId = "form_sender";
      }
      if ((assignedName == null || assignedName.trim().isEmpty()) && dep != null) {
        assignedName = dep.getName();
      }
      if (assignedName == null || assignedName.trim().isEmpty()) {
        assignedName = getString(StringRes.default_sender_name);
      }
      long formTime = TimeUtils.now() + 1;
      Hashtable<String, Object> hashtable = new Hashtable<>();
      hashtable.put("hide_input", Boolean.TRUE);
      ActionPayload hideInputAction = new ActionPayload(hashtable);
      String formMessage = dep != null && dep.getMessage() != null && !dep.getMessage().trim().isEmpty()
          ? dep.getMessage() : getString(StringRes.default_form_message);
      SendTask task1 = new SendTask(formMessage, formTime, chat.getConversationId(),
          chat.getChatId(), assignedName, hideInputAction, 2, null, isBot,
          senderId);

      SendTask task2 = new SendTask(getString(StringRes.form_follow_up_message),
          formTime + 1, chat.getConversationId(), chat.getChatId(),
          assignedName, hideInputAction, 31, null, isBot, senderId);
      ConnectionMonitor.getInstance().getExecutor().execute(task1);
      ConnectionMonitor.getInstance().getExecutor().execute(task2);
    }
  }

  /**
   * Sends the first message of a chat with status 7. A bot with a pre-chat form only shows the
   * back dialog. Without a pre-chat form, or with a department or agent bot, the chat is set to
   * status 1 and joined through confirmConsent. Otherwise the visitor message is stored, its time
   * saved, and it goes on as the proactive question, as a bot reply through OperationTask, or as a
   * SENT message followed by the form prompts.
   */
  private void sendPendingMessage(String message) {
    if (ChatUtils.isBotActive() && ChatUtils.isPreChatFormEnabled()) {
      showBackDialog();
      return;
    }
    // && binds tighter than ||, so the agent-bot check stands on its own. Either of the two bot
    // checks, or no pre-chat form, takes the confirmConsent path.
    if (!ChatUtils.isPreChatFormEnabled()
        || (chat != null && chat.getDepartmentId() != null && ChatUtils.isDepartmentBotEnabled(
        ChatSession.getDepartment())
        || ChatUtils.isAgentBotEnabled(ChatSession.getAgent()))) {
      chat.setDraft("");
      chat.setStatus(1);
      chat.setLastMessage(message);
      confirmConsent(chat, ChatUtils.getConsentMode());
    } else {
      ContentResolver contentResolver = getActivity().getContentResolver();
      chat.setDraft("");
      // The chat stays in status 7 after the session's first message, and moves to status 1 only
      // on that first message.
      chat.setStatus(!ChatSession.isFirstMessage() ? 7 : 1);
      chat.setLastMessage(message);
      ArticleProvider.INSTANCE.saveChat(contentResolver, chat);

      long msgTime = TimeUtils.now();
      ChatMessage visitorMessage = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
          1, ChatUtils.getSender(),
          msgTime, msgTime, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(chat.getLastMessage()).setDisplayName(
              ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(msgTime)).build();

      SharedPreferences pref = UiUtils.getPreferences();
      SharedPreferences.Editor editor = pref.edit();
      // sendProactiveQuestion reads this time back as the question time.
      editor.putString(PREF_PROACTIVE_TIME, String.valueOf(msgTime));
      editor.apply();

      // The first message goes out as the proactive question with the first agent attached. Later
      // ones go to the bot when bot replies are enabled, and otherwise are marked SENT and
      // followed by the form prompts.
      if (ChatSession.isFirstMessage()) {
        ArticleProvider.INSTANCE.saveMessage(contentResolver, visitorMessage);
        ChatSession.setFirstMessage(false);
        AgentInfo firstAgent = CardMapper.getAgents(false, null).get(0);
        chat.setAgentId(firstAgent.getId());
        chat.setAgentName(firstAgent.getName());
        ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
        sendProactiveQuestion(chat);
      } else if (ChatUtils.isBotReplyEnabled() && message != null) {
        ArticleProvider.INSTANCE.saveMessage(contentResolver, visitorMessage);
        sendMessage(message, getActivity().getContentResolver(),
            visitorMessage.getMessageId(), false);
      } else {
        visitorMessage.setStatus(ChatContracts.MessageStatus.SENT.getValue());
        ArticleProvider.INSTANCE.saveMessage(contentResolver, visitorMessage);
        ChatUtils.markQuestionSent();
        sendMessages(false);
      }
    }
  }

  /**
   * Gives the stored chat a new random local id, writes the last message on it, and moves every
   * message of the conversation to that id. The chat row is matched on the old id and the messages
   * on the conversation id. openChat reloads the chat by the returned id.
   */
  private String updateChatId(String oldChatId, String convoId, String message) {
    String newChatId = UUID.randomUUID().toString();
    ContentValues values = new ContentValues();
    ContentResolver contentResolver = AppContext.getInstance().getApplication().getContentResolver();

    values.put("CHATID", newChatId);
    values.put("LASTMSG", message);
    contentResolver.update(ChatContracts.ChatsTable.CONTENT_URI, values,
        "CHATID=?", new String[]{oldChatId});

    ContentValues messageValues = new ContentValues();
    messageValues.put("CHATID", newChatId);
    // Messages are matched by conversation id, so rows stored under either temp id move together.
    contentResolver.update(ChatContracts.MessagesTable.CONTENT_URI, messageValues,
        "CONVID=?", new String[]{convoId});
    return newChatId;
  }

  /**
   * Restarts the wait timer for the seconds left. Example: 30 seconds left gives 30,000 ms. A
   * negative remainder, such as -5, shows the queue status and runs the timer for Long.MAX_VALUE,
   * so it keeps ticking. Exactly zero gives a 0 ms timer.
   */
  private void startWaitTimer(long startTime, int durationSeconds) {
    long waitTime = ChatUtils.getRemainingSeconds(startTime, durationSeconds);
    if (questionTimer != null) questionTimer.cancel();
    if (waitTime < 0) {
      showWaitingStatus();
    }
    if (waitTime * 1000 < 0) {
      waitTime = Long.MAX_VALUE;
    } else {
      waitTime = waitTime * 1000;
    }
    questionTimer = new ChatTimer(waitTime, 1000L);
    questionTimer.setListener(this);
    questionTimer.start();
  }

  /**
   * Typed text routed by status, reached from the chat-form start, the consent confirmation and
   * the unavailable-agent question path. Status 2 runs the last message's validator and the text
   * conversion before sendBotReply. Status 7 and 6 go to sendPendingMessage and sendDirect. Status
   * 1 or 5 sends directly, or through OperationTask when a bot is active. Status 3 or 4 reopens
   * the chat. A null chat starts a new one.
   */
  private void onSendMessage(String text) {
    if (!inputEnabled) inputEnabled = true;
    lastSentDraft = "";
    ContentResolver contentResolver = getActivity().getContentResolver();
    if (chat != null) {
      if (chat.getStatus() == 2) {
        // When the text needs conversion, a dialog lets the visitor send the converted or the
        // original text. The method returns here, and the chosen button clears the input and
        // sends.
        if (ChatUtils.isTextConversionEnabled() && ChatUtils.needsConversion(text)) {
          AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
          builder.setMessage(StringRes.convert_prompt_message);
          builder.setPositiveButton(StringRes.convert_prompt_accept, (dialogInterface, i) -> {
            views.getMessageInput().setText("");
            sendBotReply(ChatUtils.convertText(text));
          });
          builder.setNegativeButton(StringRes.convert_prompt_decline, (dialogInterface, which) -> {
            views.getMessageInput().setText("");
            sendBotReply(text);
          });

          AlertDialog dialog = builder.create();
          dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
              dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAccentColor(getActivity()));
              dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getAccentColor(getActivity()));
            }
          });
          dialog.show();

          return;
        }

        ChatMessage lastChat = ChatUtils.getLastMessage(chat.getChatId());
        boolean isValidInput = true;
        String errorInfo = null;
        // The last message's payload may carry a validator. When the text fails it, the
        // validator's error message is toasted and nothing is sent or cleared.
        if (lastChat != null && lastChat.hasPayload()) {
          ActionPayload actionPayload = lastChat.getPayload();
          if (actionPayload != null) {
            ActionPayload.ActionData actionData =
                actionPayload.getActionData();
            if (actionData != null) {
              ActionPayload.ExtraValidator inputValidator =
                  actionData.getValidator();
              if (inputValidator != null) {
                isValidInput = inputValidator.isValid(text);
                errorInfo = inputValidator.getErrorMessage();
              }
            }
          }
        }
        if (isValidInput) {
          chat.setDraft("");
          ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
          views.getMessageInput().setText("");
          sendBotReply(text);
          return;
        } else {
          Toast.makeText(getContext(), errorInfo, Toast.LENGTH_SHORT).show();
          return;
        }
      } else if (chat.getStatus() == 7) {
        views.getMessageInput().setText("");
        sendPendingMessage(text);
      } else if (chat.getStatus() == 6) {
        views.getMessageInput().setText("");
        sendDirect(text);
      } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
        if (!ChatUtils.isBotActive()) {
          chat.setDraft("");
          chat.setLastMessage(text);
          ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
          views.getMessageInput().setText("");

          long msgTime = TimeUtils.now();
          ChatMessage visitorMessage =
              new ChatMessageBuilder(chat.getConversationId(),
                  chat.getChatId(),
                  2, ChatUtils.getSender(), msgTime,
                  msgTime, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(
                      text).setMessageId("" + msgTime).setDisplayName(ChatUtils.getSenderDisplayName()).build();
          // Without a connection, or on a temp id, the message cannot go straight out. It goes
          // through confirmThenProceed with savedLocally true, which stores it before submitting.
          if (ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED
              || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase(
              "trigger_temp_chid")) {
            confirmThenProceed(chat, visitorMessage, false, true);
          } else {
            // send message immediately
            ArticleProvider.INSTANCE.saveMessage(contentResolver, visitorMessage);
            refreshUi();
            new SendMessageThread(chat.getChatId(), visitorMessage, null, chat.getSessionId()).start();
          }
          return;
        } else {
          // With a bot active, the validator of the last message's payload applies here even when
          // that message has no payload flag set.
          ChatMessage lastChat = ChatUtils.getLastMessage(chat.getChatId());
          boolean isValidInput = true;
          String errorInfo = null;
          if (lastChat != null) {
            ActionPayload actionPayload = lastChat.getPayload();
            if (actionPayload != null) {
              ActionPayload.ActionData actionData =
                  actionPayload.getActionData();
              if (actionData != null) {
                ActionPayload.ExtraValidator inputValidator =
                    actionData.getValidator();
                if (inputValidator != null) {
                  isValidInput = inputValidator.isValid(text);
                  errorInfo = inputValidator.getErrorMessage();
                }
              }
            }
          }
          if (isValidInput) {
            chat.setDraft("");
            ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
            views.getMessageInput().setText("");

            String textToSend = text;
            boolean isBotMessage = true;
            // With an agent bot and a queued question, the typed text is stored as its own
            // message, and the queued question is what OperationTask sends, with a null message
            // key.
            if (ChatUtils.isAgentBotEnabled(ChatSession.getAgent())
                && (chat.getQueuedQuestion() != null && !chat.getQueuedQuestion().isEmpty())) {
              insertMessage(text, contentResolver);
              textToSend = chat.getQueuedQuestion();
              isBotMessage = false;
            }

            sendMessage(textToSend, contentResolver, null, isBotMessage);
            return;
          } else {
            Toast.makeText(getContext(), errorInfo, Toast.LENGTH_SHORT).show();
            return;
          }
        }
      } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
        // reopen the chat and send the message into it
        actionBar.setTitle(StringRes.chat_title);

        // The reopened chat starts with no attender, so the next agent's details replace these.
        chat.setDraft("");
        chat.setAttenderName("");
        chat.setAttenderEmail("");
        chat.setAttenderImage("");
        chat.setAttenderTitle("");
        views.getMessageInput().setText("");
        ContentResolver appResolver = AppContext.getInstance().getApplication().getContentResolver();

        long msgTime = TimeUtils.now();

        // Reopen marker: a type 5 DELIVERED row with a "mode" of "REOPEN" and 0 as its second
        // time. It is inserted before the visitor's message and has an earlier or equal time.
        Hashtable<String, Object> reopenData = new Hashtable<>();
        reopenData.put("mode", "REOPEN");
        ChatMessageBuilder reopenMarker =
            new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                5, "", msgTime, 0L,
                ChatContracts.MessageStatus.DELIVERED.getValue());
        reopenMarker.setAttachment(new Attachment(reopenData));
        reopenMarker.setMessageId("" + msgTime);
        if (reopenData.containsKey("msg")) {
          reopenMarker.setMessage(ChatUtils.toDisplayText(reopenData.get("msg")));
        }
        ArticleProvider.INSTANCE.insertMessage(appResolver, reopenMarker.build());

        long sendTime = TimeUtils.now();

        ChatMessage visitorMessage =
            new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                1, ChatUtils.getSender(), sendTime,
                sendTime, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(text).setDisplayName(
                    ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(sendTime)).build();
        ArticleProvider.INSTANCE.saveMessage(contentResolver, visitorMessage);

        chat.setLastMessageTime(TimeUtils.now());
        // Status 1 is set before the chat is saved and broadcast, so the redraw already shows an
        // open chat.
        chat.setStatus(1);
        ArticleProvider.INSTANCE.saveChat(appResolver, chat);

        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chat.getChatId());
        LocalBroadcasts.getInstance(AppContext.getInstance().getApplication()).sendBroadcast(intent);
        // The row with id "feedback_message_id" is removed from the reopened chat.
        ArticleProvider.INSTANCE.deleteRows(contentResolver, ChatContracts.MessagesTable.CONTENT_URI, "MSGID=? AND CHATID=?",
            new String[]{"feedback_message_id", chat.getChatId()});
        // The visitor message's time goes as the reply id, which ties the transfer request to the
        // stored row.
        transferChat(chat.getChatId(), text, String.valueOf(sendTime));
        return;
      } else {
        return;
      }
    } else {
      sendNewMessage(text);
    }

    // Reached only from the status 7 and 6 branches and the null-chat branch. Every other branch
    // returns early.
    refreshUi();
    updateChatViews();
  }

    /**
     * Any message runs updateChatViews on the thread that created the handler, which is the main
     * thread in initChat. isAwaitingReply uses message 0 to check again after a pending action
     * times out.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateChatViews();
        }
    }

    /**
     * Polls every 3 seconds. Whenever the trimmed input differs from the last draft sent, it sends
     * the input as a draft for the chat's remote id. With no chat it keeps polling without
     * sending. stopSyncHandler removes its messages to end the loop.
     */
    private class DraftWatcherHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000L);
                return;
            }
            // Trimmed, so trailing spaces alone never count as a change.
            String currentText = views.getMessageInput().getText().toString().trim();
            // The comparison ignores case, so a change that only alters letter case is not sent as
            // a draft. After a send, lastSentDraft is reset to "" and an empty input sends nothing.
            if (!lastSentDraft.equalsIgnoreCase(currentText)) {
                new DraftSender(chat.getRemoteChatId(), currentText, ChatUtils.getSender(), chat.getChatId()).send();
                lastSentDraft = currentText;
            }
            sendEmptyMessageDelayed(0, 3000L);
        }
    }

    /**
     * Main routing for the send button. A null chat makes a temp chat, and resolveConversation
     * picks the agent. Status 2 validates the text and sends a bot reply, offering conversion
     * first when needed. Status 7 and 6 go to sendPendingMessage and sendDirect. Status 1 and 5
     * send through SendMessageThread when connected on a real id. Status 3 and 4 reopen the chat
     * and request a transfer.
     */
    private void sendMessage(String rawText) {
        if (!inputEnabled) {
            inputEnabled = true;
        }
        String message = rawText;
        lastSentDraft = "";
        ContentResolver contentResolver = getActivity().getContentResolver();
        if (chat == null) {
            conversationId = UUID.randomUUID().toString();
            Chat tempChat = new Chat(conversationId, "temp_chid", null, TimeUtils.now().longValue(), 1);
            tempChat.setLastMessage(message);
            tempChat.setLastMessageTime(TimeUtils.now());
            // While consent is pending the temporary chat is only kept in memory as chat.
            // Otherwise it is passed to ArticleProvider.INSTANCE.saveChat and chat is not assigned here.
            if (!ChatUtils.isConsentPending()) {
                ArticleProvider.INSTANCE.saveChat(contentResolver, tempChat);
            } else {
                chat = tempChat;
            }
            // resolveConversation makes the given temp chat the current chat whichever branch ran
            // above.
            resolveConversation(tempChat, message, null);
        } else if (chat.getStatus() == 2) {
            // Without conversion enabled, or when the text needs none, it is validated and sent.
            // Otherwise the dialog below asks which form to send.
            if (!ChatUtils.isTextConversionEnabled() || !ChatUtils.needsConversion(rawText)) {
                boolean allowSend = true;
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                String errorMsg = null;
                if (lastMessage != null && lastMessage.hasPayload()) {
                    ActionPayload lastMsgAction = lastMessage.getPayload();
                    if (lastMsgAction != null) {
                        ActionPayload.ActionData data = lastMsgAction.getActionData();
                        if (data != null) {
                            ActionPayload.ExtraValidator v = data.getValidator();
                            if (v != null) {
                                allowSend = v.isValid(rawText);
                                errorMsg = v.getErrorMessage();
                            }
                        }
                    }
                }
                if (allowSend) {
                    chat.setDraft("");
                    ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
                    views.getMessageInput().setText("");
                    sendBotReply(rawText);
                } else {
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                // Ask whether the converted or the original text is sent
                AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
                builder.setMessage(StringRes.convertTextMessage);
                builder.setPositiveButton(StringRes.convertTextYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int b) {
                        views.getMessageInput().setText("");
                        sendBotReply(ChatUtils.convertText(rawText));
                    }
                });
                builder.setNegativeButton(StringRes.convertTextNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int b) {
                        views.getMessageInput().setText("");
                        sendBotReply(rawText);
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAccentColor(getActivity()));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.getAccentColor(getActivity()));
                    }
                });
                dialog.show();
                return;
            }
        } else if (chat.getStatus() == 7) {
            views.getMessageInput().setText("");
            sendPendingMessage(rawText);
        } else if (chat.getStatus() == 6) {
            views.getMessageInput().setText("");
            sendDirect(rawText);
        } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
            // While consent is pending the chat is kept in memory and not saved.
            chat.setDraft("");
            if (!ChatUtils.isConsentPending()) {
                ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
            }
            long timestamp = TimeUtils.now();
            ChatMessage newMessage = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getSender(), timestamp, timestamp, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(rawText).setMessageId("" + timestamp).setDisplayName(ChatUtils.getSenderDisplayName()).build();
            chat.setLastMessage(newMessage.getMessage());
            // A temp chat id or a missing connection goes through confirmThenProceed instead of
            // SendMessageThread. In that case the input is not cleared here and the message is not
            // handed to ArticleProvider.INSTANCE.saveMessage.
            if (ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                confirmThenProceed(chat, newMessage, false, true);
            } else {
                ArticleProvider.INSTANCE.saveMessage(contentResolver, newMessage);
                refreshUi();
                views.getMessageInput().setText("");
                new SendMessageThread(chat.getChatId(), newMessage, null, chat.getRemoteChatId()).start();
            }
            return;
        } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
            // Reopen the ended chat with the typed message
            actionBar.setTitle(StringRes.reopenTitle);
            chat.setDraft("");
            chat.setAttenderName("");
            chat.setAttenderId("");
            chat.setAttenderEmail("");
            chat.setAttenderImage("");
            views.getMessageInput().setText("");
            ChatUtils.hideKeyboard(views.getMessageInput());
            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
            final long timestamp = TimeUtils.now();
            Hashtable<String, String> hashtable = new Hashtable<>();
            hashtable.put("mode", "REOPEN");
            // Reopen marker, the same as in onSendMessage: a type 5 DELIVERED row with a "REOPEN"
            // mode, stored before the visitor's message. This path also clears the attender id and
            // hides the keyboard.
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 5, "", timestamp, 0L, ChatContracts.MessageStatus.DELIVERED.getValue());
            builder.setAttachment(new Attachment(hashtable));
            builder.setMessageId("" + timestamp);
            if (hashtable.containsKey("msg")) {
                builder.setMessage(ChatUtils.toDisplayText(hashtable.get("msg")));
            }
            ArticleProvider.INSTANCE.insertMessage(resolver, builder.build());
            final long messageId = TimeUtils.now();
            ArticleProvider.INSTANCE.saveMessage(contentResolver, new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), messageId, messageId, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(rawText).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(messageId)).build());
            chat.setLastMessageTime(TimeUtils.now());
            chat.setStatus(1);

            ArticleProvider.INSTANCE.saveChat(resolver, chat);
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", chat.getChatId());
            LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);

            // The "feedback_message_id" row is dropped before the transfer request is sent.
            ArticleProvider.INSTANCE.deleteRows(contentResolver, ChatContracts.MessagesTable.CONTENT_URI, "MSGID=? AND CHATID=?", new String[]{"feedback_message_id", chat.getChatId()});
            transferChat(chat.getChatId(), rawText, String.valueOf(messageId));
            return;
        } else {
            return;
        }
        // Reached only after the null-chat, status 7 and status 6 branches.
        refreshUi();
        updateChatViews();
    }

    /**
     * Sends the first message of a chat with status 6. With the conversation flow on, an
     * unavailable chat or a reached limit shows the back dialog. With the flow off, the chat moves
     * to status 5 and resolveConversation starts a new temp chat with this text. A pending
     * department choice takes the first department, stores the message unsent and submits the
     * stored question. Otherwise the message is stored as SENT and the form prompts follow with
     * restore true.
     */
    private void sendDirect(String text) {
        if (ChatUtils.isConversationFlowEnabled() && (ChatUtils.isChatUnavailable() || ChatUtils.isChatLimitReached())) {
            showBackDialog();
            return;
        }
        ContentResolver contentResolver = getActivity().getContentResolver();
        // resolveConversation receives null and creates a new temp chat, so the current chat only
        // keeps its status change to 5.
        if (!ChatUtils.isConversationFlowEnabled()) {
            chat.setStatus(5);
            ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
            resolveConversation(null, text, null);
        } else if (ChatSession.isDepartmentSelectionPending()) {
            // The pending department choice is cleared first, so a second send takes the last
            // branch.
            ChatSession.setDepartmentSelectionPending(false);
            // get(0) needs at least one entry from CardMapper.getAgents(true, null). An empty list
            // throws IndexOutOfBoundsException.
            AgentInfo agentInfo = CardMapper.getAgents(true, null).get(0);
            chat.setDepartmentId(agentInfo.getId());
            chat.setDepartmentName(agentInfo.getName());
            chat.setLastMessage(text);
            chat.setStatus(5);
            ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
            final long timestamp = TimeUtils.now();
            ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), timestamp, timestamp, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(text).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(timestamp)).build();
            ArticleProvider.INSTANCE.saveMessage(contentResolver, m);
            // The stored question is submitted, not the message just built.
            confirmThenProceed(chat, ChatUtils.getQuestionMessage(chat.getConversationId()), false, false);
        } else {
            chat.setDraft("");
            chat.setStatus(5);
            chat.setLastMessage(text);
            chat.setQuestion(text);
            ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
            final long timestamp = TimeUtils.now();
            ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), timestamp, timestamp, ChatContracts.MessageStatus.SENT.getValue()).setMessage(text).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(timestamp)).build();
            ArticleProvider.INSTANCE.saveMessage(contentResolver, m);
            // restore true reuses the chat's attender details for the prompts.
            sendMessages(true);
        }
    }

    /**
     * The same three paths as sendDirect, but the data is put on the stored message as meta and is
     * also passed to resolveConversation. In the department path, the message just built is
     * submitted with its meta, rather than the stored question.
     */
    private void sendDirectWithData(String text, Hashtable data) {
        if (ChatUtils.isConversationFlowEnabled() && (ChatUtils.isChatUnavailable() || ChatUtils.isChatLimitReached())) {
            showBackDialog();
            return;
        }
        ContentResolver contentResolver = getActivity().getContentResolver();
        if (!ChatUtils.isConversationFlowEnabled()) {
            chat.setStatus(5);
            ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
            resolveConversation(null, text, data);
        } else if (ChatSession.isDepartmentSelectionPending()) {
            ChatSession.setDepartmentSelectionPending(false);
            AgentInfo agentInfo = CardMapper.getAgents(true, null).get(0);
            chat.setDepartmentId(agentInfo.getId());
            chat.setDepartmentName(agentInfo.getName());
            chat.setLastMessage(text);
            chat.setStatus(5);
            ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
            final long timestamp = TimeUtils.now();
            ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), timestamp, timestamp, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(text).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(timestamp)).setMeta(data).build();
            ArticleProvider.INSTANCE.saveMessage(contentResolver, m);
            confirmThenProceed(chat, m, false, false);
        } else {
            chat.setDraft("");
            chat.setStatus(5);
            chat.setLastMessage(text);
            chat.setQuestion(text);
            ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
            final long timestamp = TimeUtils.now();
            ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), timestamp, timestamp, ChatContracts.MessageStatus.SENT.getValue()).setMessage(text).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(timestamp)).setMeta(data).build();
            ArticleProvider.INSTANCE.saveMessage(contentResolver, m);
            sendMessages(true);
        }
    }

    private void startCountdown(long startTime, long waitMillis) {
        // Example: the second argument converts the wait time first; when 90 seconds remain, the
        // timer below runs 90,000 ms.
        int seconds = ChatUtils.getRemainingSeconds(startTime, ChatUtils.toWaitDuration(waitMillis));
        if (endWaitingTimer != null) {
            endWaitingTimer.cancel();
        }
        if (seconds > 0) {
            // seconds * 1000 is int arithmetic and is widened only afterwards. It stays exact up to
            // 2,147,483 seconds. Example: 90 seconds gives a 90000 ms timer that ticks every 1000
            // ms.
            endWaitingTimer = new EndWaitingTimer(seconds * 1000, 1000L);
            endWaitingTimer.setListener(this);
            endWaitingTimer.start();
        } else if (chat != null && chat.getStatus() != 2) {
            // With no time left, any chat not in status 2 is reloaded by its remote id.
            new ChatLoadTask(chat.getRemoteChatId(), true).execute();
        }
    }

    /**
     * Reads "chid" and "convID" from the arguments and throws when no chat id is given.
     * onActivityCreated catches that and runs isBackEnabled. A missing conversation id is taken
     * from the stored chat when one exists.
     */
    private void loadChatFromArguments() throws Exception {
        Bundle bundle = getArguments();
        if (bundle != null) {
            chatId = bundle.getString("chid", null);
            conversationId = bundle.getString("convID", null);
        }
        if (chatId == null) {
            throw new Exception("Chat id is empty");
        }

        if (conversationId == null) {
            chat = ChatUtils.getChat(chatId);
            if (chat != null) {
                conversationId = chat.getConversationId();
            }
        }

        initChat(chatId, conversationId);
    }

    /**
     * Builds the list and the handlers, then decides what to do with the loaded chat. Ended chats
     * load their history. Status 1 or 5 resends the question, syncs, or opens the chat, depending
     * on the remote id and availability. Other statuses sync when messages must be fetched.
     * Without a chat, a question from the arguments or the options fills the input and may be sent
     * at once.
     */
    private void initChat(String chatId, String conversationId) {
        if (conversationId != null) {
            chat = ChatUtils.getChatByConversationId(conversationId);
        } else {
            chat = ChatUtils.getChat(chatId);
        }
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, true);
        // The adapter gets the stored messages of the chat, or of null ids before one exists, and
        // the reverse flag so its header placement matches the list.
        messageAdapter = new ChatDisplay(ChatUtils.getMessages(chat != null ? chat.getChatId() : null, chat != null ? chat.getConversationId() : null), chat, layoutManager.getReverseLayout(), this);
        messageAdapter.setActionListener(this);
        views.getMessageList().setAdapter(messageAdapter);
        views.getMessageList().setLayoutManager(layoutManager);
        // The handlers are created here, on the main thread, so their messages run there.
        typingHandler = new DraftWatcherHandler();
        messageHandler = new ChatHandler();
        handler = new RefreshHandler();
        // The pending state in ChatState is dropped unless it is marked to be kept, then any
        // screenshot waiting there is sent.
        if (!ChatState.keepPending) {
            ChatState.pending = null;
        }
        sendPendingImage();

        if (views.getContainer() != null) {
            if (ColorUtils.getThemeName(views.getContainer().getContext()).equalsIgnoreCase("DARK")) {
                views.getDivider().setVisibility(View.GONE);
            } else {
                views.getDivider().setVisibility(View.VISIBLE);
            }
        }

        if (chat != null) {
            // The loading view stays up only for a real chat with no stored messages yet.
            if ("temp_chid".equals(chatId) || messageAdapter.getItemCount() != 0) {
                views.getLoadingView().setVisibility(View.GONE);
                views.getContentView().setVisibility(View.VISIBLE);
            } else {
                views.getLoadingView().setVisibility(View.VISIBLE);
                views.getContentView().setVisibility(View.GONE);
            }
            // A new layout manager is installed for an ended chat before its history loads.
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, true);
                views.getMessageList().setLayoutManager(layoutManager);
                loadChatHistory();
                return;
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                ChatMessage message = ChatUtils.getQuestionMessage(chat.getConversationId());
                // A chat the service already knows, or one with no stored question, is not started
                // here. A question argument is submitted as a placeholder message, and otherwise
                // the messages are synced.
                if (chat.getRemoteChatId() != null || message == null) {
                    if (getArguments().getString("question") != null) {
                        ChatMessage pendingMessage = buildPendingMessage(chat, TimeUtils.now());
                        confirmThenProceed(chat, pendingMessage, false, true);
                        return;
                    }
                    MessageSyncTask syncTask = new MessageSyncTask(chat.getConversationId(), chat.getChatId(), chat.getRemoteChatId(), ChatUtils.getSyncToken(), 0L);
                    syncTask.sync();
                    return;
                }
                // When the chat is unavailable nothing starts, and the stored question stays as it
                // is.
                if (ChatUtils.isChatUnavailable()) {
                    return;
                }
                // When the department is available or no queue timeout is set, a chat with a real
                // id gets its proactive question unless a trigger or request is active. A temp
                // chat submits its stored question unless a request is active or it has no
                // department. In the other cases openChat moves the chat to a new id and opens it.
                if (CardMapper.find(chat.getDepartment()).isAvailable() || ChatUtils.getQueueTimeout() <= 0L) {
                    if (chat.getChatId() != null && !"temp_chid".equalsIgnoreCase(chat.getChatId()) && !"trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) {
                        if (TimeUtils.getActiveTrigger() == null && !ChatSession.isChatRequested()) {
                            sendProactiveQuestion(chat);
                            return;
                        }
                        return;
                    }
                    // Returns when a request is active, or when the chat has no department, or
                    // when it is triggered and not on a temp id.
                    if (TimeUtils.getActiveRequest() != null || ((ChatSession.isTriggered() && !"temp_chid".equalsIgnoreCase(chat.getChatId()) && !"trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) || chat.getDepartment() == null)) {
                        return;
                    }
                    // The question is written on the chat and saved before the submit, so the
                    // stored chat carries it.
                    chat.setQuestion(message.getMessage());
                    ContentResolver contentResolver = AppContext.getInstance().getContext().getContentResolver();
                    ArticleProvider.INSTANCE.saveChat(contentResolver, chat);
                    confirmThenProceed(chat, message, false, false);
                    return;
                }
                openChat(chat.getChatId(), conversationId, message.getMessage());
                return;
            } else if (!ChatUtils.shouldFetchMessages(chat.getChatId())) {
                // A status 7 chat opened to join a proactive chat goes through confirmConsent. Any
                // other chat that needs no fetch stops here.
                if (chat.getStatus() == 7 && getArguments().getBoolean("join_proactive_chat", false)) {
                    confirmConsent(chat, ChatUtils.getConsentMode());
                }
                return;
            } else if (chat.getStatus() == 2 && ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED) {
                TimeUtils.connect();
            }
            MessageSyncTask syncTask = new MessageSyncTask(chat.getConversationId(), chat.getChatId(), chat.getRemoteChatId(), ChatUtils.getSyncToken(), 0L);
            syncTask.sync();
        } else {
            views.getLoadingView().setVisibility(View.GONE);
            views.getContentView().setVisibility(View.VISIBLE);
            // The question argument takes priority over the configured question, and either one
            // fills the input.
            String message = getArguments().getString("question", null);
            if (message == null) {
                message = AppContext.Options.getQuestion();
            }
            if (message != null) {
                setTextWithCursor(views.getMessageInput(), message);
            }

            setupChat();
            boolean isValid = true;
            // The sync thread starts only when sync is enabled and is neither paused nor disabled.
            // chat is null on this path, so the status test passes.
            if ((chat == null || chat.getStatus() != 2 && chat.getStatus() != 7) && ChatSession.isSyncEnabled() && !ChatUtils.isSyncPaused() && !ChatUtils.isSyncDisabled()) {
                SyncThread t = new SyncThread(ChatUtils.getSyncTarget());
                t.start();
            }
            ChatDepartment department = ChatSession.getDepartment();
            ChatAgent agent = ChatSession.getAgent();
            // isValid becomes false when an agent or department is configured but neither is
            // available. With the conversation flow on, such a question goes through onSendMessage
            // rather than sendMessage.
            if ((agent != null || department != null) && (!ChatUtils.isAgentAvailable(agent) && !ChatUtils.isDepartmentAvailable(department))) {
                isValid = false;
            }
            // Only a question passed as an argument is sent automatically. One taken from the
            // options only fills the input.
            if (getArguments().getString("question", null) != null) {
                if (ChatUtils.isConsentPending()) {
                    final boolean isConfirm = isValid;
                    final String questionText = message;
                    showConfirmDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveGdprConsent();
                            if (ChatUtils.isConversationFlowEnabled() && !isConfirm) {
                                onSendMessage(questionText);
                            } else {
                                sendMessage(questionText);
                            }
                        }
                    });
                } else if (ChatUtils.isConversationFlowEnabled() && !isValid) {
                    onSendMessage(message);
                } else {
                    sendMessage(message);
                }
            }
        }
    }

    /**
     * Stores a type 2 NOTSENT visitor message in the current chat, with its id and both times set
     * to the current time, and returns that time as the key for the request that sends it.
     */
    private long insertMessage(String message, ContentResolver resolver) {
        final long timestamp = TimeUtils.now();
        final ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getSender(), timestamp, timestamp, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(message).setMessageId("" + timestamp).setDisplayName(ChatUtils.getSenderDisplayName()).build();
        ArticleProvider.INSTANCE.saveMessage(resolver, m);
        return timestamp;
    }

    /**
     * True for input that is empty or only whitespace, and false before the views exist.
     */
    private boolean isInputEmpty() {
        return views != null && !(views.getMessageInput().getText().toString().trim().length() != 0);
    }

    /**
     * Runs once the session is ready. With an available agent the message is submitted. With an
     * unavailable agent the form prompts are posted, restoring the attender details for a
     * "trigger_temp_chid" chat. Without an agent nothing happens.
     */
    private void sendTriggerMessage(Chat chat, ChatMessage message) {
        if (ChatSession.getAgent() != null) {
            if (ChatUtils.isAgentAvailable(ChatSession.getAgent())) {
                submitMessage(chat, message, false, false);
            } else {
                sendMessages("trigger_temp_chid".equalsIgnoreCase(chat.getChatId()));
            }
        }
    }

    private static void logoutSession() {
        AppContext.getInstance().logout();
    }

    /**
     * Runs on the main thread with flags computed off it. Outside voice mode the icon is the
     * tinted send icon. In voice mode it is the action icon, tinted active or inactive by
     * inputEnabled.
     */
    private void updateSendButtonState(boolean inputEnabled, boolean forceDisabled, boolean canSend) {
        if (!isVoiceButtonShown()) {
            if (getContext() != null) {
                views.getSendIcon().setImageDrawable(ChatUtils.getTintedDrawable(getContext(), DimenIds.sendIcon, ColorUtils.resolveColor(getContext(), DrawableIds.sendIconTint)));
            }
        } else {
            views.getSendIcon().setImageResource(DimenIds.actionIcon);
            if (getContext() != null) {
                int bgColor = DrawableIds.actionIconInactive;
                if (inputEnabled) {
                    bgColor = DrawableIds.actionIconActive;
                }
                views.getSendIcon().getDrawable().setColorFilter(ColorUtils.resolveColor(getContext(), bgColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // A true forceDisabled always ends in the dimmed, listener-free state, whatever the other
        // flags say. The touch listener at the end is reached only when the feature is enabled,
        // inputEnabled is true and forceDisabled is false.
        if (!isVoiceButtonShown() || !inputEnabled || forceDisabled) {
            // Text mode sets a click listener only when canSend is true. Example: typed text in a
            // status 2 chat while not connected makes canSendMessage false, so the button is
            // dimmed to 0.52 with no listeners.
            if (!canSend || forceDisabled) {
                // Button is disabled: no listeners, no background, dimmed icon
                views.getSendButton().setOnClickListener(null);
                views.getSendButton().setOnTouchListener(null);
                views.getSendButton().setBackgroundResource(0);
                views.getSendIcon().setAlpha(0.52F);
                return;
            }
            views.getSendButton().setOnClickListener(this);
            ChatUtils.setSelectableBackground(views.getSendButton());
            views.getSendIcon().setAlpha(1.0F);
            return;
        }

        // Voice mode: touches on the button drive recording through onTouch.
        views.getSendButton().setOnTouchListener(this);
        ChatUtils.setSelectableBackground(views.getSendButton());
        views.getSendIcon().setAlpha(1.0F);
    }

    private void refreshSendButton(final boolean forceDisabled) {
        // Both checks read the provider, which is why refreshAsync runs this method on the
        // executor.
        final boolean canSend = canSendMessage();
        final boolean inputEnabled = isSendEnabled();
        // The view changes are posted to uiHandler rather than run on the calling thread.
        uiHandler.post(() -> updateSendButtonState(inputEnabled, forceDisabled, canSend));
    }


    /**
     * Resends a text message from the options sheet, either by starting the chat again or through
     * SendMessageThread.
     */
    private void resendMessage(ChatMessage message, BottomSheetDialog dialog, View view) {
        // Status and time are reset before the record is passed to ArticleProvider.INSTANCE.insertMessage, so the stored
        // copy shows the retry rather than the old failure.
        message.setStatus(ChatContracts.MessageStatus.SENDING.getValue());
        message.setTime(TimeUtils.now());

        ArticleProvider.INSTANCE.insertMessage(view.getContext().getContentResolver(), message);
        // The department type decides whether a type 2 message may start the chat again.
        ChatDepartment department = ChatSession.getDepartment();
        Thread thread;
        // && binds tighter than ||, so this reads as type 1, or type 2 with no department or a
        // "conversation" department. In both cases chat must be non-null and its status must not
        // be 2, 3 or 4. Any other combination resends through SendMessageThread, and so does every
        // message of a chat the service already has (a remote chat id): only a chat not started
        // yet is started again.
        if (chat != null && chat.getRemoteChatId() == null && chat.getStatus() != 2 && chat.getStatus() != 3 && chat.getStatus() != 4 && (message.getType() == 1 || message.getType() == 2 && (department == null || "conversation".equalsIgnoreCase(department.getType())))) {
            // With no agent, a type 2 message is replaced by the chat's stored question before
            // confirmThenProceed. An available agent resends through OperationTask. An unavailable
            // one posts the form prompts, restoring details for a "trigger_temp_chid" chat.
            if (ChatSession.getAgent() == null) {
                Chat currentChat = this.chat;
                if (message.getType() != 1) {
                    message = ChatUtils.getQuestionMessage(this.chat.getConversationId());
                }
                confirmThenProceed(currentChat, message, false, false);
            } else if (ChatUtils.isAgentAvailable(ChatSession.getAgent())) {
                thread = new OperationTask(chat, ChatUtils.getSender(), message.getMessage(), message.getMessageId());
                ((OperationTask) thread).setListener(this);
                thread.start();
            } else {
                sendMessages("trigger_temp_chid".equalsIgnoreCase(chat.getChatId()));
            }
        } else {
            thread = new SendMessageThread(chat.getChatId(), message, null, chat.getRemoteChatId());
            thread.start();
        }
        // The sheet closes and the list returns to the newest message, whichever path ran.
        refreshUi();
        dialog.dismiss();
        layoutManager.scrollToPosition(0);
    }

    /**
     * Hides the loading view and shows a toast. The content view is left as it was.
     */
    private void showError() {
        views.getLoadingView().setVisibility(View.GONE);
        Toast.makeText(getContext(), getString(StringRes.chatLoadError), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from the fetch callback. It reaches the UI thread only when the id matches the chat
     * now shown.
     */
    private void showErrorIfCurrent(String id, int error) {
        if (chat.getChatId().equals(id)) {
            this.getActivity().runOnUiThread(() -> showError());
        }
    }


	/**
	 * Redraws what depends on the stored chat, without touching the input: the list header, the
	 * loading and content views, the offline banner, the transfer card, the wait countdown and the
	 * options menu. It is called after nearly every change.
	 */
	private void refreshUi() {
		if (messageAdapter != null) {
			if (chat != null) {
				messageAdapter.updateHeader(ChatUtils.resolveChatName(chat.getChatId(), chat.getSessionId()), chat, layoutManager.getReverseLayout());
			} else {
				messageAdapter.updateHeader(null, null, layoutManager.getReverseLayout());
			}

			if (messageAdapter.getItemCount() > 0) {
				views.getLoadingView().setVisibility(View.GONE);
				views.getContentView().setVisibility(View.VISIBLE);
			}
		}

		// The transfer card shows for an active status 2 chat whose latest message is a bot card
		// with a header, unless the session has closed that chat, and only while the network is
		// up.
		boolean showTransfer = false;
		String transferTitle = null;
		String transferSubtitle = null;
		if (this.chat != null && this.chat.getStatus() == 2 && this.chat.isActive()) {
			ChatMessage latestMessage = ChatUtils.getLastMessage(this.chat.getChatId());
			if (latestMessage != null && latestMessage.isBotCard() && !ChatSession.isChatClosed(this.chat.getChatId())) {
				ActionPayload payload = latestMessage.getPayload();
				if (payload != null && payload.hasHeader()) {
					showTransfer = true;
					ActionPayload.Header header = payload.getHeader();
					if (header != null) {
						transferTitle = header.getTitle();
						transferSubtitle = header.getSubtitle();
					}
				}
			}
		}

		// The banner follows the current network state on every redraw.
		if (!UiUtils.isNetworkAvailable()) {
			views.getNetworkBanner().setVisibility(View.VISIBLE);
		} else {
			views.getNetworkBanner().setVisibility(View.GONE);
		}

		if (showTransfer && UiUtils.isNetworkAvailable()) {
			views.getTransferCard().setVisibility(View.VISIBLE);

			// A blank title or subtitle leaves the previous text in place.
			if (transferTitle != null && transferTitle.length() > 0) {
				views.getTransferTitle().setText(transferTitle);
			}

			if (transferSubtitle != null && transferSubtitle.length() > 0) {
				views.getTransferSubtitle().setText(transferSubtitle);
			}

			// On click while connected, ActionRequest asks for the transfer and the card hides.
			// Errors come back through postError, which maps the known codes to their messages and
			// shows them through the fragment's handler.
			views.getTransferButton().setOnClickListener(new OnClickListener() {
				private void showTransferError(int code) {
					String msg;
					if (code == ErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code) {
						msg = getString(StringRes.noOnlineUserInDepartment);
					} else if (code == ErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code) {
						msg = getString(StringRes.chatTransferInProgress);
					} else {
						msg = getString(StringRes.chatTransferFailed);
					}
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				}

				private void postError(String msg, int code) {
					handler.post(() -> showTransferError(code));
				}

				@Override
				public void onClick(View view) {
					// A click while not connected does nothing, and the card stays visible.
					if (ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED) {
						ActionRequest request = new ActionRequest(chat.getConversationId(), chat.getDepartment(), chat.getChatId(), (msg, code) -> postError(msg, code));
						request.execute();
						views.getTransferCard().setVisibility(View.GONE);
					}
				}
			});

		} else {
			views.getTransferCard().setVisibility(View.GONE);
		}

		// A waiting chat shows its tick count as two digits, so 7 becomes "07". The wait timer
		// starts from waitStart for ticks × interval, converted by toWaitDuration. Example: 5
		// ticks of 60,000 give 300,000 before conversion. Missing values hide the countdown.
		if (chat != null && chat.isWaiting()) {
			views.getCountdownContainer().setVisibility(View.VISIBLE);

			DecimalFormat format = new DecimalFormat("00");
			int tickCount = ChatUtils.toNumber(chat.getTickCount());
			String formatted = format.format(tickCount);

			views.getCountdownText().setText(formatted);

			long waitStart = chat.getWaitStart();
			long tickInterval = chat.getTickInterval();
			int ticks = chat.getTickCount();
			if (waitStart > 0 && tickInterval > 0 && ticks > 0) {
				long totalTime = ticks * tickInterval;
				int remainingTicks = ChatUtils.toWaitDuration(totalTime);

				startWaitTimer(waitStart, remainingTicks);
			} else {
				views.getCountdownContainer().setVisibility(View.GONE);
				if (questionTimer != null) {
					questionTimer.cancel();
				}
			}

		} else {
			views.getCountdownContainer().setVisibility(View.GONE);
			if (questionTimer != null) {
				questionTimer.cancel();
			}
		}

		// The menu items depend on the chat status, so the menu is rebuilt.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Also clears the record timer label along with the timer state.
	 */
	private void resetTimer() {
		recordStartTime = 0L;
		elapsedTicks = 0;
		views.getRecordTimer().setText("");
	}

	private void resetRecordingUi() {
		// The send button is checked again with forceDisabled false, so it reflects the now empty
		// input.
		refreshAsync(false);
		// Undoes what onTouch shows when a recording starts.
		views.getRecordingLayout().setVisibility(View.GONE);
		views.getInputLayout().setVisibility(View.VISIBLE);
		views.getSlideLayout().setX(0);
		views.getSlideLayout().setAlpha(1);
		views.getRecordingHint().setVisibility(View.GONE);

		views.getMicButton().setVisibility(View.VISIBLE);

		// A duration of 0 snaps the recording icon back to full size at once.
		views.getRecordingIcon().animate().scaleX(1.0f).setDuration(0).start();
		views.getRecordingIcon().animate().scaleY(1.0f).setDuration(0).start();
	}

	/**
	 * Consent is recorded before the proactive question goes out.
	 */
	private void saveConsentAndSendProactive(Chat target) {
		saveGdprConsent();
		sendProactiveQuestion(target);
	}

	/**
	 * Keeps non-blank input as the chat's draft and stores it, except for status 4, in offline
	 * mode, or once the fragment is detached. Blank input leaves an older draft in place.
	 */
	private void saveDraft() {
		if (chat != null && chat.getStatus() != 4 && !ChatUtils.isOfflineMode()) {
			String draft = views.getMessageInput().getText().toString();
			if (draft.trim().length() > 0) {
				chat.setDraft(draft);
				if (getContext() != null) {
					ArticleProvider.INSTANCE.saveChat(getContext().getContentResolver(), chat);
				}
			}
		}
	}

	/**
	 * Sends a reply through OperationTask. With isFirst the text is stored first and its time
	 * becomes the key, and otherwise msgKey is used as given. When the agent's details name a
	 * visitor field, the text is also saved as the visitor's name, email or phone.
	 */
	private void sendMessage(String text, ContentResolver resolver, String msgKey, boolean isFirst) {
		if (isFirst) {
			long time = insertMessage(text, resolver);
			msgKey = ChatUtils.toStringOrEmpty(time);
		}
		ChatAgent agent = ChatSession.getAgent();
		// The visitor field is copied before the task starts, so the stored visitor details
		// already hold the answer.
		if (!(agent == null || agent.getDetails().getField() == null)) {
			String name = agent.getDetails().getField().getKey();
			if (name.equalsIgnoreCase("visitor_name")) {
				AppContext.Visitor.setName(text);
			} else if (name.equalsIgnoreCase("visitor_email")) {
				AppContext.Visitor.setEmail(text);
			} else if (name.equalsIgnoreCase("visitor_phone")) {
				AppContext.Visitor.setPhone(text);
			}
		}
		refreshUi();
		OperationTask task = new OperationTask(chat, ChatUtils.getSender(), text, msgKey);
		task.setListener(this);
		task.start();
	}

	private void sendBotReply(String text) {
		sendBotReplyWithData(text, null);
	}

	/**
	 * Starts or queues the chat for a message. savedLocally stores the message first. With an open
	 * agent info and a start time, openChat moves the chat to a new id and opens it. Without a
	 * department, the form prompts or a trigger message follow. Otherwise MessageSender sends now
	 * when connected, or queues the message, once per session id, unless the last message failed.
	 */
	private void submitMessage(Chat target, ChatMessage chatMessage, boolean isEmpty, boolean savedLocally) {
		// The input is cleared before any send path, so the text is not left in the field.
		views.getMessageInput().setText("");
		if (target != null) {
			if (savedLocally) {
				ContentResolver resolver = getActivity().getContentResolver();
				ArticleProvider.INSTANCE.saveMessage(resolver, chatMessage);
				refreshUi();
			}

			final AgentInfo agentInfo = CardMapper.toAgentInfo(target.getDepartment());

			// A null message is replaced by the latest stored message of the chat.
			if (chatMessage == null) {
				chatMessage = ArticleProvider.INSTANCE.loadLatestMessage(target.getChatId());
			}

			if (agentInfo != null && !agentInfo.isClosed() && ChatUtils.getStartTime() > 0) {
				ChatUtils.clearPending();
				openChat(target.getChatId(), target.getConversationId(), chatMessage.getMessage());
			} else if (target.getDepartment() == null) {
				// With an agent the form prompts go out at once. Without one, the trigger message
				// waits until ChatUtils reports the session ready.
				if (ChatSession.getAgent() != null) {
					sendMessages("trigger_temp_chid".equalsIgnoreCase(target.getChatId()));
				} else {
					final Chat triggerChat = target;
					final ChatMessage triggerMessage = chatMessage;
					ChatUtils.runOnReady(() -> sendTriggerMessage(triggerChat, triggerMessage));
				}
			} else if (!Objects.equals(lastSentSessionId, target.getSessionId())) {
				// A last message with status FAILURE skips the submit, so the session id is not
				// recorded either.
				ChatMessage lastMessage = ChatUtils.getLastMessage(target.getChatId());
				if (lastMessage.getStatus() != ChatContracts.MessageStatus.FAILURE.getValue()) {
					ChatUtils.clearPending();
					MessageSender messageSender = new MessageSender(target, chatMessage, target.getStatus() == 5, isEmpty);
					// When not connected, the queue is prepared and the sender waits in it, to run
					// once a connection exists.
					if (ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED) {
						messageSender.send();
					} else {
						TimeUtils.prepareQueue();
						TimeUtils.enqueue(messageSender);
					}
					lastSentSessionId = target.getSessionId();
				}
			}
		}
	}

	/**
	 * Stores and sends a visitor reply in a status 2 chat, only when connected and the text is
	 * non-null. Card data yields an action payload with the card's type and serialized value, and
	 * the payload's type picks the message type. The type defaults to 2 when absent or when
	 * building the payload fails.
	 */
	private void sendBotReplyWithData(String msg, Hashtable cardData) {
		int messageType;
		if (msg != null && ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED) {
			if (views.getMessageList() != null) {
				views.getMessageList().scrollToPosition(0);
			}
			long sendTime = TimeUtils.now();
			int defaultType = 2;
			ActionPayload actionPayload = null;
			// Only the "type" and "value" keys of the card data go into the payload. The raw data
			// goes to SendMessageThread below.
			if (cardData != null) {
				try {
					Hashtable cardDataFields = new Hashtable();
					Hashtable card = new Hashtable();
					if (cardData.containsKey("type")) {
						card.put("type", cardData.get("type"));
					}
					if (cardData.containsKey("value")) {
						// The value is turned into a string and then passed through
						// Encoder.serialize before it goes into the payload.
						card.put("value", Encoder.serialize(ChatUtils.toStringOrEmpty(cardData.get("value"))));
					}

					cardDataFields.put("card_data", card);
					actionPayload = new ActionPayload(cardDataFields);
					messageType = actionPayload.getTypeOrDefault(2);
				} catch (Exception e) {
					ChatUtils.logException(e);
					messageType = 2;
				}
			} else {
				messageType = defaultType;
			}

			ChatMessage newChatMessage = new ChatMessageBuilder(chat.getSessionId(), chat.getChatId(), messageType, ChatUtils.getSender(), sendTime, sendTime, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(msg).setMessageId("" + sendTime).setDisplayName(ChatUtils.getSenderDisplayName()).build();

			if (actionPayload != null) {
				newChatMessage.setAction(actionPayload);
			}

			// The chat's last message fields are updated in memory, and the stored message is what
			// the list shows.
			chat.setLastMessage(msg);
			chat.setLastMessageTime(sendTime);
			ContentResolver resolver = getActivity().getContentResolver();
			ArticleProvider.INSTANCE.saveMessage(resolver, newChatMessage);

			if (ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED) {
				new SendMessageThread(chat.getChatId(), newChatMessage, cardData, chat.getConversationId()).start();
			}
		}
	}

	/**
	 * Shows the rationale dialog when the platform calls for one. Its dismissal calls
	 * onActivityResult with the camera code and RESULT_CANCELED, which launches the camera if
	 * permission was granted meanwhile, or passes the denial to PermissionUtils. Otherwise the
	 * permission is requested directly.
	 */
	public void requestCameraPermission() {
		if (PermissionUtils.shouldShowRationale("android.permission.CAMERA")) {
			PermissionUtils.showRationaleDialog(getActivity(), PERMISSION_REQUEST_CODE_CAMERA_FRAGMENT, getActivity().getString(StringRes.cameraPermissionRequired)).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					onActivityResult(PERMISSION_REQUEST_CODE_CAMERA_FRAGMENT, Activity.RESULT_CANCELED, null);
				}
			});
		} else {
			ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CAMERA"}, PERMISSION_REQUEST_CODE_CAMERA_FRAGMENT);
		}
	}

	/**
	 * Opens the viewer for one card of a carousel. The card at itemPosition supplies the image and
	 * id, and a bad position or a missing payload is caught and logged.
	 */
	@Override
	public void openBotCardImage(ChatMessage chatMessage, int itemPosition) {
		try {
			ChatUtils.hideKeyboard(views.getMessageInput());
			Intent intent = new Intent(getContext(), ViewBotCardImageActivity.class);
			Spannable spanMsg = EmojiManager.getInstance().render(ChatUtils.toDisplayText(chatMessage.getMessage()));
			intent.putExtra("IMAGEDNAME", spanMsg.toString());
			intent.putExtra("IMAGETIME", chatMessage.getTime());
			intent.putExtra("IMAGEID", chatMessage.getMessageId());
			Hashtable cardItem = (Hashtable) chatMessage.getPayload().getActionData().getCards().get(itemPosition);
			intent.putExtra("IMAGEURI", ChatUtils.toStringOrEmpty(cardItem.get("image")));
			intent.putExtra("position", itemPosition);
			intent.putExtra("id", ChatUtils.toStringOrEmpty(cardItem.get("id")));
			startActivity(intent);
		} catch (Exception e) {
			ChatUtils.logException(e);
		}
	}

	/**
	 * Routes a chosen card or chip. Status 2 sends it as a bot reply with its data. Status 6
	 * starts the chat with it through sendDirect or sendDirectWithData, asking for consent first
	 * when the card flow and offline mode are both on. Other statuses and a null chat do nothing.
	 */
	@Override
	public void handleCardAction(final String card, final Hashtable attachment) {
		if (chat != null) {
			if (views != null && views.getMessageInput() != null) {
				ChatUtils.hideKeyboard(views.getMessageInput());
			}

			if (chat.getStatus() == 2) {
				sendBotReplyWithData(card, attachment);
			} else if (chat.getStatus() == 6) {
				// Without the card flow the chat starts at once, with no consent dialog and no
				// redraw here.
				if (!ChatUtils.isCardFlowEnabled()) {
					if (attachment != null) {
						sendDirectWithData(card, attachment);
					} else {
						sendDirect(card);
					}
					return;
				}

				if (ChatUtils.isOfflineMode()) {
					AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(getActivity());
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View view = inflater.inflate(LayoutRes.consentDialog, null);
					dialogBuilder.setView(view);
					dialogBuilder.setTitle(getString(StringRes.consentTitle));
					TextView message = (TextView) view.findViewById(IdRes.consentMessageText);

					message.setTypeface(UiUtils.getRegularTypeface());
					message.setMovementMethod(LinkMovementMethod.getInstance());

					String msg = getString(StringRes.consentMessage);
					String link = getString(StringRes.consentPrivacyLink);
					final String uri = ChatUtils.getPrivacyPolicyUrl();

					if (TextUtils.isEmpty(uri)) {
						message.setText(msg);
					} else {
						String combined = msg + " " + link;

						SpannableString sp = new SpannableString(combined);
						ClickableSpan linkSpan = new ClickableSpan() {
							@Override
							public void onClick(View widget) {
								ChatUtils.openUrl(uri);
							}

							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								ds.setColor(getContext() != null ? ColorUtils.getPrimaryColor(getContext()) : Color.BLACK);
								ds.setUnderlineText(true);
							}
						};

						// The link label starts one character after the message, past the joining
						// space, and the spans run to the end.
						sp.setSpan(linkSpan, msg.length() + 1, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ColorUtils.getPrimaryColor(getActivity()));
						sp.setSpan(foregroundColorSpan, msg.length() + 1, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						message.setText(sp);
					}
					dialogBuilder.setPositiveButton(StringRes.consentAccept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveGdprConsent();
							if (attachment != null) {
								sendDirectWithData(card, attachment);
							} else {
								sendDirect(card);
							}
							refreshUi();
						}
					});

					dialogBuilder.setNegativeButton(StringRes.consentDecline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					final AlertDialog alertDialog = dialogBuilder.create();

					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							Button negBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
							negBtn.setTextColor(ColorUtils.getColor(getContext(), ColorIds.dialogButtonText));
							Button posBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
							posBtn.setTextColor(ColorUtils.getColor(getContext(), ColorIds.dialogButtonText));
						}
					});
					alertDialog.show();
				} else {
					if (attachment != null) {
						sendDirectWithData(card, attachment);
					} else {
						sendDirect(card);
					}
					refreshUi();
				}

			}
		}
	}

	/**
	 * Sets the action bar title from status and ids. Open chats get the proactive title for temp
	 * ids or the active proactive chat in status 1 or 5, the chat name or the default title in
	 * most other cases, and a new-chat title for status 1 or 5 with no initial question. Chats in
	 * status 3 or 4 show the display name. Example: category "billing" gives "#billing | " before
	 * the name.
	 */
	public void updateTitle() {
		CharSequence title;
		if (chat == null || (chat.getStatus() != 3 && chat.getStatus() != 4)) {
			// Proactive title: proactive chats enabled, status 5 or 1, and a temp id or the stored
			// "proactive_chid" while the proactive chat is active.
			if (ChatUtils.isProactiveEnabled() && chat != null && (chat.getStatus() == 5 || chat.getStatus() == 1) && (chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid") || (chat.getChatId().equalsIgnoreCase(UiUtils.getPreferences().getString("proactive_chid", "")) && ChatUtils.isProactiveActive()))) {
				actionBar.setTitle(StringRes.proactiveChatTitle);
			} else if (chat == null || !(chat.getStatus() == 1 || chat.getStatus() == 5) || ((chat.getInitialQuestion() != null) && (chat.getInitialQuestion().length() != 0)) || chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid")) {
				if (chat == null || (ChatUtils.toStringOrEmpty(chat.getName())).length() <= 0) {
					if (AppContext.Titles.getDefaultTitle() != null) {
						actionBar.setTitle(AppContext.Titles.getDefaultTitle());
					} else {
						actionBar.setTitle(StringRes.defaultTitle);
					}
				} else {
					title = EmojiManager.getInstance().render(ChatUtils.toDisplayText(chat.getName()));
					actionBar.setTitle(title);
				}
			} else {
				// A real chat in status 1 or 5 with no initial question shows the new-chat title.
				actionBar.setTitle(StringRes.newChatTitle);
			}
		} else {
			Spannable displayName = EmojiManager.getInstance().render(ChatUtils.toDisplayText(chat.getDisplayName()));
			if (chat.getCategory() == null || chat.getCategory().length() <= 0) {
				title = "" + displayName;
			} else {
				title = "#" + chat.getCategory() + " | " + displayName;
			}
			actionBar.setTitle(title);
		}
	}

	/**
	 * Opens a local file in another app. From API 24 the file is shared through the app's
	 * ".siqfileprovider" authority with read permission, and earlier a file uri is used. A missing
	 * viewer app shows a toast.
	 */
	@Override
	public void openFile(File file) {
		if (file != null) {
			Uri uri;
			Intent intent = new Intent("android.intent.action.VIEW");
			if (Build.VERSION.SDK_INT >= 24) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".siqfileprovider", file);
			} else {
				uri = Uri.fromFile(file);
			}
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
			if (mimeType == null) {
				mimeType = "*/*";
			} else if (mimeType.startsWith("text/")) {
				mimeType = "text/*";
			}
			intent.setDataAndType(uri, mimeType);
			try {
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(), StringRes.noAppToOpenFile, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows a full-screen preview window over the activity before a picked file is sent. Images
	 * are copied from the stream into storage at once and displayed. Other files show a file icon,
	 * and the stream stays open until sent. Send removes the window and sends the image file or
	 * the stream. Close removes it and closes the stream.
	 */
	public void showImagePreview(final String filename, String mime, final InputStream inputStream, Uri uri) {
		File fileToSend = null;
		WindowManager windowManager = null;
		try {
			final View inflatedView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.attachmentPreview, null);
			final ZoomableImageView thumbnailDisplayImageView = (ZoomableImageView) inflatedView.findViewById(IdRes.previewImage);
			ImageView closeImage = (ImageView) inflatedView.findViewById(IdRes.previewClose);
			FrameLayout imageviewContainer = (FrameLayout) inflatedView.findViewById(IdRes.previewSendContainer);
			imageviewContainer.setBackground(ColorUtils.getRoundedBackground(1, ColorUtils.getColor(imageviewContainer.getContext(), ColorIds.previewSendBackground)));
			ImageView sendImage = (ImageView) inflatedView.findViewById(IdRes.previewSendIcon);
			sendImage.setImageDrawable(ChatUtils.getDrawableWithSize(imageviewContainer.getContext(), DrawableIds.sendIcon, -1));


			final TextView previewText = (TextView) inflatedView.findViewById(IdRes.previewText);

			final CustomTypefaceSpan sendTypeSpan = new CustomTypefaceSpan(UiUtils.getRegularTypeface());
			SpannableString sendText = new SpannableString(previewText.getContext().getString(StringRes.previewSendLabel));
			sendText.setSpan(sendTypeSpan, 0, sendText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			previewText.setText(sendText);
			// available() is read as the size before the stream is consumed, and both send methods
			// compare it with their 50,000,000 byte limit.
			final long size = inputStream.available();
			if (mime.contains("image")) {
				final CustomTypefaceSpan dragTypeSpan = new CustomTypefaceSpan(UiUtils.getRegularTypeface());
				SpannableString dragText = new SpannableString(previewText.getContext().getString(StringRes.previewImageLabel));
				dragText.setSpan(dragTypeSpan, 0, dragText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				previewText.setText(dragText);
				// The image is saved under a time-stamped name so the preview and the later send
				// use the same file.
				fileToSend = FileStorage.INSTANCE.saveStream(inputStream, FileStorage.INSTANCE.buildFileName(filename, TimeUtils.now()));
				thumbnailDisplayImageView.setImageDrawable(Drawable.createFromPath(fileToSend.getAbsolutePath()));
			} else {
				final CustomTypefaceSpan dragTypeSpan = new CustomTypefaceSpan(UiUtils.getRegularTypeface());
				SpannableString dragText = new SpannableString(previewText.getContext().getString(StringRes.previewFileLabel));
				dragText.setSpan(dragTypeSpan, 0, dragText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				previewText.setText(dragText);
				thumbnailDisplayImageView.setImageDrawable(DrawableUtils.getDrawable(thumbnailDisplayImageView.getContext(), DrawableIds.fileIcon));
			}
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();

			params.height = UiUtils.getScreenHeight();
			params.width = UiUtils.getScreenWidth();
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			// Not focusable and not touch-modal, so touches outside the window still reach the
			// activity.
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

			windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(inflatedView, params);
			final WindowManager finalWindowManager = windowManager;
			final File finalFileToSend = fileToSend;
			closeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finalWindowManager.removeViewImmediate(inflatedView);
					// Nothing is sent, so the stream is closed here.
					closeStream(inputStream);
				}
			});
			imageviewContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finalWindowManager.removeViewImmediate(inflatedView);

					try {
						if (mime.contains("image")) {
							sendImageFile(finalFileToSend, filename, mime, size);
						} else {
							sendStreamAttachment(filename, mime, inputStream, size, false);
						}
					} catch (Exception e) {
						ChatUtils.logException(e);
					}
				}
			});
		} catch (Exception ex) {
			// When building the preview fails the stream is closed here, since no send button will
			// use it.
			ChatUtils.logException(ex);
			closeStream(inputStream);
		}
	}

	/**
	 * Closes the stream and logs an IOException instead of throwing it.
	 */
	private static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			ChatUtils.logException(e);
		}
	}

    /**
     * Copies the stream into storage under a time-stamped name and sends it. Files over 50,000,000
     * bytes are refused with a toast. Without a chat, or with status 7 or 6, the attachment is
     * left pending with TimeUtils while a placeholder text starts the chat. Otherwise a SENDING
     * message is stored and uploaded, and saved to the device as well when saveToDevice is set.
     * The stream is closed on every path, the early return included.
     */
    public void sendStreamAttachment(String fileName, String mimeType, InputStream dataStream, long fileSize, boolean saveToDevice) {
        try {
            if (fileSize > 50000000L) {
                Toast.makeText(AppContext.getInstance().getContext(), StringRes.fileSizeExceeded, Toast.LENGTH_SHORT).show();
                return;
            }

            long attachmentTime = TimeUtils.now();
            FileStorage fileStorage = FileStorage.INSTANCE;
            String srcFilePath = fileStorage.writeStream(dataStream, fileStorage.buildFileName(fileName, attachmentTime));

            Attachment attachment = new Attachment(mimeType, null, null, fileSize, fileName, srcFilePath, attachmentTime);
            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();

            // Handle based on chat state
            if (chat == null) {
                // The placeholder text starts the chat, and the pending attachment is set
                // afterwards for the chat-start code to pick up.
                sendNewMessage(getString(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
                refreshUi();
            } else if (chat.getStatus() == 7) {
                sendPendingMessage(getString(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
                refreshUi();
                updateChatViews();
            } else if (chat.getStatus() == 6) {
                sendDirect(getString(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
                refreshUi();
            } else {
                // Create message and save
                int messageType = mimeType.contains("audio") ? 7 : mimeType.contains("video") ? 38 : 4;

                // The message type comes from substring checks on the MIME type: "audio/mpeg"
                // gives 7, "video/mp4" gives 38, and anything else, such as "application/pdf",
                // gives 4.
                ChatMessage message = new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), messageType, ChatUtils.getSender(), attachmentTime, attachmentTime, ChatContracts.MessageStatus.SENDING.getValue())
                        .setDisplayName(ChatUtils.getSenderDisplayName())
                        .setMessageId(attachmentTime + "")
                        .setAttachment(attachment)
                        .build();

                ArticleProvider.INSTANCE.insertMessage(resolver, message);

                refreshUi();
                updateChatViews();

                // Queue for upload
                boolean isStream = false;
                // Voice notes from onTouch pass true, so the uploaded file is also kept on the
                // device.
                if (saveToDevice) {
                    AttachmentDownloader.getInstance().uploadAndSave(chat, srcFilePath, message, isStream);
                } else {
                    AttachmentDownloader.getInstance().upload(chat, srcFilePath, message, isStream);
                }
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        } finally {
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
    public void sendMessageWithConsent(final Chat chat, String msg, final int consentMode, final boolean isWaitChats, final boolean canQueue, Hashtable messageMeta) {
        boolean isShowAlertDialog;
        // Consent is asked for only in mode 1, and only until it has been stored once.
        boolean hasGdprConfirmation = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);

        isShowAlertDialog = !hasGdprConfirmation;
        ChatMessageBuilder builder;
        if (messageMeta != null) {
            builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), TimeUtils.now().longValue(), TimeUtils.now().longValue(), ChatContracts.MessageStatus.NOTSENT.getValue())
                    .setMessage(msg).setDisplayName(ChatUtils.getSenderDisplayName())
                    .setMessageId(String.valueOf(TimeUtils.now()))
                    .setMeta(messageMeta);
        } else {
            builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), TimeUtils.now().longValue(), TimeUtils.now().longValue(), ChatContracts.MessageStatus.NOTSENT.getValue())
                    .setMessage(msg).setDisplayName(ChatUtils.getSenderDisplayName())
                    .setMessageId(String.valueOf(TimeUtils.now()));
        }
        final ChatMessage message = builder.build();
        // Without a consent dialog the message is stored and either opened at once or submitted.
        // The dialog's accept button does the same after saving consent.
        if (consentMode == 1 && isShowAlertDialog) {
            AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(getActivity());
            final Activity ctx = getActivity();
            LayoutInflater inflater = ctx.getLayoutInflater();
            View dialoglayout = inflater.inflate(LayoutRes.consentDialog, null);
            dialogBuilder.setView(dialoglayout);
            dialogBuilder.setTitle(getString(StringRes.consentTitle));
            TextView msgTxt = (TextView) dialoglayout.findViewById(IdRes.consentMessageText);
            msgTxt.setTypeface(UiUtils.getRegularTypeface());
            msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
            String consentMsg = ChatUtils.getConsentMessage();
            if (consentMsg == null || consentMsg.length() <= 0) {
                consentMsg = getString(StringRes.consentMessage);
            }
            final String moreString = getString(StringRes.consentReadMore);
            final String moreUrl = ChatUtils.getPrivacyPolicyUrl();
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
                        ds.setColor(getContext() != null ? ColorUtils.getAccentColor(getContext()) : Color.BLACK);
                        ds.setUnderlineText(true);
                    }
                };
                // Both spans start one character past the consent text, after the joining space.
                int start = consentMsg.length();
                linkString.setSpan(clickToView, start + 1, linkString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkString.setSpan(new ForegroundColorSpan(ColorUtils.getAccentColor(getActivity())), start + 1, linkString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                msgTxt.setText(linkString);
            }
            String posTxt = ChatUtils.getConsentAcceptText();
            String negTxt = ChatUtils.getConsentDeclineText();
            if (posTxt == null || posTxt.length() <= 0) {
                posTxt = getActivity().getString(StringRes.consentAccept);
            }
            if (negTxt == null || negTxt.length() <= 0) {
                negTxt = getActivity().getString(StringRes.consentDecline);
            }
            // Accept saves consent, stores the message and the current chat, then either opens the
            // chat at once (when it cannot queue and a waiting time is set) or submits it through
            // confirmThenProceed.
            dialogBuilder.setPositiveButton(posTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    saveGdprConsent();
                    ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
                    final ArticleProvider provider = ArticleProvider.INSTANCE;
                    provider.saveMessage(resolver, message);
                    provider.saveChat(resolver, ChatFragment.this.chat);
                    if (!canQueue && ChatUtils.getWaitingTime() > 0L) {
                        openChat(chat.getChatId(), chat.getConversationId(), message.getMessage());
                    } else {
                        confirmThenProceed(chat, message, isWaitChats, false);
                    }
                    refreshUi();
                }
            });
            // Cancel and decline both put the message text back into the input, so nothing typed
            // is lost.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // The text is captured when the listener is created and stays fixed for the life of
                // this dialog.
                String acceptMsgText = message.getMessage();

                @Override
                public void onCancel(DialogInterface dialog) {
                    setTextWithCursor(views.getMessageInput(), acceptMsgText);
                }
            });
            dialogBuilder.setNegativeButton(negTxt, new DialogInterface.OnClickListener() {
                String acceptMsgText = message.getMessage();

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setTextWithCursor(views.getMessageInput(), acceptMsgText);
                }
            });
            final AlertDialog alert = dialogBuilder.create();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.resolveColor(getContext(), DrawableIds.dialogButtonColor));
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(getContext(), DrawableIds.dialogButtonColor));
                }
            });
            alert.show();
        } else {
            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
            ArticleProvider.INSTANCE.saveMessage(resolver, message);
            refreshUi();
            // A chat that cannot queue while a waiting time is set is opened directly. Otherwise
            // the message is submitted, with isWaitChats passed on as submitMessage's isEmpty
            // flag.
            if (!canQueue && ChatUtils.getWaitingTime() > 0L) {
                openChat(chat.getChatId(), chat.getConversationId(), message.getMessage());
            } else {
                confirmThenProceed(chat, message, isWaitChats, false);
            }
        }
    }

    /**
     * Moves a prepared image into storage under a time-stamped name, reads only its bounds for the
     * stored width and height, and sends it as a type 3 message. The null, status 7 and status 6
     * paths leave it as a pending attachment while a placeholder text starts the chat.
     */
    public void sendImageFile(File imageFile, String fileName, String mimeType, long fileSize) {
        try {
            // The same 50,000,000 byte limit as sendStreamAttachment.
            if (fileSize > 50000000L) {
                Toast.makeText(AppContext.getInstance().getContext(), StringRes.fileSizeExceeded, Toast.LENGTH_SHORT).show();
                return;
            }

            long attachmentTime = TimeUtils.now();

            FileStorage fileStorage = FileStorage.INSTANCE;
            File destFile = fileStorage.getFile(fileStorage.buildFileName(fileName, attachmentTime));
            imageFile.renameTo(destFile);

            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeFile fills outWidth and outHeight without loading the
            // pixels.
            o.inJustDecodeBounds = true;
            o.inInputShareable = false;
            o.inPurgeable = true;
            o.inPreferredConfig = Bitmap.Config.ALPHA_8;
            o.inDither = true;
            BitmapFactory.decodeFile(destFile.getAbsolutePath(), o);

            Hashtable<String, String> dimensions = fileStorage.getDimensions(o.outWidth, o.outHeight);
            Attachment attachment = new Attachment(mimeType, null, dimensions, fileSize, fileName, destFile.getAbsolutePath(), attachmentTime);
            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();

            // No chat, status 7 and status 6 have no chat to upload into yet, so the attachment
            // waits with TimeUtils.
            if (chat == null) {
                sendNewMessage(getString(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
            } else if (chat.getStatus() == 7) {
                sendPendingMessage(getString(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
                refreshUi();
                updateChatViews();
                return;
            } else if (chat.getStatus() == 6) {
                sendDirect(getString(StringRes.attachmentMessage));
                TimeUtils.setPendingAttachment(attachment);
            } else {
                ChatMessage message = new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), 3, ChatUtils.getSender(), attachmentTime, attachmentTime, ChatContracts.MessageStatus.SENDING.getValue())
                        .setDisplayName(ChatUtils.getSenderDisplayName())
                        .setMessageId(attachmentTime + "")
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

    /**
     * Sends a screenshot left in ChatState once. The flag is cleared first so a repeated call
     * finds nothing to send, and the file is sent as "image/jpg" with its length as the size.
     */
    public void sendPendingImage() {
        try {
            if (ChatState.hasPendingImage && ChatState.pendingImage != null) {
                ChatState.hasPendingImage = false;
                String filename = ChatState.pendingImage.getName();
                File file = FileStorage.INSTANCE.prepareImage(ChatState.pendingImage, filename);
                sendImageFile(file, filename, "image/jpg", ChatState.pendingImage.length());
                ChatState.pendingImage = null;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Confirmation for menu item 2. On accept with a network, a pending image is cleared, and
     * ChatHistoryTask (status 2) or ChatLoadTask runs on the executor with the chat key. Without a
     * network the dialog stays open and a toast is shown.
     */
    public void showDeleteChatDialog() {
        String dialogMessage = "" + getString(StringRes.deleteChatMessage);
        ForegroundColorSpan textColorSpan = new ForegroundColorSpan(ColorUtils.resolveColor(getContext(), android.R.attr.textColorPrimary));
        SpannableStringBuilder spannableDialogMessage = new SpannableStringBuilder(dialogMessage);
        spannableDialogMessage.setSpan(textColorSpan, 0, dialogMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        builder.setMessage(spannableDialogMessage);

        builder.setPositiveButton(StringRes.deleteChatConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (UiUtils.isNetworkAvailable()) {
                    if (chat != null) {
                        if (ChatState.hasPendingImage) {
                            AppContext.getInstance().clearPendingImage();
                        }

                        // The task is chosen when the runnable runs, so it uses the chat's status
                        // at that time.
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
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(AppContext.getInstance().getActivityContext(), StringRes.noNetwork, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.resolveColor(getContext(), DrawableIds.dialogButtonColor));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(getContext(), DrawableIds.dialogButtonColor));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(UiUtils.getRegularTypeface());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(UiUtils.getRegularTypeface());
            }
        });
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        Typeface face = UiUtils.getRegularTypeface();
        if (textView != null) {
            textView.setTypeface(face);
        }
    }

    /**
     * MIME type of a uri by its scheme. Content uris are queried for the MIME type column. A
     * failed query or any other scheme returns an empty string.
     */
    public String getContentMimeType(Uri uri) {
        String result = "";

        if (uri.getScheme().equalsIgnoreCase("file")) {
            result = uri.getLastPathSegment();
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.MIME_TYPE};
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
                cursor.moveToFirst();
                result = cursor.getString(columnIndex);
            } catch (Exception e) {
                ChatUtils.logException(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }

    /**
     * The type from the uri's extension is tried first, and getContentMimeType is the fallback
     * when no extension type is found.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            mimeType = getContentMimeType(uri);
        }
        return mimeType;
    }

    /**
     * Ten ChatHandler ticks make a second, and integer division rounds down, so 19 ticks give 1.
     */
    public int getElapsedSeconds() {
        return elapsedTicks / 10;
    }

    /**
     * Applies the chosen chat language, then styles the action bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure fragment
        setHasOptionsMenu(true);

        // Load and apply language settings
        try {
            String selectedLang = ChatUtils.getLanguage();
            if (selectedLang != null && selectedLang.trim().length() > 0) {
                Locale locale = null;
                // "zh_TW" in either case maps to the zh-TW locale, and "id" maps to the Java code
                // "in". Any other value is used as a language code.
                if (selectedLang.equalsIgnoreCase("zh_TW")
                        || selectedLang.equalsIgnoreCase("zh_tw")) {
                    locale = new Locale("zh", "TW");
                } else if (selectedLang.equalsIgnoreCase("id")) {
                    locale = new Locale("in");
                } else {
                    locale = new Locale(selectedLang);
                }
                // Both the default locale and the resources are changed, so strings and formatting
                // follow the chosen language.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getResources().updateConfiguration(config, null);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        // Initialize action bar
        if (getActivity() != null) {
            // The action bar is taken once here and used by the title and subtitle code for the
            // life of the fragment.
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        if (actionBar != null) {
            if (getContext() != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorUtils.resolveColor(getContext(), DrawableIds.toolbarColor)));
            }
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(null);
        }
    }

    /**
     * Loads the chat once the views exist and records it as the current chat.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The chat set-up uses the views made in onCreateView, so it runs here and not in onCreate.
        // Load chat data
        try {
            loadChatFromArguments();
        } catch (Exception e) {
            isBackEnabled();
        }

        // Cache chat ID
        String chatId = (chat != null) ? chat.getChatId() : "temp_chid";
        // The conversation id is recorded only for a loaded chat, and the chat id falls back to
        // "temp_chid" when none was loaded.
        if (chat != null) {
            ChatUtils.setCurrentConversationId(chat.getConversationId());
        }
        ChatUtils.setCurrentChatId(chatId);
    }

    /**
     * Opens content uris through the resolver and anything else as a file path. A failure is
     * logged and null is returned.
     */
    public InputStream openUriStream(Uri uri) {
        InputStream in = null;
        try {
            if (uri.toString().startsWith("content://")) {
                in = getActivity().getContentResolver().openInputStream(uri);
            } else {
                in = new FileInputStream(uri.getPath());
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return in;
    }

    /**
     * Handles the file picker, the camera, and the two permission retries that follow a rationale
     * dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picked file: its type, name and stream go to the preview window, which does the send.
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
                // Camera: the captured file is located by name in storage from API 24, or from the
                // uri path before that. It is scanned into the media store, renamed with a
                // timestamp, and sent as a type 3 message or as a pending attachment.
                if (ChatSession.cameraImageUri != null) {
                    getActivity().getContentResolver().notifyChange((ChatSession.cameraImageUri), null);
                    File destination;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From API 24 the uri is a provider uri, so the file is found by its name
                        // in storage.
                        destination = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName(ChatSession.cameraImageUri));
                    } else {
                        destination = new File(ChatSession.cameraImageUri.getPath());
                    }
                    // Add Image in Media Store
                    MediaScannerConnection.scanFile(getContext(), new String[]{destination.getAbsolutePath()},
                            null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                    try {
                        String mimeType = getMimeType(ChatSession.cameraImageUri);
                        long attachmentTime = TimeUtils.now();
                        String fileName = destination.getName();

                        FileStorage fileStorage = FileStorage.INSTANCE;
                        File imageFile = fileStorage.renameFile(destination, fileStorage.buildFileName(fileName, attachmentTime));

                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        o.inInputShareable = false;
                        o.inPurgeable = true;
                        o.inPreferredConfig = Bitmap.Config.ALPHA_8;
                        o.inDither = true;
                        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);

                        long fileSize = imageFile.length();
                        // The 50,000,000 byte limit is checked after the rename, and an oversized
                        // file is deleted with a toast.
                        if (fileSize <= 50000000L) {

                            Hashtable<String, String> dimensions = fileStorage.getDimensions(o.outWidth, o.outHeight);
                            Attachment attachment = new Attachment(mimeType, null, dimensions, fileSize, fileName, imageFile.getAbsolutePath(), attachmentTime);
                            ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();

                            if (chat == null) {
                                sendNewMessage(getString(StringRes.attachmentMessage));
                                TimeUtils.setPendingAttachment(attachment);
                                refreshUi();
                            } else if (chat.getStatus() == 7) {
                                sendPendingMessage(getString(StringRes.attachmentMessage));
                                TimeUtils.setPendingAttachment(attachment);
                                refreshUi();
                            } else if (chat.getStatus() == 6) {
                                sendDirect(getString(StringRes.attachmentMessage));
                                TimeUtils.setPendingAttachment(attachment);
                                refreshUi();
                            } else {
                                ChatMessage message = new ChatMessageBuilder(chat.getVisitorId(), chat.getChatId(), 3, ChatUtils.getSender(), attachmentTime, attachmentTime, ChatContracts.MessageStatus.SENDING.getValue())
                                        .setDisplayName(ChatUtils.getSenderDisplayName())
                                        .setMessageId(attachmentTime + "")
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
            // Storage retry after the rationale dialog. When the permission is granted the picker
            // opens. Otherwise the denial goes to PermissionUtils unless a rationale is still due.
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), PICKFILE_RESULT_CODE);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                    }
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.handleDeniedPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.handleDeniedPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_CAMERA_FRAGMENT) {
            // The same retry for the camera, launching it when the permission is now granted.
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    PermissionUtils.handleDeniedPermission(Manifest.permission.CAMERA);
                }
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    PermissionUtils.handleDeniedPermission(Manifest.permission.CAMERA);
                }
            }
        }
    }

    /**
     * Creates an empty photo_<time>.jpg in storage, stores its uri in ChatSession for
     * onActivityResult, and launches the capture intent. A SecurityException requests the camera
     * permission when it is missing, and a missing camera app shows a toast.
     */
    public void launchCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String filename = "photo_" + TimeUtils.now() + ".jpg";
            File imagefile = FileStorage.INSTANCE.getFile(filename);
            // An older file with the same name is deleted, so the capture writes to an empty file.
            if (imagefile.exists()) {
                imagefile.delete();
            }
            imagefile.createNewFile();
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".siqfileprovider", imagefile);
            } else {
                imageUri = Uri.fromFile(imagefile);
            }
            // onActivityResult reads the uri back from ChatSession, which outlives this fragment
            // instance.
            ChatSession.cameraImageUri = imageUri;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(cameraIntent, IMAGE_CAPTURE);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getActivity(), StringRes.noCameraApp, Toast.LENGTH_SHORT).show();
        } catch (SecurityException se) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Rebuilt whenever refreshUi invalidates the menu, so the items track the chat status.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        // Errors in building the menu or theming are logged, so super.onCreateOptionsMenu below is still called.
        try {
            // Menu item 2 appears only for a chat that has a remote id and a status other than 3,
            // 4, 6 or 7. Item 1 appears only for status 4 with an attender name and a remote id.
            // Both ids must match the checks in onOptionsItemSelected.
            if (chat != null && chat.getStatus() != 7 && chat.getStatus() != 6 && chat.getStatus() != 4
                    && chat.getStatus() != 3 && chat.getRemoteChatId() != null) {
                Typeface typeface = UiUtils.getRegularTypeface();
                CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(typeface);
                SpannableString title = new SpannableString(getContext().getString(StringRes.activeChatMenu));
                title.setSpan(typefaceSpan, 0, title.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menu.add(0, 2, 0, title);
            } else if (chat != null && chat.getStatus() == 4 && ChatUtils.getAttenderName(chat.getAttender()).length() > 0
                    && !TextUtils.isEmpty(chat.getRemoteChatId()) && ChatUtils.isEndedChatMenuEnabled()
                    && ChatUtils.canShowEndedChatMenu()) {
                menu.add(0, 1, 0, StringRes.endedChatMenu);
            }
            // The status bar and action bar colours are applied again on each rebuild.
            if (android.os.Build.VERSION.SDK_INT >= 21 && getActivity() != null) {
                getActivity().getWindow().setStatusBarColor(ColorUtils.getThemeColor(getActivity(), DrawableIds.statusBarColor));
            }
            if (getContext() != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorUtils.getThemeColor(getContext(), DrawableIds.actionBarColor)));
            }

            // The title is set after the colours, along with the items.
            updateTitle();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * The views wrapper and the main-looper handler must exist before onActivityCreated, which
     * uses both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.chatFragment, container, false);
        this.views = new ChatViews(view);
        this.uiHandler = new Handler(Looper.getMainLooper());

        // Below Lollipop the header's top margin is set to 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout header = (RelativeLayout) view.findViewById(IdRes.headerLayout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) header.getLayoutParams();
            params.topMargin = 0;
        }

        return view;
    }

    /**
     * Cancels every download through the download manager when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatDownloadManager.getInstance().cancelAll();
    }

    /**
     * Each edit checks the send button again off the main thread. onTextChanged handles reconnects
     * and drafts.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        refreshAsync(false);
    }

    /**
     * Copies a text message from a row's action.
     */
    @Override
    public void copyMessage(ChatMessage message) {
        // Only message types 1 and 2 are copied. The toast is shown even when getActivity() or the clipboard
        // is null.
        if (message.getType() == 2 || message.getType() == 1) {
            if (getActivity() != null) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(message.getMessage(), message.getMessage());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }

            Toast.makeText(getContext(), StringRes.copiedToClipboard, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTimeUpdate(long millis) {
        NumberFormat f = new DecimalFormat("00");
        String durationText;
        long hour = (millis / (3600 * 1000)) % 24;
        long min = (millis / (60 * 1000)) % 60;
        long seconds = (millis / 1000) % 60;
        durationText = "";
        if (hour != 0) {
            durationText = durationText + f.format(hour);
        }
        if (min != 0) {
            if (hour != 0) {
                durationText = durationText + ":";
            }
            durationText = durationText + f.format(min);
        }
        if (seconds != 0 && hour == 0) {
            if (min != 0) {
                durationText = durationText + ":";
            }
            durationText = durationText + f.format(seconds);
        }
    }

    /**
     * Reloads the chat by its remote id through ChatLoadTask.
     */
    @Override
    public void refreshChat() {
        new ChatLoadTask(chat.getRemoteChatId(), true).execute();
    }

    /**
     * Hides the end-chat countdown.
     */
    @Override
    public void hideCountdown() {

        views.getCountdownLayout().setVisibility(View.GONE);
    }

    /**
     * When the wait ends, the queue status is shown and the timer start time stored. Two seconds
     * later the wait timer restarts from the queue start time for position × average wait time.
     */
    @Override
    public void onWaitingExpired() {
        views.getStatusText().setText(getResources().getString(StringRes.queueStatus));
        chat.setTimerStartTime(TimeUtils.now());
        ContentResolver resolver = AppContext.getInstance().getApplication().getContentResolver();
        ArticleProvider.INSTANCE.saveChat(resolver, chat);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The timer runs on a background thread. Nothing happens if getActivity() is null by then.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> updateCountdown());
                }
                // One run only, so the timer's thread ends here.
                timer.cancel();
            }

            private void updateCountdown() {
                startWaitTimer(chat.getQueueStartTime(),
                        ChatUtils.computeWaitTime(chat.getQueuePosition() * chat.getAverageWaitTime()));
            }
        }, 2000L);
    }

    /**
     * Shows the remaining wait as status text. Hours, minutes and seconds are two-digit parts,
     * seconds are left out once hours exist, and the unit word follows the largest part. Example:
     * 3,725,000 ms gives "01:02" plus the hours unit, and 65,000 ms gives "01:05" plus the minutes
     * unit. Zero gives an empty text, and the status is left unchanged.
     */
    @Override
    public void onWaitingTimeUpdate(long millis) {
        NumberFormat f = new DecimalFormat("00");
        String durationText;
        long hour = (millis / (3600 * 1000));
        long min = (millis / (60 * 1000)) % 60;
        long seconds = (millis / 1000) % 60;
        durationText = "";
        if (hour != 0) {
            durationText = durationText + f.format(hour);
        }
        if (min != 0) {
            if (hour != 0) {
                durationText = durationText + ":";
            }
            durationText = durationText + f.format(min);
        }
        if (seconds != 0 && hour == 0) {
            if (min != 0) {
                durationText = durationText + ":";
            }
            durationText = durationText + f.format(seconds);
        }

        // The unit words come from the application context, so they are read even after the
        // fragment is detached.
        Context context = AppContext.getInstance().getApplication().getApplicationContext();
        if (hour != 0) {
            durationText = durationText + " " + context.getString(StringRes.unitHours);
        } else if (min != 0) {
            durationText = durationText + " " + context.getString(StringRes.unitMinutes);
        } else if (seconds != 0) {
            durationText = durationText + " " + context.getString(StringRes.unitSeconds);
        }
        String currentPosition = durationText;
        SpannableStringBuilder resultDuration = new SpannableStringBuilder();
        if (currentPosition.length() > 0) {
            resultDuration.append(views.getCountdownLayout().getContext().getResources().getString(StringRes.waitingTimeFormat, currentPosition));
            int boldStart = resultDuration.toString().indexOf(currentPosition);
            // The bold span covers the first place the duration appears in the formatted text. The
            // colour span covers the last characters, so it lines up with the duration only when
            // the format ends with it.
            resultDuration.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldStart + (currentPosition.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            resultDuration.setSpan(new ForegroundColorSpan(ColorUtils.getThemeColor(views.getCountdownLayout().getContext(), DrawableIds.highlightColor)), resultDuration.length() - currentPosition.length(), resultDuration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            views.getStatusText().setText(resultDuration);
            views.getStatusText().setTextColor(ColorUtils.getThemeColor(views.getStatusText().getContext(), DrawableIds.highlightColor));
        }
    }

    @Override
    public void onTimerReset() {

    }

    /**
     * Home goes back through the activity. Item 2 reloads the chat from the arguments if needed
     * and shows the confirmation dialog. Item 1 opens the email dialog. The ids match those added
     * in onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }
        if (item.getItemId() == IdRes.menuItemIgnored) {
            return true;
        }
        // The chat is loaded again here because the menu can be used before a chat is set on this
        // fragment.
        if (item.getItemId() == 2) {
            if (chat == null) {
                String chid = null;
                String convid = null;
                if (getArguments() != null) {
                    chid = getArguments().getString("chid", null);
                    convid = getArguments().getString("convID", null);
                }
                if (convid != null) {
                    chat = ChatUtils.getChatByConversationId(convid);
                } else {
                    chat = ChatUtils.getChat(chid);
                }
            }
            if (chat != null) {
                showDeleteChatDialog();
            }
            return true;
        }
        if (item.getItemId() == 1) {
            showEmailInputDialog();
            return true;
        }
        return false;
    }

    /**
     * Starts a chat from a message. The message is stored, the input cleared, and OperationTask
     * started with the active proactive chat, or a temp chat when there is none. Without a network
     * only a toast is shown.
     */
    @Override
    public void startChat(String message, boolean forceNewChat) {
        if (UiUtils.isNetworkAvailable()) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }
            // The message is stored locally before the chat is started, and its row id is passed
            // to OperationTask as a string. getActivity() must be non-null on this path.
            long messageRowId = insertMessage(message, getActivity().getContentResolver());
            resetInput();

            // start chat
            String chid = UiUtils.getPreferences().getString("proactive_chid", null);
            // The active proactive chat is preferred, then "temp_chid", then "trigger_temp_chid".
            Chat chat = null;
            if (chid != null && ChatUtils.isProactiveActive()) {
                chat = ChatUtils.getChat(chid);
            }

            if (chat == null) {
                chat = ChatUtils.getChat("temp_chid");
            }

            if (chat == null) {
                chat = ChatUtils.getChat("trigger_temp_chid");
            }
            OperationTask task = new OperationTask(chat, ChatUtils.getSender(), message, messageRowId + "");
            task.setListener(this);
            task.start();
        } else {
            Toast.makeText(getContext(), StringRes.chatStartFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Undoes onResume and stops everything that ticks: the receiver, the three timers, a running
     * recording and the audio player. The chat is marked as not open under the temp id.
     */
    @Override
    public void onPause() {
        super.onPause();
        ChatUtils.hideKeyboard(views.getMessageInput());
        UiUtils.setChatOpen(false, "temp_chid");

        if (getActivity() != null) {
            LocalBroadcasts.getInstance(getActivity()).unregisterReceiver(chatReceiver);
        }

        if (endWaitingTimer != null) {
            endWaitingTimer.cancel();
        }

        if (composer != null) {
            composer.cancel();
        }
        if (questionTimer != null) {
            questionTimer.cancel();
        }
        // A recording in progress when the fragment pauses is stopped and its recorder released.
        releaseResources();

        AudioPlayer.release();
    }

    /**
     * Called once the chat exists. The chat is reloaded, falling back to the temp ids. Status 7
     * asks for consent. A disabled form with a question delay opens the chat. A temp id submits
     * the last message, and any other chat gets its proactive question.
     */
    @Override
    public void onChatCreated(String chid) {
        chat = ChatUtils.getChat(chid);
        if (chat == null) {
            chat = ChatUtils.getChat("temp_chid");
        }
        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }
        if (chat != null) {
            AgentInfo info = CardMapper.parse(chat.getFormData());
            if (chat.getStatus() == 7) {
                confirmConsent(chat, ChatUtils.getConsentMode());
            } else if (!info.isEnabled() && ChatUtils.getQuestionDelay() > 0) {
                // The chat, conversation and question are read before openChat moves the chat to a
                // new local id.
                String chatId = chat.getChatId();
                String conversationId = chat.getConversationId();
                String question = chat.getQuestion();

                this.openChat(chatId, conversationId, question);
            } else if (chat.getChatId() == null || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                submitMessage(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
            } else {
                sendProactiveQuestion(chat);
            }
        }
    }

    /**
     * Opens the image viewer for an attachment message. A missing attachment or chat is caught and
     * logged.
     */
    @Override
    public void openImage(ChatMessage chatMessage) {
        try {
            ChatUtils.hideKeyboard(views.getMessageInput());
            Intent viewImage = new Intent(getContext(), ViewChatImagesActivity.class);
            viewImage.putExtra("chid", chat.getChatId());
            viewImage.putExtra("IMAGEID", chatMessage.getMessageId());
            // The bot sender name is used when the sender starts with "$" and getContext() is non-null.
            // Otherwise the decoded, emoji-parsed display name is used. Any exception here is
            // logged instead of thrown.
            viewImage.putExtra("IMAGEDNAME", !chatMessage.getSenderKey().startsWith("$") || getContext() == null ? EmojiManager.getInstance().render(ChatUtils.decodeText(chatMessage.getDisplayName())).toString() : getContext().getResources().getString(StringRes.botSenderName));
            viewImage.putExtra("IMAGEFNAME", chatMessage.getAttachment().getFileName());
            viewImage.putExtra("IMAGETIME", chatMessage.getTime());
            viewImage.putExtra("IMAGEURL", chatMessage.getAttachment().getUrl());
            startActivity(viewImage);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Opens the viewer for a bot card's single image.
     */
    @Override
    public void openBotCardImage(ChatMessage chatMessage) {
        try {
            ChatUtils.hideKeyboard(views.getMessageInput());
            Intent viewImage = new Intent(getContext(), ViewBotCardImageActivity.class);
            viewImage.putExtra("IMAGEDNAME", EmojiManager.getInstance().render(ChatUtils.decodeText(chatMessage.getDisplayName())).toString());
            viewImage.putExtra("IMAGETIME", chatMessage.getTime());
            viewImage.putExtra("IMAGEID", chatMessage.getMessageId());
            viewImage.putExtra("IMAGEURI", chatMessage.getPayload().getImage().getUrl());
            startActivity(viewImage);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Sends the chat's question, with the time saved by sendPendingMessage, only for chats that
     * have form data. When not connected it asks for a reconnect and queues the task.
     */
    public void sendProactiveQuestion(Chat chat) {
        if (chat.getFormData() != null) {
            String questionTime = UiUtils.getPreferences().getString("proactive_question_time", "");
            String question = chat.getQuestion();
            String chatId = chat.getChatId();
            String conversationId = chat.getConversationId();

            QuestionTask task = new QuestionTask(question, questionTime, chatId, conversationId);
            if (ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED) {
                task.start();
            } else {
                TimeUtils.reconnect();
                TimeUtils.enqueue(task);
            }
        }
    }

    /**
     * The attach button opens the options menu, and the send button sends the trimmed input.
     */
    @Override
    public void onClick(View view) {
        if (view == views.getAttachButton()) {
            if (ChatUtils.isAttachMenuEnabled()) {
                AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(getActivity());
                OptionsAdapter adapter = new OptionsAdapter();
                // The close option is offered only until a close has been requested once.
                if (ChatUtils.isCloseOptionEnabled() && !ChatState.closeRequested) {
                    adapter.addOption(new MenuOption(getString(StringRes.optionClose), DimenIds.closeIcon));
                }
                adapter.addOption(new MenuOption(getString(StringRes.optionChatAction), DimenIds.chatActionIcon));
                if (ChatUtils.isFileSharingEnabled()) {
                    adapter.addOption(new MenuOption(getString(StringRes.optionAttachFile), DimenIds.attachIcon));
                }
                // The options are shown as a list in a plain dialog, whose view holds a
                // RecyclerView.
                RecyclerView recyclerView = new RecyclerView(getContext());
                recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(adapter);
                dialogBuilder.setView(recyclerView);

                adapter.setOnOptionClickListener(new OptionsAdapter.OnOptionClickListener() {
                    @Override
                    public void onOptionClick(int position) {
                        MenuOption menuOption = adapter.getOption(position);
                        if (menuOption.getIconId() == DimenIds.closeIcon) {
                            // A second close request calls finishChat. The first one sets the
                            // static flag, even when getActivity() is null, and only then fires
                            // CHATVIEW_CLOSE and finishes.
                            if (ChatState.closeRequested) {
                                AppContext.getInstance().finishChat();
                            } else {
                                ChatState.closeRequested = true;
                                if (getActivity() != null) {
                                    ChatUtils.triggerEvent("CHATVIEW_CLOSE", chat);
                                    getActivity().finish();
                                }
                            }
                        } else if (menuOption.getIconId() == DimenIds.chatActionIcon) {
                            onChatActionOption();
                        } else if (menuOption.getIconId() == DimenIds.attachIcon) {
                            // Storage permission is checked from API 23 with request code 301.
                            // Dismissing the rationale dialog passes 301 and 0 to onActivityResult.
                            if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (PermissionUtils.shouldShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    PermissionUtils.showRationaleDialog(getActivity(), PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE, getActivity().getString(StringRes.storagePermissionRationale))
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            onActivityResult(PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE, Activity.RESULT_CANCELED, null);
                                        }
                                    });

                                } else {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE);
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);

                                try {
                                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), PICKFILE_RESULT_CODE);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Every choice closes the menu after its action runs.
                        chooserDialog.dismiss();
                    }
                });
                chooserDialog = dialogBuilder.create();
                chooserDialog.show();
            }
        } else if (view == views.getSendButton()) {
            // Blank input does nothing. With the chat form enabled and a non-empty agent or
            // department configured, the text starts the chat through onSendMessage, after consent
            // when required. Otherwise sendMessage routes it by status.
            final String text = views.getMessageInput().getText().toString().trim();

            if (text.length() <= 0) return;

            ChatDepartment currentDepartment = ChatSession.getDepartment();
            ChatAgent currentAgent = ChatSession.getAgent();
            boolean isValidChatInfo = (currentAgent != null || currentDepartment != null)
                    && (!ChatUtils.isEmptyAgent(currentAgent)) && (!ChatUtils.isEmptyDepartment(currentDepartment));
            if (ChatUtils.isChatFormEnabled() && isValidChatInfo) {
                if (ChatUtils.isConsentRequired()) {
                    showConfirmDialog(text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // When confirmation is required, saveGdprConsent runs first and only
                            // after the user confirms.
                            saveGdprConsent();
                            startChatWithMessage(text);
                        }
                    });

                } else {
                    startChatWithMessage(text);
                }
            } else {
                sendMessage(text);
            }
        }
    }

    /**
     * Typing while disconnected asks for a reconnect. In a status 2 chat, the first change after a
     * send starts the draft watcher, which then keeps polling.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED) {
            TimeUtils.reconnect();
        } else if (chat != null && chat.getStatus() == 2) {
            if (lastSentDraft.equals("")) {
                if (typingHandler != null) {
                    typingHandler.removeMessages(0);
                    typingHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Shows the end-chat countdown when the chat has a timer duration. The seconds are coloured at
     * the format's "%1$s" position. Example: the format "Ends in %1$s s" with 9 colours indexes 8
     * to 9.
     */
    @Override
    public void onTick(int seconds) {
        if (chat != null && chat.getTimerDuration() != 0) {
            views.getCountdownLayout().setVisibility(View.VISIBLE);
            String string = getResources().getString(StringRes.countdownFormat);
            // The span range is measured on the unformatted string, so it lines up only when
            // nothing before "%1$s" changes length in formatting.
            int indexOfParam = string.indexOf("%1$s");
            int lastIndexOfParam = indexOfParam + String.valueOf(seconds).length();

            SpannableString ss = new SpannableString(String.format(string, String.valueOf(seconds)));
            ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#D6473F"));
            ss.setSpan(highlightSpan, indexOfParam, lastIndexOfParam, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            views.getCountdownText().setText(ss);
        }
    }

    /**
     * Voice recording gesture on the send button, active only while the input is blank. Down
     * checks the audio permission (code 305), shows the recording layout and starts recording.
     * Move slides the hint and cancels the recording past a quarter of the screen width. Up sends
     * a recording of at least one second. It returns false for non-blank input, so normal clicks
     * apply.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isInputEmpty()) {
            int action = event.getAction();
            int xCurrentPosition = (int) event.getRawX();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Without the audio permission the touch is used up by the request, and no
                    // recording starts.
                    if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (PermissionUtils.shouldShowRationale(Manifest.permission.RECORD_AUDIO)) {
                            PermissionUtils.showRationaleDialog(getActivity(), 305, getResources().getString(StringRes.audioPermissionRationale))
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    onActivityResult(305, 0, null);
                                }
                            });

                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 305);
                        }
                        return true;
                    }
                    views.getRecordingLayout().setVisibility(View.VISIBLE);
                    views.getRecordingIcon().setColorFilter(ColorUtils.getThemeColor(views.getRecordingIcon().getContext(),
                            DrawableIds.recordingTint), PorterDuff.Mode.SRC_ATOP);
                    views.getInputLayout().setVisibility(View.INVISIBLE);

                    // The cancel distance is a quarter of the screen width, measured from where
                    // the press began.
                    swipeStartX = (int) event.getRawX();
                    swipeCancelDistance = UiUtils.getScreenWidth() / 4;
                    startVoiceRecording();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (voiceRecorder != null) {
                        if ((event.getRawX() - xCurrentPosition) > 0.5) {
                            voiceRecorder.setSlideActive(false);
                        } else {
                            voiceRecorder.setSlideActive(true);
                        }
                    }

                    // xDelta is the distance dragged toward the start edge: positive when dragging
                    // left in left-to-right layouts, negative in right-to-left ones. Example: a
                    // 1080 px screen gives a cancel distance of 270, a 135 px drag sets alpha to
                    // 0.5, and at 270 the recording is cancelled.
                    int xDelta = (int) (swipeStartX - event.getRawX());
                    boolean rtl = DialogFactory.isRtl();
                    if (((rtl && xDelta < 0) || (!rtl && xDelta > 0))) {
                        this.views.getSlideLayout().setX(-xDelta);
                        float alpha = (float) (swipeCancelDistance - Math.abs(xDelta)) / swipeCancelDistance;
                        // A chat with status 4 cancels on any slide. Cancelling vibrates for 150
                        // ms, stops and resets the recording, and sends a synthetic ACTION_UP to
                        // the button. recording is false by then, so that up uploads nothing and
                        // discardRecording deletes the file.
                        if (alpha <= 0 || (chat != null && chat.getStatus() == 4)) {
                            if (recording) {
                                try {
                                    if (getActivity() != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
                                        } else {
                                            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                                        }
                                    }
                                } catch (Exception e) {
                                    ChatUtils.logException(e);
                                }

                                stopVoiceRecording();
                                resetRecordingUi();

                                long downTime = SystemClock.uptimeMillis(), eventTime = SystemClock.uptimeMillis() + 100;
                                MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime,
                                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                                views.getSendButton().dispatchTouchEvent(motionEvent);
                            }
                        } else {
                            views.getSlideLayout().setAlpha(alpha);
                        }
                    } else {
                        this.views.getSlideLayout().setX(0);
                        this.views.getSlideLayout().setAlpha(1);
                    }
                    break;
                }

                // Lifting the finger, or ChatHandler's synthetic up at the limit, ends the
                // recording.
                case MotionEvent.ACTION_UP: {
                    // The flag is read before stopVoiceRecording runs, so the check below sees the
                    // state the gesture was in.
                    boolean isRecording = recording;
                    stopVoiceRecording();
                    // Nothing is uploaded unless getElapsedSeconds() is at least 1. A chat with
                    // status 4 discards the recording instead of sending it.
                    if (isRecording && getElapsedSeconds() >= 1) {
                        if (chat != null && chat.getStatus() == 4) {
                            discardRecording();
                            resetRecordingUi();
                            return true;
                        }
                        // The file is scanned into the media store before it is read and uploaded
                        // with saveToDevice true.
                        if (attachmentUri.getPath() != null) {
                            File file = new File(attachmentUri.getPath());
                            MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
                        }
                        String mimeType = getMimeType(attachmentUri);

                        String fileName = FileStorage.INSTANCE.getFileName(attachmentUri);
                        try {
                            // available() on the opened stream is passed as the file size.
                            InputStream inputStream = openUriStream(attachmentUri);
                            sendStreamAttachment(fileName, mimeType, inputStream, inputStream.available(), true);
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                    }
                    // After the send the view is reset and discardRecording deletes the source
                    // file. sendStreamAttachment has already copied it into storage.
                    resetRecordingUi();
                    discardRecording();
                    break;
                }
            }//end of switch MotionEvent
            return true;
        }
        return false;
    }



    /**
     * Sends "-" as a skip reply. It is stored as a visitor message, and OperationTask starts with
     * meta type "skip" and value "-". The display name is passed as the task's second argument.
     * Without a network only a toast is shown.
     */
    @Override
    public void skipChat() {
        if (UiUtils.isNetworkAvailable()) {
            if (views != null && views.getMessageInput() != null)
                ChatUtils.hideKeyboard(views.getMessageInput());
            ContentResolver resolver = getActivity().getContentResolver();
            chat.setDraft("");

            chat.setLastMessageTime(TimeUtils.now());
            ArticleProvider.INSTANCE.saveChat(resolver, chat);

            views.getMessageInput().setText("");
            // The stored row's time is the task key, as in the other OperationTask sends.
            long messageTime = insertMessage("-", resolver);
            refreshUi();
            OperationTask operation = new OperationTask(chat, ChatUtils.getSenderDisplayName(), "-", messageTime + "");
            Hashtable<String, String> metaDataMap = new Hashtable<String, String>();
            metaDataMap.put("type", "skip");
            metaDataMap.put("value", "-");
            operation.setMetaData(metaDataMap);
            operation.setListener(ChatFragment.this);
            operation.start();
        } else {
            Toast.makeText(getContext(), StringRes.networkUnavailableMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the first result is a grant, the picker or the camera opens. Otherwise the denial goes
     * to PermissionUtils unless a rationale is still due. Code 305 from the audio request gets no
     * handling here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), PICKFILE_RESULT_CODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                    return;
                PermissionUtils.handleDeniedPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_CAMERA_FRAGMENT) {
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    return;
                PermissionUtils.handleDeniedPermission(Manifest.permission.CAMERA);
            }
        }
    }


    /**
     * Moves the chat and its messages to a new local id, reloads it, and sends OpenChatRequest. A
     * missing chat, a missing conversation id or status 7 instead broadcasts "onInvalidOperation",
     * which toasts and redraws, and marks the session inactive.
     */
    public void openChat(String chid, String convId, String lastMessage) {

        // The id is replaced before the reload, so targetChat is read under the new id.
        chid = updateChatId(chid, convId, lastMessage);
        Chat targetChat = ChatUtils.getChat(chid);

        if (targetChat == null || targetChat.getConversationId() == null || targetChat.getStatus() == 7) {

            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
            ChatSession.setActive(false);
            return;
        }
        // The input is cleared only on the success path.
        views.getMessageInput().setText("");
        OpenChatRequest operation = new OpenChatRequest(ChatUtils.getPortalName(), targetChat.getRequestId(), targetChat.getConversationId(), targetChat.getReferenceId());
        operation.start();
    }

    /**
     * Refreshes the chat row by primary key for chats not in status 4, redraws, registers the
     * receiver, clears notifications and the unread count, restarts the timers that fit the
     * status, and restores a saved draft.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Rereading by primary key picks up changes stored while the fragment was paused.
        if (chat != null && chat.getStatus() != 4 && chat.getPkid() != null && chat.getPkid().length() > 0) {
            ChatUtils.log("UI | ChatFragment | onresume: pkid is not null");
            String queryStr = "SELECT * FROM SIQ_CONVERSATIONS WHERE _id = '" + chat.getPkid() + "'";
            Cursor cursor = null;
            try {
                cursor = ArticleProvider.INSTANCE.rawQuery(queryStr);
                if (cursor.moveToFirst()) {
                    chat = new Chat(cursor);
                }
            } catch (Exception error) {
                ChatUtils.logException(error);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        // A first redraw with the stored chat runs before the receiver is registered.
        refreshUi();
        updateChatViews();
        if (chat == null || chat.getStatus() != 4)
            UiUtils.setChatOpen(true, chat != null ? chat.getChatId() : "temp_chid");


        // The receiver for "receivelivechat" is registered only when getActivity() is non-null.
        if (getActivity() != null) // register local broadcast
            LocalBroadcasts.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));
        // A sync that ended before the receiver was registered is shown as well.
        refreshUi();

        if (chat != null) {

            if (chat.getStatus() != 4) {
                // Every stored notification row is deleted and the system notifications are
                // cleared while an open chat is on screen.
                ArticleProvider.INSTANCE.deleteRows(AppContext.getInstance().getContext().getContentResolver(), ChatContracts.NotificationsTable.CONTENT_URI, null, null);
                NotificationUtils.clear(getContext());
                chat.setUnreadCount(0);
                // A stored chat only has its count reset, so this copy of it does not overwrite
                // what a request stored meanwhile (such as a proactive chat the service renamed);
                // a chat not stored yet is saved whole.
                ContentValues unread = new ContentValues();
                unread.put("UNREADCOUNT", 0);
                if (chat.getPkid() != null)
                    AppContext.getInstance().getContext().getContentResolver().update(ChatContracts.ChatsTable.CONTENT_URI, unread, "_id=?", new String[]{chat.getPkid()});
                else
                    ArticleProvider.INSTANCE.saveChat(AppContext.getInstance().getContext().getContentResolver(), chat);


                ChatUtils.updateBadge(AppContext.getInstance().getListener(), AppContext.Badge.getCount());
            }

            // Status 2 restarts the end-chat countdown from the queue start time and the queue
            // position.
            if (chat.getStatus() == 2)

                startEndChatCountdown(chat.getQueueStartTime(), chat.getQueuePosition());

            // For status 1, 5 or 2, an existing wait timer is restarted. Otherwise status 1 or 5
            // starts the wait countdown from the last active time when a threshold is set.
            if (chat.getStatus() == 1 || chat.getStatus() == 5 || chat.getStatus() == 2) {
                if (chat.hasWaitTimer())

                    startWaitTimer(chat.getWaitEndTime(), ChatUtils.computeWaitTime(chat.getWaitCount() * chat.getWaitInterval()));
                else if (chat.getStatus() != 2) {

                    if (chat.getLastActiveTime() > 0 && ChatUtils.getWaitThreshold() > 0)
                        startCountdown(chat.getLastActiveTime(), ChatUtils.getWaitThreshold());
                }
            }

            // The stored draft goes back into the input with the cursor at its end.
            if (chat.getDraft() != null && chat.getDraft().length() > 0)
                setTextWithCursor(views.getMessageInput(), chat.getDraft());
        }
    }

    public void showEmailInputDialog() {
        AlertDialog.Builder alert = DialogFactory.createBuilder(getActivity());

        final LinearLayout inputContainer = new LinearLayout(getActivity());
        inputContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final EditText emailInput = new EditText(getActivity());
        emailInput.setTypeface(UiUtils.getRegularTypeface());
        LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputLayoutParams.setMargins(UiUtils.dpToPx(16), UiUtils.dpToPx(16), UiUtils.dpToPx(16), 0);
        emailInput.setLayoutParams(inputLayoutParams);

        if (AppContext.Visitor.getEmail() != null) {
            setTextWithCursor(emailInput, AppContext.Visitor.getEmail());
        }

        inputContainer.addView(emailInput);
        alert.setView(inputContainer);
        alert.setTitle(StringRes.email_dialog_title);
        alert.setPositiveButton(StringRes.email_dialog_send, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                ChatUtils.hideKeyboard(emailInput);
                final String emails = emailInput.getText().toString();
                boolean isValid = true;
                if (emails.contains(",")) {
                    String[] parts = emails.split(",");
                    for (String email : parts) {
                        // Each comma-separated part must be non-blank and contain an address
                        // match. matches() takes the whole trimmed part, nothing around it.
                        if (!(email.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())) {
                            isValid = false;
                            break;
                        }
                    }
                } else if (!(emails.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(emails.trim()).matches())) {

                    isValid = false;
                }

                if (isValid) {
                    AlertDialog.Builder confirmBuilder = DialogFactory.createBuilder(getActivity());

                    confirmBuilder.setMessage(getString(StringRes.email_confirm_message, emails));

                    confirmBuilder.setPositiveButton(StringRes.email_confirm_send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ArrayList<String> emailsList = new ArrayList<String>();
                            if (emails.contains(",")) {
                                String[] parts = emails.split(",");
                                emailsList.addAll(Arrays.asList(parts));
                            } else
                                emailsList.add(emails);

                            // Errors come back through handleConversationError for this chat.
                            SendEmailsRequest operation = new SendEmailsRequest(chat.getChatId(), chat.getVisitorId(), emailsList, ChatFragment.this::handleConversationError);
                            operation.start();
                        }
                    });

                    confirmBuilder.setNegativeButton(StringRes.email_confirm_edit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showEmailInputDialog();


                        }

                    });
                    final AlertDialog confirmDialog = confirmBuilder.create();
                    confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(getContext(), AttrRes.dialog_button_color));
                            confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.resolveColor(getContext(), AttrRes.dialog_button_color));
                        }
                    });

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                    }
                    confirmDialog.show();
                } else {
                    Toast.makeText(getContext(), StringRes.invalid_email, Toast.LENGTH_SHORT).show();
                }


            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

        }

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(getContext(), AttrRes.dialog_button_color));

            }
        });


        dialog.show();
        // SHOW_FORCED opens the keyboard for the address field as soon as the dialog shows.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Load existing chat
     */
    @Override
    public void loadChat(AgentInfo agent, String chid) {

        // Sends the agent item's text through OperationTask for the given chat, or for a temp
        // chat, with no message key, and redraws. Without a network only a toast is shown.
        if (UiUtils.isNetworkAvailable()) {
            chat = ChatUtils.getChat(chid);
            if (chat == null) {
                chat = ChatUtils.getChat("temp_chid");
            }
            if (chat == null) {
                chat = ChatUtils.getChat("trigger_temp_chid");
            }
            OperationTask task = new OperationTask(chat, ChatUtils.getSenderDisplayName(), agent.getText(), null);
            task.setListener(ChatFragment.this);
            task.start();
            refreshUi();
        } else {
            Toast.makeText(getContext(), StringRes.networkUnavailableMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


    }

    /**
     * Sends TransferRequest with the text, the visitor id and the reply id. Errors come back
     * through handleConversationError.
     */
    public void transferChat(String deptId, String message, String replyMessage) {

        TransferRequest operation = new TransferRequest(message, chat.getVisitorId(), replyMessage, chat.getChatId(), chat.getReferenceId(), ChatFragment.this::handleConversationError);
        operation.execute();
    }

    /**
     * Every row action opens the options sheet, whatever the action code.
     */
    @Override
    public void onMessageAction(ChatMessage message, int action) {
        showMessageOptions(message);
    }

    /**
     * Routes an action reply. Status 2 sends it with its values as a bot reply. Status 6 starts
     * the chat with it through sendDirect, after consent when required, and puts the text back
     * into the input on cancel. The values are not passed on in the status 6 path.
     */
    @Override
    public void onActionResult(String action, Hashtable values) {
        if (chat != null) {
            if (views != null && views.getMessageInput() != null)
                ChatUtils.hideKeyboard(views.getMessageInput());

            if (chat.getStatus() == 2) {
                sendBotReplyWithData(action, values);
            } else if (chat.getStatus() == 6) {

                if (ChatUtils.isConsentRequired()) {
                    AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(getActivity());
                    View dialogView = getActivity().getLayoutInflater().inflate(LayoutRes.consentDialog, null);
                    dialogBuilder.setView(dialogView);
                    TextView dialogMessage;
                    dialogBuilder.setTitle(getString(StringRes.consentTitle));

                    dialogMessage = (TextView) dialogView.findViewById(IdRes.consentMessageText);
                    dialogMessage.setTypeface(UiUtils.getRegularTypeface());
                    dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    String msgStr = getString(StringRes.consentMessage);
                    String msgStrLink = getString(StringRes.consent_link);
                    String url = ChatUtils.getPrivacyPolicyUrl();
                    if (TextUtils.isEmpty(url)) {
                        dialogMessage.setText(msgStr);
                    } else {
                        final SpannableString spanMessage = new SpannableString(msgStr + " " + msgStrLink);
                        spanMessage.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                ChatUtils.openUrl(url);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                // A fixed fallback colour is used when getContext() returns null.
                                ds.setColor(getContext() != null ? ColorUtils.getPrimaryColor(getContext()) : Color.BLACK);
                                ds.setUnderlineText(true);
                            }
                        }, msgStr.length() + 1, spanMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanMessage.setSpan(new ForegroundColorSpan(ColorUtils.getPrimaryColor(getActivity())), msgStr.length() + 1, spanMessage.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        dialogMessage.setText(spanMessage);

                    }


                    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setTextWithCursor(views.getMessageInput(), action);

                        }
                    });

                    dialogBuilder.setPositiveButton(StringRes.consentAccept, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveGdprConsent();
                            sendDirect(action);
                            refreshUi();

                        }
                    });


                    dialogBuilder.setNegativeButton(StringRes.consentDecline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();


                        }
                    });
                    final AlertDialog dialog = dialogBuilder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface shownDialog) {
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.resolveColor(getContext(), AttrRes.dialog_button_color));
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(getContext(), AttrRes.dialog_button_color));
                        }
                    });
                    dialog.show();
                } else {
                    sendDirect(action);
                    refreshUi();
                }
            }
        }
    }

    /**
     * Back handling. It clears the current chat, fires "CHATVIEW_CLOSE", resets the unread count
     * and badge for chats not in status 4, hides the keyboard, and stops the pollers on the app
     * handler. It returns false on every path.
     */
    @Override
    public boolean isBackEnabled() {

        try {

            ChatUtils.clearCurrentChat();
            ChatUtils.triggerEvent("CHATVIEW_CLOSE", chat);

            if (chat != null && chat.getStatus() != 4) {
                chat.setUnreadCount(0);

                // The chat is saved only when consent is not required, so a chat waiting for
                // consent is not stored on leaving.
                if (!ChatUtils.isConsentRequired())
                    ArticleProvider.INSTANCE.saveChat(AppContext.getInstance().getContext().getContentResolver(), chat);
                ChatUtils.updateBadge(AppContext.getInstance().getListener(), AppContext.Badge.getCount());
            }
            try {
                ChatUtils.hideKeyboard(getView());
            } catch (Exception error) {
                ChatUtils.logException(error);
            }

        } catch (Exception ex) {
            ChatUtils.logException(ex);
        }
        // Posted to the app handler, so the pollers stop after this call returns.
        if (AppContext.getInstance() != null)
            AppContext.getInstance().getHandler().post(() -> stopSyncHandler());

        return false;
    }

    /**
     * Starts a chat with the chosen agent through sendAttachment, after the consent dialog when
     * consent is required.
     */
    @Override
    public void onChatAction(AgentInfo agent) {

        if (ChatUtils.isConsentRequired()) {

            showConfirmDialog("", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveGdprConsent();
                    sendAttachment(agent);
                }
            });
        } else {
            sendAttachment(agent);
        }

    }

    /**
     * For status 2 only: shows the selected items. Positive submits them with the chat's reference
     * id and redraws. Negative dismisses. Other buttons return without dismissing.
     */
    @Override
    public void showOptionsDialog() {

        try {
            if (chat != null && chat.getStatus() == 2) {

                ArrayList selectedArray = OperationHelper.getSelectedItems();

                OptionsDialog optionsDialog = new OptionsDialog(getActivity(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == DialogInterface.BUTTON_POSITIVE) {

                            OperationHelper.submit(chat.getReferenceId(), chat.getChatId(), selectedArray);
                            refreshUi();
                        } else if (item != DialogInterface.BUTTON_NEGATIVE) {
                            return;
                        }
                        dialog.dismiss();

                    }

                });
                optionsDialog.setItems(selectedArray);

                optionsDialog.display();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Fills the input with the stored visitor name, email or phone when the agent asks for that
     * field. A blank name is not used. The view is redrawn in every case.
     */
    @Override
    public void onUserInfoChanged(ChatAgent agent) {

        if (agent.getMeta().getInput() != null) {

            String infoType = agent.getMeta().getInput().getName();

            String info = null;

            if (infoType.equalsIgnoreCase("visitor_name")) {
                String name = UiUtils.getPreferences().getString("livechatname", null);
                if (!ChatUtils.isBlankText(name))
                    info = name;
            } else if (infoType.equalsIgnoreCase("visitor_email")) {
                info = UiUtils.getPreferences().getString("livechatemail", null);
            } else if (infoType.equalsIgnoreCase("visitor_phone")) {
                info = UiUtils.getPreferences().getString("livechatphone", null);
            }

            if (info != null) {

                setTextWithCursor(views.getMessageInput(), info);
            }
        }

        refreshUi();
    }

    @Override
    public void showChatDetails() {
        // Opens the details screen for the current chat in place of this fragment.
        Fragment fragment = new ChatDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("chid", chat.getChatId());
        fragment.setArguments(bundle);
        // The transaction runs only when getActivity() is non-null.
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(IdRes.fragmentContainer, fragment, ChatDetailsFragment.class.getName());
            fragmentTransaction.commit();
        }

    }

    // What the message rows report, passed on to the members that do each job.

    @Override
    public void onLongClick(ChatMessage message) {
        // A long press opens the same options sheet as a row action.
        onMessageAction(message, 0);
    }

    @Override
    public void onImageClick(ChatMessage message) {
        openBotCardImage(message);
    }

    @Override
    public void onIconClick(ChatMessage message) {
        openBotCardImage(message);
    }

    @Override
    public void onCardClick(ChatMessage message, int position) {
        openBotCardImage(message, position);
    }

    @Override
    public void onCarouselImageClick(ChatMessage message, int position) {
        openBotCardImage(message, position);
    }

    /**
     * The button of a simple action card lets the visitor go on without answering.
     */
    @Override
    public void onActionButtonClick() {
        skipChat();
    }

    @Override
    public void onAgentSelected(AgentInfo agent) {
        onChatAction(agent);
    }

    /**
     * The skip card of an agent list.
     */
    @Override
    public void onActionCardClicked() {
        skipChat();
    }


    /**
     * A chip is routed like a card with no data.
     */
    @Override
    public void onChipSelected(String text, boolean isFirst) {
        handleCardAction(text, null);
    }

    @Override
    public void onActionSelected(String id, Hashtable data) {
        onActionResult(id, data);
    }

    @Override
    public void sendMessage(String text, Hashtable data) {
        handleCardAction(text, data);
    }

    // Own steps the chat window calls, each passed on to the member that does its job.

    /**
     * Joins a chat the visitor has accepted: consent is saved and the proactive question sent.
     */
    private void openChat(Chat target) {
        saveConsentAndSendProactive(target);
    }

    /**
     * Shows the countdown area with the queue status text. startWaitTimer calls it for a negative
     * remainder.
     */
    private void showWaitingStatus() {
        views.getCountdownContainer().setVisibility(View.VISIBLE);
        views.getStatusText().setText(StringRes.queueStatus);
    }

    /**
     * Empties the input, forgets the last draft sent and resets the press timing.
     */
    private void resetInput() {
        // resetTimer also clears the record timer label.
        views.getMessageInput().setText("");
        lastSentDraft = "";
        resetTimer();
    }

    /**
     * The chooser's middle option takes a photo, asking for the camera first when needed.
     */
    private void onChatActionOption() {
        // The camera launches directly when its permission is held. Otherwise, including when the
        // fragment is detached, the permission is requested.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Starts the chat by routing the text through onSendMessage.
     */
    private void startChatWithMessage(String text) {
        onSendMessage(text);
    }

    /**
     * Stops a recording in progress when the fragment pauses.
     */
    private void releaseResources() {
        stopVoiceRecording();
    }

    /**
     * Drops the recorded file; what was sent of it has been copied already.
     */
    private void discardRecording() {
        // The path is read from attachmentUri, which is then cleared so a later discard deletes
        // nothing.
        if (attachmentUri != null && attachmentUri.getPath() != null) {
            new File(attachmentUri.getPath()).delete();
        }
        attachmentUri = null;
    }

    /**
     * Stops the draft, refresh and recording pollers.
     */
    private void stopSyncHandler() {
        // Each poller uses message 0, so removing it ends that loop.
        if (typingHandler != null) {
            typingHandler.removeMessages(0);
        }
        if (handler != null) {
            handler.removeMessages(0);
        }
        if (messageHandler != null) {
            messageHandler.removeMessages(0);
        }
    }

    private class ChatHandler extends Handler {
        // Updates the elapsed time label every 100 ms and releases the press once the limit is reached
        @Override
        public void handleMessage(Message m) {

            // Ticks only while busy and within the limit, then queues the next tick in 100 ms.
            if (elapsedTicks <= maxTicks && isBusy) {
                TimeZone zone = TimeZone.getTimeZone("UTC");
                // The label shows the time since recordStartTime formatted as a date in UTC, so no
                // local offset is added to the minute field. For example, 65,430 ms formats as
                // "1:05.430", because SimpleDateFormat does not cut milliseconds to two digits.
                SimpleDateFormat dateFormat = new SimpleDateFormat("m:ss.SS", Locale.getDefault());
                dateFormat.setTimeZone(zone);
                String elapsedTime = dateFormat.format(new Date(System.currentTimeMillis() - recordStartTime));
                views.getRecordTimer().setText(elapsedTime);
                elapsedTicks++;
                messageHandler.sendEmptyMessageDelayed(0, 100);

            }
            // At the limit a synthetic ACTION_UP goes to the send button, so onTouch stops and
            // sends the recording as a lifted finger would. Example: 3600 ticks of 100 ms is 360
            // seconds.
            if (elapsedTicks >= maxTicks) {
                try {
                    MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);


                    views.getSendButton().dispatchTouchEvent(upEvent);
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }

            }

        }
    }

}
