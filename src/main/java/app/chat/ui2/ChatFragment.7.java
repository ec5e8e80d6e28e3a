package app.chat.ui2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.OptionsAdapter;

import broadcast.LocalBroadcasts;

import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.provider.ArticleProvider;

import common.TimeUtils;
import common.UiUtils;

import emoji.EmojiManager;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

import listener.ActionHandler;
import listener.ChatActionListener;
import listener.ChatActionListener2;
import listener.ChatCallback;
import listener.ChatInputListener;
import listener.ChatUiListener;

import app.chat.messaging.ChatLoadTask;
import app.chat.messaging.QuestionTask;

import model.AgentInfo;
import model.Chat;
import model.ChatAgent;
import model.ChatDepartment;
import model.ChatMessage;
import model.MenuOption;

import network.ConnectionMonitor;
import network.OperationTask;

import app.resources.AppContext;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import state.ChatState;

import util.ArticleCategories;
import app.articles.AudioPlayer;
import app.articles.CardMapper;
import app.articles.ChatConfig;
import app.articles.ChatDownloadManager;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.CustomTypefaceSpan;
import app.articles.DialogFactory;
import app.articles.FileStorage;
import app.articles.PermissionUtils;

import widget.ChatTimer;
import widget.ChatViews;
import widget.Composer;
import widget.EndWaitingTimer;

