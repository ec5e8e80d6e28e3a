package app.chat.ui2;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import components.ChatTimer;
import components.ChatViews;
import components.EndChatTimer;
import components.EndWaitingTimer;

import app.articles.ChatHelper;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.DialogFactory;
import app.chat.messaging.TranslationTask;
import app.resources.AppContext;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import adapters.ChatDisplay;

import com.zoho.livechat.android.provider.ChatProvider;

import listeners.ActionHandler;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.ChatInputListener;
import listeners.ChatUiListener;

import network.ConnectionMonitor;

import common.TimeUtils;
import common.UiUtils;

import models.Chat;
import models.ChatMessage;

public class ChatFragment extends BaseFragment
    implements View.OnClickListener,
               TextWatcher,
               ChatActionListener,
               ChatInputListener,
               View.OnTouchListener,
               ChatEventListener,
               ActionHandler,
               ChatUiListener,
               ChatCallback {

    private ChatHandler messageHandler;
    private String chatId;
    private String conversationId;
    private ChatViews views;
    private LinearLayoutManager layoutManager;
    private ChatDisplay messageAdapter;
    private Chat chat;
    private androidx.appcompat.app.a_2 actionBar;
    public Handler handler;
    private Handler typingHandler;
    private Handler endHandler;
    private EndChatTimer endChatTimer;
    private ChatTimer questionTimer;
    private EndWaitingTimer waitingTimer;
    private ChatHelper chatHelper;
    private String inputText = "";
    private Uri attachmentUri = null;
    private boolean recording = false;
    private int pendingCount = 0;
    private int pollCount = 0;
    private long lastInputTime = 0L;
    private int elapsedTicks = 0;
    private int maxTicks = 3600;
    private boolean endTimerStarted = false;
    private AlertDialog chooserDialog = null;
    private String lastChatId = null;
    private boolean inputEnabled = true;
    /**
     * The receiver reads the action from the "message" extra. "refreshchat" and "refreshchatlist"
     * are handled whatever the chat status is.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getStringExtra("message");
            if (action != null && action.equalsIgnoreCase("refreshchat")) {
                String chid = intent.getStringExtra("chid");
                String convid = intent.getStringExtra("conversation_id");
                // The status is captured before any reload so that the check further down can tell
                // whether this refresh moved the chat into status 4.
                int oldStatus = -1;
                if (chid != null) {
                    if (chat != null) {
                        oldStatus = chat.getStatus();
                    }
                    // A chat still holding the temporary id "temp_chid" or "trigger_temp_chid"
                    // also counts as this screen's chat, but only when no conversation id came
                    // with the broadcast and offline mode is off. This lets the screen take over
                    // the id in the broadcast.
                    if ((chatId != null && chatId.equals(chid)) || (chat != null && (convid==null) && (chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid"))&&!ChatUtils.isOfflineMode())) {
                        // A "sentmail" broadcast skips the reload here. For it, the branch below
                        // only shows a toast and refreshes the UI.
                        if (!intent.hasExtra("sentmail")) {
                            Chat chat1 = ChatUtils.getChat(chid);
                            if (chat1 != null) {
                                chat = chat1;
                            }
                            ChatUtils.refreshChat(chid);
                            if (chat != null && chat.getChatId() != null) {
                                chatId = chat.getChatId();
                            }
                        }
                    }
                    // This is a second matching path, by conversation id. An empty or null convid
                    // never matches. A lookup that returns null keeps the current chat object, and
                    // chatId follows whatever chat ends up set.
                    if (convid!=null&&!convid.isEmpty()&&((conversationId!=null&&conversationId.equals(convid))||(chat!=null&&chat.getConversationId()!=null&&chat.getConversationId().equalsIgnoreCase(convid)))) {
                        Chat chat1 = ChatUtils.getChatByConversationId(convid);
                        if (chat1 != null) {
                            chat = chat1;
                        }
                        if (chat != null && chat.getChatId() != null) {
                            chatId = chat.getChatId();
                        }
                    }
                    // Everything below runs only if the broadcast's chid now equals the current
                    // chat's id after both lookups above. For any other chid, only an
                    // "offlinecase" extra reloads the chat.
                    if (chat != null && chid.equalsIgnoreCase(chat.getChatId())) {
                        // History is loaded once, when the status changes to 4. Later refreshes
                        // that find status 4 again skip the load.
                        if (chat.getStatus() == 4 && oldStatus != chat.getStatus()) {
                            loadChatHistory();
                        }
                        updateTitle();
                        // The chat is read again so the branches below work on the stored row. A
                        // null result keeps the previous object.
                        Chat chat1 = ChatUtils.getChat(chid);
                        if (chat1 != null) {
                            chat = chat1;
                        }
                        // Ending the chat cancels all three timers. It then sets a new
                        // reverse-layout manager, so position 0 sits at the bottom of the list,
                        // before setupChat runs.
                        if (intent.hasExtra("endchat")) {
                            views.getEndTimerView().setVisibility(View.GONE);
                            if (waitingTimer != null) {
                                waitingTimer.cancel();
                            }
                            if (endChatTimer != null) {
                                endChatTimer.cancel();
                            }
                            if (questionTimer != null) {
                                questionTimer.cancel();
                            }
                            ChatUtils.hideKeyboard(views.getInputField());
                            layoutManager = new LinearLayoutManager(N(), LinearLayoutManager.VERTICAL, true);
                            views.getRecyclerView().setLayoutManager(layoutManager);
                            setupChat();
                            if (messageAdapter != null) {
                                layoutManager.x1(0);
                            }
                        } else if (intent.hasExtra("sentmail")) {
                            int resId;
                            if (intent.getBooleanExtra("sentmail", false)) {
                                resId = StringRes.mailSent;
                            } else {
                                resId = StringRes.mailNotSent;
                            }
                            Toast.makeText(V(), resId, Toast.LENGTH_SHORT).show();
                            refreshUi();
                        } else {
                            if (intent.hasExtra("StartWaitingTimer")) {
                                if (chat != null) {
                                    // The countdown starts only when both the queue start time and
                                    // the waiting time are positive. Otherwise, a chat that is no
                                    // longer queued hides the waiting view and cancels the
                                    // question timer.
                                    if (chat.getQueueStartTime() > 0 && ChatUtils.getWaitingTime() > 0) {
                                        startCountdown(chat.getQueueStartTime(), ChatUtils.getWaitingTime());
                                    } else if (!chat.isQueued()) {
                                        views.getWaitingView().setVisibility(View.GONE);
                                        if (questionTimer != null) {
                                            questionTimer.cancel();
                                        }
                                    }
                                }
                            } else if (intent.hasExtra("EndWaitingTimer")) {
                                if (waitingTimer != null) {
                                    waitingTimer.cancel();
                                }
                            }
                            setupChat();
                        }
                        // The translation dialog is checked after whichever branch above ran, so
                        // it can appear together with any of them.
                        if (intent.getBooleanExtra("istranslated", false)) {
                            final String lang = intent.getStringExtra("lang");
                            AlertDialog.Builder builder = DialogFactory.createBuilder(N());
                            LayoutInflater inflater = N().getLayoutInflater();
                            View dialogView = inflater.inflate(LayoutRes.dialogWithLink, null);
                            builder.t(dialogView);
                            builder.s(x0(StringRes.translationDialogTitle));
                            TextView textView = dialogView.findViewById(IdRes.dialogMessage);
                            textView.setTypeface(UiUtils.getRegularFont());
                            textView.setMovementMethod(LinkMovementMethod.getInstance());

                            String fullText = x0(StringRes.translationDialogMessage);
                            String linkText = x0(StringRes.linkLabel);
                            String url = ChatUtils.getTranslationInfoUrl();

                            if (TextUtils.isEmpty(url)) {
                                textView.setText(fullText);
                            } else {
                                // The link label is added after one space, so the spans start at
                                // fullText.length() + 1. For example, "Hello" plus "More" gives
                                // "Hello More", and the spans cover indexes 6 to 10, only the
                                // label.
                                SpannableString spannable = new SpannableString(fullText + " " + linkText);
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    @Override
                                    public void onClick(@NonNull View widget) {
                                        ChatUtils.openUrl(url);
                                    }

                                    @Override
                                    public void updateDrawState(@NonNull TextPaint ds) {
                                        super.updateDrawState(ds);
                                        ds.setColor(ColorUtils.getAccentColor(N()));
                                        ds.setUnderlineText(true);
                                    }
                                };

                                spannable.setSpan(clickableSpan, fullText.length() + 1, spannable.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                ForegroundColorSpan colorSpan =
                                    new ForegroundColorSpan(ColorUtils.getAccentColor(N()));
                                spannable.setSpan(colorSpan, fullText.length() + 1, spannable.length(),
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                textView.setText(spannable);
                            }
                            // Only in translation mode 2 does accepting start a TranslationTask.
                            // In any other mode the dialog only informs.
                            builder.o(StringRes.dialogAccept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ChatUtils.getTranslationMode() == 2)
                                        new TranslationTask(chat.getSessionId(), lang, true).execute();
                                }
                            });
                            if (ChatUtils.getTranslationMode() == 2) {
                                builder.d(false);
                                // In mode 2, declining also starts the task, with false, so both
                                // choices send an answer.
                                builder.j(StringRes.dialogDecline, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new TranslationTask(chat.getSessionId(), lang, false).execute();
                                    }
                                });
                            }
                            final AlertDialog alert = builder.a();
                            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setTextColor(
                                            ColorUtils.getAccentColor(N()));
                                }
                            });
                            // Touching outside the dialog does not close it.
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                        }
                    } else {
                        if (intent.hasExtra("offlinecase")) {
                            chat = ChatUtils.getChat(chid);
                            setupChat();
                        }
                    }
                }
            } else if (action != null && action.equalsIgnoreCase("refreshchatlist")) {
                // A list refresh also updates the chat views.
                refreshUi();
                updateChatViews();
            } else {
                // Apart from the two refresh actions, every action is ignored once the current
                // chat has status 4.
                if ((chat == null || chat != null && chat.getStatus() != 4)) {
                    if (action.equalsIgnoreCase("closeui")) {
                        try {
                            if (N() != null) {
                                N().finish();
                            }
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                    } else if (action.equalsIgnoreCase("checkandshareScreenshot")) {
                        sendPendingImage();
                    } else if (action.equalsIgnoreCase("setTitle")) {
                        updateTitle();
                    } else if (action.equalsIgnoreCase("chattimerstart")) {
                        // The start time and duration arrive as strings and are parsed first.
                        // After the countdown starts, a "refreshchat" broadcast with the same chid
                        // is sent so the refresh path above runs for that chat.
                        long starttime = ChatUtils.parseLong(intent.getStringExtra("endtimerstart"));
                        int time = ChatUtils.parseInt(intent.getStringExtra("endtimertime"));
                        String chid = intent.getStringExtra("chid");
                        startRetryCountdown(starttime, time);
                        Intent gintent = new Intent("receivelivechat");
                        gintent.putExtra("message", "refreshchat");
                        gintent.putExtra("chid", chid);
                        l0.a_2.b(AppContext.getInstance().getContext()).d(gintent);
                    } else if (action.equalsIgnoreCase("endchattimer")) {
                        views.getEndTimerView().setVisibility(View.GONE);
                        if (endChatTimer != null) {
                            endChatTimer.cancel();
                        }
                        refreshUi();
                    } else if (action.equalsIgnoreCase("ontyping")) {
                        String chid = intent.getStringExtra("chid");
                        boolean typing = intent.getBooleanExtra("typing", false);
                        // The sender is compared with the remote chat id, not with chatId. The
                        // indicator is shown only while typing is true and the status is neither 4
                        // nor 3.
                        if (chid != null && chat != null && chid.equalsIgnoreCase(chat.getRemoteChatId()) && typing
                            && chat.getStatus() != 4 && chat.getStatus() != 3) {
                            actionBar.z(StringRes.typingIndicator);
                        } else {
                            actionBar.A(null);
                        }
                    } else if (action.equalsIgnoreCase("onInvalidOperation")) {
                        // The remembered chat id is cleared before the UI refreshes.
                        lastChatId = null;
                        Toast.makeText(AppContext.getInstance().getContext(), StringRes.invalidOperation, Toast.LENGTH_SHORT).show();
                        refreshUi();
                    } else if (action.equalsIgnoreCase("wmsconnect")) {
                        refreshAsync(false);
                        updateSendButton();
                        actionBar.A(null);
                        refreshUi();
                    } else if (action.equalsIgnoreCase("networkstatus")) {
                        updateChatViews();
                    }
                }
            }
        }
    };

    /**
     * When attachments are on, the button is 50 dp wide. When they are off, its width is 0 dp,
     * which hides it. In both disabled cases the listener, the clickability and the background are
     * removed together.
     */
    private void updateSendButton() {
        if (isChatEnabled()) {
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

                // A disabled button keeps its place but its image is dimmed to 38% opacity.
                views.getAttachImage().setAlpha(0.38f);
            }
            if (V() != null) {
                views.getAttachIcon().getDrawable().setColorFilter(ColorUtils.resolveColor(V(),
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
     * Cancelling or declining puts the given text back into the input field with the cursor at the
     * end. Accepting hands off to the listener.
     */
    private void showConfirmDialog(final String inputText, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(N());
        LayoutInflater inflater = N().getLayoutInflater();
        View dialogView = inflater.inflate(LayoutRes.dialogWithLink, null);
        builder.t(dialogView);
        builder.s(x0(StringRes.consentTitle));
        TextView textView = dialogView.findViewById(IdRes.dialogMessage);
        textView.setTypeface(UiUtils.getRegularFont());
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String fullText = x0(StringRes.consentMessage);
        String linkText = x0(StringRes.linkLabel);
        final String url = ChatUtils.getPrivacyPolicyUrl();
        if (TextUtils.isEmpty(url)) {
            textView.setText(fullText);
        } else {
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
                new ForegroundColorSpan(ColorUtils.getAccentColor(N()));
            spannable.setSpan(
                colorSpan, fullText.length() + 1, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            textView.setText(spannable);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                setTextWithCursor(views.getInputField(), inputText);
            }
        });
        builder.o(StringRes.dialogAccept, listener);
        builder.j(StringRes.dialogDecline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setTextWithCursor(views.getInputField(), inputText);
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.a();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ColorUtils.resolveColor(V(),
                                                 DrawableIds.dialogButton));
                alert.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ColorUtils.resolveColor(V(),
                                                 DrawableIds.dialogButton));
            }
        });
        alert.show();
    }

    /**
     * This saves the "chat_gdpr_consent" flag that confirmConsent reads, then stores the current
     * chat if there is one.
     */
    private void saveGdprConsent() {
        SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
        editor.putBoolean("chat_gdpr_consent", true);
        editor.apply();
        if (chat != null) {
            ChatProvider.INSTANCE.updateChat(N().getContentResolver(), chat);
        }
    }

    /**
     * Each check can only switch input off. Messaging being allowed overrides the status checks,
     * but waiting for a reply, offline mode, a "temp_chid" chat or a last message of type 23 still
     * disable input.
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
                    if (ChatUtils.isOfflineMode() || chat != null &&
                        "temp_chid".equalsIgnoreCase(chat.getChatId())) {
                        isEnabled = false;
                    }
                    if (chat != null) {
                        ChatMessage chatMessage = ChatUtils.getLastMessage(chat.getChatId());
                        if (chatMessage != null && chatMessage.getMessageType() == 23) {
                            isEnabled = false;
                        }
                    }
                }
            }
        }
        return isEnabled;
    }
    /**
     * Moves the cursor after the last character so the user can keep typing.
     */
    private void setTextWithCursor(EditText input, String inputText) {
        input.setText(inputText);
        input.setSelection(input.length());
    }
    private boolean isSendEnabled() {
        return isInputEnabled();
    }


    /**
     * The send-button refresh runs on the shared executor, not on the calling thread.
     */
    private void refreshAsync(boolean isConnected) {
        ChatUtils.getExecutor().submit(() -> refreshSendButton(isConnected));
    }

    private boolean canSendMessage() {
        boolean isEnabled = UiUtils.isSdkEnabled();
        if (!isEnabled) {
            return false;
        }
        // With no chat yet, a visitor id and non-blank input are all that is required.
        if (chat == null) {
            return ChatUtils.getVisitorId() != null && views.getInputField().getText().toString()
                .trim()
                .length() > 0;
        }
        // Offline mode and status 6 need only non-blank text. Every other status also needs a
        // CONNECTED state. Trimming means text made only of whitespace never counts.
        isEnabled = (ChatUtils.isOfflineMode() || chat.getStatus() == 6 ?
            views.getInputField().getText().toString().trim().length() > 0 :
            (ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED &&
                views.getInputField().getText().toString().trim().length() > 0));
        if (isEnabled) {
            isEnabled = !isAwaitingReply();
        }
        // If the checks above fail, a status 1 chat can still send with a visitor id and non-blank
        // text. That path skips the connection and awaiting-reply checks.
        if (!isEnabled) {
            if (chat.getStatus() != 1) {
                return false;
            }
            return ChatUtils.getVisitorId() != null && views.getInputField().getText().toString().trim().length() > 0;
        }
        ChatMessage chatMessage = ChatUtils.getLastMessage(chat.getChatId());
        if (chatMessage == null) {
            return true;
        }
        String visitorId = ChatUtils.getVisitorId();
        // Returns true unless the last message came from this visitor while in offline mode, or
        // the last message is type 23. In those cases the time rule below decides. For example,
        // with the last message at 100000 ms, sending is allowed once the current time passes
        // 130000, and only while a session is active.
        if ((!ChatUtils.isOfflineMode() || visitorId == null ||
            !visitorId.equalsIgnoreCase(chatMessage.getSender())) &&
            chatMessage.getMessageType() != 23) {
            return true;
        }
        // Sending is held back until 30 seconds after the visitor's own last message
        return visitorId != null && visitorId.equalsIgnoreCase(chatMessage.getSender()) &&
            ChatSession.getActiveSession() != null &&
            chatMessage.getTime() + 30 * 1000L < TimeUtils.currentTime();
    }

    private boolean isChatEnabled() {
        return ChatUtils.isAttachmentEnabled();
    }

    /**
     * This is true only when attachments are on, the input is empty and file sharing is allowed.
     */
    private boolean isFeatureEnabled() {
        return isChatEnabled() && isInputEmpty() && ChatUtils.canShareFiles();
    }

    /**
     * The consent dialog appears only for type 1 when no consent has been saved. In every other
     * case the chat opens at once.
     */
    private void confirmConsent(final Chat chat, int type) {
        boolean isSelected = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);

        if (type == 1 && !isSelected) {
            // Build and show the AlertDialog
            AlertDialog.Builder builder = DialogFactory.createBuilder(N());
            LayoutInflater inflater = N().getLayoutInflater();
            View dialogView = inflater.inflate(LayoutRes.dialogWithLink, null);
            builder.t(dialogView);
            builder.s(x0(StringRes.consentTitle));

            // Get the TextView for the message and set the movement method for clickable links
            TextView textView = dialogView.findViewById(IdRes.dialogMessage);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            String fullText = x0(StringRes.consentMessage);
            String linkText = x0(StringRes.linkLabel);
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
                    new ForegroundColorSpan(ColorUtils.getAccentColor(N()));
                spannable.setSpan(colorSpan,
                                  fullText.length() + 1,
                                  spannable.length(),
                                  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textView.setText(spannable);
            }
            builder.o(StringRes.dialogAccept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openChat(chat);
                }
            });
            builder.j(StringRes.dialogDecline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining marks the chat as status 7 with an empty question and saves it
                    // through the provider.
                    chat.setStatus(7);
                    chat.setQuestion("");
                    ContentResolver contentResolver =
                        AppContext.getInstance().getContext().getContentResolver();
                    ChatProvider.INSTANCE.updateChat(contentResolver, ChatFragment.this.chat);
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.a();
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(
                            ColorUtils.getAccentColor(V()));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(
                            ColorUtils.getAccentColor(V()));
                }
            });
            alert.show();
        } else {
            openChat(chat);
        }
    }

    /**
     * When GDPR consent is required, the dialog is shown on every call. Consent is saved only when
     * the user accepts, and the chat is shown after that.
     */
    private void confirmThenProceed(final Chat chat, final ChatMessage message, boolean canShowPopup, boolean isOpenedInStartChatScreen) {
        if (ChatUtils.isGdprConsentRequired()) {
            // The message text is passed in so that declining or cancelling puts it back into the
            // input field.
            showConfirmDialog(message.getMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveGdprConsent();
                    showChat(chat, message, canShowPopup, isOpenedInStartChatScreen);
                }
            });
        } else {
            showChat(chat, message, canShowPopup, isOpenedInStartChatScreen);
        }
    }


}