public class ChatFragment extends BaseArticlesFragment implements View.OnClickListener, TextWatcher, ActionHandler,
        ChatInputListener, View.OnTouchListener, ChatActionListener,
        ChatUiListener, ChatActionListener2, ChatCallback {

    private ChatViews views;
    private EndWaitingTimer bottomBar;
    private ChatTimer questionTimer;
    private Handler endHandler;
    private ChatConfig resourceHelper;
    // raw x position where the swipe on the send button started
    private int pendingCount = 0;
    // swipe distance at which the recording gets cancelled
    private int pollCount = 0;
    private Chat chat;
    private ActionBar actionBar;
    public Handler typingHandler;
    private Handler handler;
    private String inputText = "";
    private Uri attachmentUri = null;
    private boolean recording = false;
    private boolean toggled = false;
    private Composer composer;
    private AlertDialog chooserDialog = null;

    @Override
    public void Y0(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        // Errors in building the menu or theming are logged, so super.Y0 below is still called.
        try {
            // Menu item 2 appears only for a chat that has a remote id and a status other than 3,
            // 4, 6 or 7. Item 1 appears only for status 4 with an attender name and a remote id.
            // Both ids must match the checks in j1.
            if (chat != null && chat.getStatus() != 7 && chat.getStatus() != 6 && chat.getStatus() != 4
                    && chat.getStatus() != 3 && chat.getRemoteChatId() != null) {
                Typeface tf = UiUtils.getTypeface();
                CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(tf);
                SpannableString title = new SpannableString(V().getString(StringRes.activeChatMenu));
                title.setSpan(typefaceSpan, 0, title.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menu.add(0, 2, 0, title);
            } else if (chat != null && chat.getStatus() == 4 && ChatUtils.getAttenderName(chat.getAttender()).length() > 0
                    && !TextUtils.isEmpty(chat.getRemoteChatId()) && ChatUtils.isEndedChatMenuEnabled()
                    && ChatUtils.canShowEndedChatMenu()) {
                menu.add(0, 1, 0, StringRes.endedChatMenu);
            }
            // setStatusBarColor exists only from API 21.
            if (android.os.Build.VERSION.SDK_INT >= 21 && N() != null) {
                N().getWindow().setStatusBarColor(ColorUtils.getThemeColor(N(), DrawableIds.statusBarColor));
            }
            if (V() != null) {
                actionBar.r(new ColorDrawable(ColorUtils.getThemeColor(V(), DrawableIds.actionBarColor)));
            }

            updateToolbar();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        super.Y0(menu, menuInflater);
    }

    @Override
    public View Z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.chatFragment, container, false);
        this.views = new ChatViews(view);
        this.endHandler = new Handler(Looper.getMainLooper());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout header = (RelativeLayout) view.findViewById(IdRes.headerLayout);
            // The header's layout params must be RelativeLayout.LayoutParams, or this cast throws.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) header.getLayoutParams();
            params.topMargin = 0;
        }

        return view;
    }

    @Override
    public void a1() {
        super.a1();
        ChatDownloadManager.getInstance().cancelAll();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        refreshInputState(false);
    }

    @Override
    public void copyMessage(ChatMessage message) {
        // Only message types 1 and 2 are copied. The toast is shown even when N() or the clipboard
        // is null.
        if (message.getMessageType() == 2 || message.getMessageType() == 1) {
            if (N() != null) {
                ClipboardManager clipboard = (ClipboardManager) N().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(message.getText(), message.getText());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }

            Toast.makeText(V(), StringRes.copiedToClipboard, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int before, int count) {

    }

    /**
     * Zero units are left out, and seconds are dropped whenever hours are non-zero. Hours wrap at
     * 24. For example, 65,000 ms gives "01:05" and 3,725,000 ms gives "01:02".
     */
    @Override
    public void onTimeUpdate(long millis) {
        NumberFormat f = new DecimalFormat("00");
        String strDayDuration;
        long hour = (millis / (3600 * 1000)) % 24;
        long min = (millis / (60 * 1000)) % 60;
        long sec = (millis / 1000) % 60;
        strDayDuration = "";
        if (hour != 0) {
            strDayDuration = strDayDuration + f.format(hour);
        }
        if (min != 0) {
            if (hour != 0) {
                strDayDuration = strDayDuration + ":";
            }
            strDayDuration = strDayDuration + f.format(min);
        }
        if (sec != 0 && hour == 0) {
            if (min != 0) {
                strDayDuration = strDayDuration + ":";
            }
            strDayDuration = strDayDuration + f.format(sec);
        }
    }

    @Override
    public void refreshChat() {
        new ChatLoadTask(chat.getRemoteChatId(), true).execute();
    }

    @Override
    public void hideCountdown() {

        views.getCountdownLayout().setVisibility(View.GONE);
    }

    @Override
    public void onWaitingExpired() {
        views.getStatusText().setText(r0().getString(StringRes.queueStatus));
        // The restarted start time is saved through the provider. Two seconds later the waiting
        // timer restarts on the main thread with queue position × average wait time. For example,
        // position 3 and average 60 pass 180 to computeWaitTime.
        chat.setTimerStartTime(TimeUtils.currentTime());
        ContentResolver resolver = AppContext.getInstance().getApplication().getContentResolver();
        ArticleProvider.INSTANCE.updateChat(resolver, chat);
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                // The timer runs on a background thread. Nothing happens if N() is null by then.
                if (N() != null) {
                    N().runOnUiThread(() -> updateCountdown());
                }
            }

            private void updateCountdown() {
                startWaitingTimer(chat.getQueueStartTime(),
                        ChatUtils.computeWaitTime(chat.getQueuePosition() * chat.getAverageWaitTime()));
            }
        }, 2000L);
    }

    @Override
    public void onWaitingTimeUpdate(long millis) {
        NumberFormat f = new DecimalFormat("00");
        String strDayDuration;
        // Unlike onTimeUpdate, hours are not wrapped at 24. For example, 90,000,000 ms shows 25
        // hours.
        long hour = (millis / (3600 * 1000));
        long min = (millis / (60 * 1000)) % 60;
        long sec = (millis / 1000) % 60;
        strDayDuration = "";
        if (hour != 0) {
            strDayDuration = strDayDuration + f.format(hour);
        }
        if (min != 0) {
            if (hour != 0) {
                strDayDuration = strDayDuration + ":";
            }
            strDayDuration = strDayDuration + f.format(min);
        }
        if (sec != 0 && hour == 0) {
            if (min != 0) {
                strDayDuration = strDayDuration + ":";
            }
            strDayDuration = strDayDuration + f.format(sec);
        }

        // The unit label follows the largest non-zero unit. For example, 125,000 ms becomes
        // "02:05" followed by the minutes unit string.
        Context context = AppContext.getInstance().getApplication().getApplicationContext();
        if (hour != 0) {
            strDayDuration = strDayDuration + " " + context.getString(StringRes.unitHours);
        } else if (min != 0) {
            strDayDuration = strDayDuration + " " + context.getString(StringRes.unitMinutes);
        } else if (sec != 0) {
            strDayDuration = strDayDuration + " " + context.getString(StringRes.unitSeconds);
        }
        String currentPosition = strDayDuration;
        SpannableStringBuilder resultDuration = new SpannableStringBuilder();
        // A wait under one second gives an empty duration, and the status text is then left
        // unchanged.
        if (currentPosition.length() > 0) {
            resultDuration.append(views.getCountdownLayout().getContext().getResources().getString(StringRes.waitingTimeFormat, currentPosition));
            // The bold span starts at the first place the duration text appears in the formatted
            // string. The colour span always covers the last duration-length characters, so the
            // two spans match only when the format string ends with the duration.
            int fromposition = resultDuration.toString().indexOf(currentPosition);
            resultDuration.setSpan(new StyleSpan(Typeface.BOLD), fromposition, fromposition + (currentPosition.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            resultDuration.setSpan(new ForegroundColorSpan(ColorUtils.getThemeColor(views.getCountdownLayout().getContext(), DrawableIds.highlightColor)), resultDuration.length() - currentPosition.length(), resultDuration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            views.getStatusText().setText(resultDuration);
            views.getStatusText().setTextColor(ColorUtils.getThemeColor(views.getStatusText().getContext(), DrawableIds.highlightColor));
        }
    }

    @Override
    public void onTimerReset() {

    }

    @Override
    public boolean j1(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (N() != null) {
                N().onBackPressed();
            }
            return true;
        }
        if (item.getItemId() == IdRes.menuItemIgnored) {
            return true;
        }
        // The chat may not be loaded yet. It is then looked up from the arguments, using the
        // conversation id before chid. If nothing is found, the click is still consumed.
        if (item.getItemId() == 2) {
            if (chat == null) {
                String chid = null;
                String convid = null;
                if (T() != null) {
                    chid = T().getString("chid", null);
                    convid = T().getString("convID", null);
                }
                if (convid != null) {
                    chat = ChatUtils.getChatByConversationId(convid);
                } else {
                    chat = ChatUtils.getChat(chid);
                }
            }
            if (chat != null) {
                onActiveChatMenu();
            }
            return true;
        }
        if (item.getItemId() == 1) {
            onEndedChatMenu();
            return true;
        }
        return false;
    }

    @Override
    public void startChat(String message, boolean forceNewChat) {
        if (UiUtils.isNetworkAvailable()) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }
            // The message is stored locally before the chat is started, and its row id is passed
            // to OperationTask as a string. N() must be non-null on this path.
            long messageRowId = saveMessage(message, N().getContentResolver());
            resetInput();

            // start chat
            String chid = UiUtils.getPreferences().getString("proactive_chid", null);
            // This local variable shadows the field, so the field is not changed here.
            Chat chat = null;
            if (chid != null && ChatUtils.hasProactiveChat()) {
                chat = ChatUtils.getChat(chid);
            }

            if (chat == null) {
                chat = ChatUtils.getChat("temp_chid");
            }

            if (chat == null) {
                chat = ChatUtils.getChat("trigger_temp_chid");
            }
            OperationTask task = new OperationTask(chat, ChatUtils.getVisitorInfo(), String.valueOf(forceNewChat), messageRowId + "");
            task.setListener(this);
            task.start();
        } else {
            Toast.makeText(V(), StringRes.chatStartFailed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void l1() {
        super.l1();
        // Every timer and the composer are cancelled before the resources are released, and
        // AudioPlayer is released last.
        ChatUtils.hideKeyboard(views.getMessageInput());
        UiUtils.updateChatState(false, "temp_chid");

        if (N() != null) {
            LocalBroadcasts.getInstance(N()).unregisterReceiver(chatReceiver);
        }

        if (bottomBar != null) {
            bottomBar.cancel();
        }

        if (composer != null) {
            composer.cancel();
        }
        if (questionTimer != null) {
            questionTimer.cancel();
        }
        releaseResources();

        AudioPlayer.release();
    }

    @Override
    public void onChatCreated(String chid) {
        // The fallback order is the same as in startChat, but without the proactive chid. The
        // branches below are checked in order: status 7, then a disabled form with a positive
        // question delay, then a placeholder id, and otherwise the question is sent.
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
                showUnavailableChat(chat, ChatUtils.getUnavailableType());
            } else if (!info.isEnabled() && ChatUtils.getQuestionDelay() > 0) {
                String chatId = chat.getChatId();
                String conversationId = chat.getConversationId();
                String question = chat.getQuestion();

                this.startProactiveChat(chatId, conversationId, question);
            } else if (chat.getChatId() == null || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                renderChat(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
            } else {
                sendProactiveQuestion(chat);
            }
        }
    }

    @Override
    public void openImage(ChatMessage chatMessage) {
        try {
            ChatUtils.hideKeyboard(views.getMessageInput());
            Intent viewImage = new Intent(V(), ViewChatImagesActivity.class);
            viewImage.putExtra("chid", chat.getChatId());
            viewImage.putExtra("IMAGEID", chatMessage.getMessageId());
            // The bot sender name is used when the sender starts with "$" and V() is non-null.
            // Otherwise the decoded, emoji-parsed display name is used. Any exception here is
            // logged instead of thrown.
            viewImage.putExtra("IMAGEDNAME", !chatMessage.getSender().startsWith("$") || V() == null ? EmojiManager.getInstance().parse(ChatUtils.decodeText(chatMessage.getDisplayName())).toString() : V().getResources().getString(StringRes.botSenderName));
            viewImage.putExtra("IMAGEFNAME", chatMessage.getAttachment().getFileName());
            viewImage.putExtra("IMAGETIME", chatMessage.getTime());
            q2(viewImage);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void openBotCardImage(ChatMessage chatMessage) {
        try {
            ChatUtils.hideKeyboard(views.getMessageInput());
            Intent viewImage = new Intent(V(), ViewBotCardImageActivity.class);
            viewImage.putExtra("IMAGEDNAME", EmojiManager.getInstance().parse(ChatUtils.decodeText(chatMessage.getDisplayName())).toString());
            viewImage.putExtra("IMAGETIME", chatMessage.getTime());
            viewImage.putExtra("IMAGEID", chatMessage.getId());
            viewImage.putExtra("IMAGEURI", chatMessage.getMeta().getImageCard().getUrl());
            q2(viewImage);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void sendProactiveQuestion(Chat chat) {
        if (chat.getFormData() != null) {
            // The question time defaults to "". The task starts at once when connected; otherwise
            // a reconnect is requested and the task is queued.
            String questionTime = UiUtils.getPreferences().getString("proactive_question_time", "");
            String question = chat.getQuestion();
            String chatId = chat.getChatId();
            String conversationId = chat.getConversationId();

            QuestionTask task = new QuestionTask(question, questionTime, chatId, conversationId);
            if (ConnectionMonitor.getStatus() == ConnectionMonitor.Status.CONNECTED) {
                task.start();
            } else {
                TimeUtils.reconnect();
                TimeUtils.enqueue(task);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == views.getAttachButton()) {
            if (ChatUtils.isAttachMenuEnabled()) {
                AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(N());
                OptionsAdapter adapter = new OptionsAdapter();
                // Close is offered only when enabled and not already requested. Chat action is
                // always offered, and attach only when file sharing is on. Options are told apart
                // by icon id in the click handler, so these ids must stay distinct.
                if (ChatUtils.isCloseOptionEnabled() && !ChatState.closeRequested) {
                    adapter.addOption(new MenuOption(x0(StringRes.optionClose), DimenIds.closeIcon));
                }
                adapter.addOption(new MenuOption(x0(StringRes.optionChatAction), DimenIds.chatActionIcon));
                if (ChatUtils.isFileSharingEnabled()) {
                    adapter.addOption(new MenuOption(x0(StringRes.optionAttachFile), DimenIds.attachIcon));
                }
                RecyclerView recyclerView = new RecyclerView(V());
                recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                recyclerView.setLayoutManager(new LinearLayoutManager(V()));
                recyclerView.setAdapter(adapter);
                dialogBuilder.t(recyclerView);

                adapter.setOnOptionClickListener(new OptionsAdapter.OnOptionClickListener() {
                    @Override
                    public void onOptionClick(int position) {
                        MenuOption menuOption = adapter.getOption(position);
                        if (menuOption.getIconId() == DimenIds.closeIcon) {
                            // A second close request calls finishChat. The first one sets the
                            // static flag, even when N() is null, and only then fires
                            // CHATVIEW_CLOSE and finishes.
                            if (ChatState.closeRequested) {
                                AppContext.getInstance().finishChat();
                            } else {
                                ChatState.closeRequested = true;
                                if (N() != null) {
                                    ChatUtils.triggerEvent("CHATVIEW_CLOSE", chat);
                                    N().finish();
                                }
                            }
                        } else if (menuOption.getIconId() == DimenIds.chatActionIcon) {
                            onChatActionOption();
                        } else if (menuOption.getIconId() == DimenIds.attachIcon) {
                            // Storage permission is checked from API 23 with request code 301.
                            // Dismissing the rationale dialog passes 301 and 0 to Q0.
                            if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(N(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (PermissionUtils.shouldShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    PermissionUtils.showRationaleDialog(N(), 301, N().getString(StringRes.storagePermissionRationale))
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Q0(301, 0, null);
                                        }
                                    });

                                } else {
                                    ActivityCompat.requestPermissions(N(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 301);
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);

                                try {
                                    // The picker result comes back with request code 0. Devices
                                    // with no handler for the intent get a toast instead.
                                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(N(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // The dialog is dismissed after every option, including the close option.
                        chooserDialog.dismiss();
                    }
                });
                chooserDialog = dialogBuilder.a();
                chooserDialog.show();
            }
        } else if (view == views.getSendButton()) {
            final String text = views.getMessageInput().getText().toString().trim();

            // Input that is empty or only whitespace is ignored.
            if (text.length() <= 0) return;

            ChatDepartment currentDepartment = ArticleCategories.getDepartment();
            ChatAgent currentAgent = ArticleCategories.getAgent();
            // Chat info counts as valid only when at least one of agent and department is non-null
            // and neither counts as empty. With the chat form enabled and valid info, a new chat
            // is started; otherwise the text is sent as a message.
            boolean isValidChatInfo = (currentAgent != null || currentDepartment != null)
                    && (!ChatUtils.isEmptyAgent(currentAgent)) && (!ChatUtils.isEmptyDepartment(currentDepartment));
            if (ChatUtils.isChatFormEnabled() && isValidChatInfo) {
                if (ChatUtils.isConfirmationRequired()) {
                    showConfirmDialog(text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // When confirmation is required, prepareChatStart runs first and only
                            // after the user confirms.
                            prepareChatStart();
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

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Every text change made while disconnected triggers a reconnect. For a status-2 chat, any
        // pending typing message 0 is removed before a new one is sent, so only one stays queued.
        if (ConnectionMonitor.getStatus() != ConnectionMonitor.Status.CONNECTED) {
            TimeUtils.reconnect();
        } else if (chat != null && chat.getStatus() == 2) {
            if (inputText.equals("")) {
                if (typingHandler != null) {
                    typingHandler.removeMessages(0);
                    typingHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    @Override
    public void onTick(int i) {
        if (chat != null && chat.getTimerDuration() != 0) {
            views.getCountdownLayout().setVisibility(View.VISIBLE);
            String string = r0().getString(StringRes.countdownFormat);
            // The highlighted span starts where "%1$s" sits in the format string and is as long as
            // the number's digits. For example, 15 colours 2 characters. This relies on the format
            // containing that placeholder.
            int indexOfParam = string.indexOf("%1$s");
            int lastIndexOfParam = indexOfParam + String.valueOf(i).length();

            SpannableString ss = new SpannableString(String.format(string, String.valueOf(i)));
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#D6473F"));
            ss.setSpan(fcs, indexOfParam, lastIndexOfParam, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            views.getCountdownText().setText(ss);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are handled here only while the input is empty, and every event is then
        // consumed. With text present this returns false, so the press reaches the send button's
        // normal click.
        if (isInputEmpty()) {
            int action = event.getAction();
            int xCurrentPosition = (int) event.getRawX();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Runtime permissions apply from API 23. Without microphone permission the
                    // press is consumed and no recording starts. Request code 305 must match the
                    // code used when the result comes back.
                    if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(N(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (PermissionUtils.shouldShowRationale(Manifest.permission.RECORD_AUDIO)) {
                            PermissionUtils.showRationaleDialog(N(), 305, r0().getString(StringRes.audioPermissionRationale))
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Q0(305, 0, null);
                                }
                            });

                        } else {
                            ActivityCompat.requestPermissions(N(), new String[]{Manifest.permission.RECORD_AUDIO}, 305);
                        }
                        return true;
                    }
                    views.getRecordingLayout().setVisibility(View.VISIBLE);
                    views.getRecordingIcon().setColorFilter(ColorUtils.getThemeColor(views.getRecordingIcon().getContext(),
                            DrawableIds.recordingTint), PorterDuff.Mode.SRC_ATOP);
                    views.getInputLayout().setVisibility(View.INVISIBLE);

                    pendingCount = (int) event.getRawX();
                    // With a 1080 px wide screen, the cancel threshold is 1080 / 4 = 270 px.
                    pollCount = UiUtils.getScreenWidth() / 4;
                    startRecording();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (resourceHelper != null) {
                        if ((event.getRawX() - xCurrentPosition) > 0.5) {
                            resourceHelper.setSlideActive(false);
                        } else {
                            resourceHelper.setSlideActive(true);
                        }
                    }

                    // xDelta is positive when the finger has moved toward the start of the line
                    // from where the press began, and negative in the other direction. In RTL
                    // layouts the accepted sign is flipped, so sliding toward the line start
                    // always counts as cancelling. Any other movement snaps the slide layout back
                    // to x 0 and full opacity.
                    int xDelta = (int) (pendingCount - event.getRawX());
                    boolean rtl = DialogFactory.isRtl();
                    if (((rtl && xDelta < 0) || (!rtl && xDelta > 0))) {
                        this.views.getSlideLayout().setX(-xDelta);
                        // Opacity fades linearly with the distance slid. For example, with a
                        // threshold of 270 and xDelta 135 it is (270 - 135) / 270 = 0.5. When it
                        // reaches 0 or below, or the chat has status 4, an active recording is
                        // cancelled.
                        float alpha = (float) (pollCount - Math.abs(xDelta)) / pollCount;
                        if (alpha <= 0 || (chat != null && chat.getStatus() == 4)) {
                            if (recording) {
                                try {
                                    if (N() != null) {
                                        // VibrationEffect exists from API 26. Older releases use
                                        // the plain duration call. Any vibrator failure is logged
                                        // and does not stop the cancel.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            ((Vibrator) N().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
                                        } else {
                                            ((Vibrator) N().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                                        }
                                    }
                                } catch (Exception e) {
                                    ChatUtils.logException(e);
                                }

                                stopRecording();
                                hideRecordingUi();

                                // After the recording is stopped and its UI hidden, a synthetic
                                // ACTION_UP is sent to the send button so the gesture ends there.
                                // Its event time is 100 ms after its down time, and it is placed
                                // at (0, 0).
                                long downtime = SystemClock.uptimeMillis(), eventTime = SystemClock.uptimeMillis() + 100;
                                MotionEvent motionEvent = MotionEvent.obtain(downtime, eventTime,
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

                case MotionEvent.ACTION_UP: {
                    // The flag is read before stopRecording runs, so the check below sees the
                    // state the gesture was in.
                    boolean isRecording = recording;
                    stopRecording();
                    // Nothing is uploaded unless getRecordedDuration() is at least 1. A chat with
                    // status 4 discards the recording instead of sending it.
                    if (isRecording && getRecordedDuration() >= 1) {
                        if (chat != null && chat.getStatus() == 4) {
                            discardRecording();
                            hideRecordingUi();
                            return true;
                        }
                        if (attachmentUri.getPath() != null) {
                            File file = new File(attachmentUri.getPath());
                            MediaScannerConnection.scanFile(N(), new String[]{file.getAbsolutePath()}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
                        }
                        String mimeType = getMimeType(attachmentUri);

                        String fileName = FileStorage.INSTANCE.getFileName(attachmentUri);
                        try {
                            InputStream inputStream = openStream(attachmentUri);
                            // The length passed is inputStream.available(). Any failure while
                            // opening or uploading is logged, and the recording UI is still
                            // cleaned up below.
                            uploadFile(fileName, mimeType, inputStream, inputStream.available(), true);
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                    }
                    // These two calls run on every ACTION_UP, whether or not anything was
                    // uploaded.
                    hideRecordingUi();
                    discardRecording();
                    break;
                }
            }//end of switch MotionEvent
            return true;
        }
        return false;
    }

}
