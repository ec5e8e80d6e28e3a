package app.chat.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import views.ChatViews;
import views.EndWaitingTimer;

import adapters.AgentListAdapter;

import listeners.ActionHandler;
import listeners.ChatActionListener;
import listeners.ChatActionListener2;
import listeners.ChatCallback;
import listeners.ChatInputListener;
import listeners.ChatUiListener;

import app.articles.AttachmentDownloader;
import app.articles.ChatConfig;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.articles.CardMapper;
import app.articles.ColorUtils;
import app.articles.DialogFactory;
import app.articles.FileStorage;

import app.resources.AppContext;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;

import tasks.OperationTask;

import common.TimeUtils;
import common.UiUtils;

import errors.ErrorCode;

import model.AgentInfo;
import model.Attachment;
import model.Chat;
import model.ChatMessage;
import model.ChatMessageBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;

/**
 * Chat screen fragment. It handles the input, message actions, agent selection and conversation
 * errors for a single chat.
 */
public class ChatFragment extends BaseArticlesFragment implements View.OnClickListener, TextWatcher, ActionHandler, ChatInputListener, View.OnTouchListener, ChatActionListener, ChatUiListener, ChatActionListener2, ChatCallback {
    private LinearLayoutManager layoutManager;
    private String conversationId;
    private Chat chat;
    private int pollCount = 0;
    private long lastInputTime = 0L;
    private int unreadBadge = 0;
    private int elapsedTicks = 0;
    private boolean isBusy = false;

    private ChatHandler messageHandler;
    private Handler handler;


    private ChatViews views;
    private EndWaitingTimer bottomBar;
    private ChatConfig resourceHelper;

    /**
     * Decides from the last stored message whether the chat is still waiting for the visitor. Bot
     * chats use more rules than other chats. A pending bot action also schedules a re-check on the
     * handler.
     */
    private boolean isAwaitingReply() {
        boolean awaiting = false;
        if (chat != null && layoutManager != null) {
            Cursor cur = ChatUtils.queryLastMessage(chat.getChid(), chat.getVisitorId());

            if (cur != null) {
                // moveToFirst on an empty cursor leaves it after the last row, so the isAfterLast
                // check makes an empty result count as not awaiting.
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
                                long timeSince = TimeUtils.currentTimeMillis() - msg.getTime();

                                // A pending action is awaited for three minutes; re-check when that time runs out
                                if (timeSince < 180000L) {
                                    awaiting = true;
                                    // Only one re-check may be pending, so an earlier timer is
                                    // dropped first. Example: a pending action 60000 ms old
                                    // schedules the next check 120000 ms from now.
                                    handler.removeMessages(0);
                                    handler.sendEmptyMessageDelayed(0, 180000L - timeSince);

                                } else {
                                    awaiting = false;
                                }
                            } else if (msg.getAction() != null && msg.getAction().isActive()) {
                                awaiting = true;
                            }

                            // This runs after the pending-action branch, so a hidden message or an
                            // unresolved "wait_for_user_input" action still counts as awaiting
                            // even after the three minutes have run out.
                            if (msg.isHidden() || ((msg.getAction() != null && msg.getAction().getActionType() != null && msg.getAction().getActionType().equalsIgnoreCase("wait_for_user_input") && !msg.getAction().isResolved()))) {
                                awaiting = true;
                            }
                        }

                    } else {
                        awaiting = msg.isHidden() || (msg.getAction() != null && msg.getAction().isActive()) || (msg.getAction() != null && msg.getAction().getActionType() != null && msg.getAction().getActionType().equalsIgnoreCase("wait_for_user_input") && !msg.getAction().isResolved());
                    }
                }
            }
        }

        // An ended chat (status 3 or 4, the same pair showMessageOptions treats as ended) never
        // counts as awaiting, whatever its last message says.
        if (awaiting && (chat == null || (chat.getStatus() != 4 && chat.getStatus() != 3))) {
            return true;
        } else {
            return false;
        }
    }

    private void showMessageDialog(String message, String buttonLabel, DialogInterface.OnClickListener onOkay, DialogInterface.OnDismissListener onDismiss) {
        // The themed context is used only to resolve colours that match the dialog theme.
        Context bottomSheetContext = new ContextThemeWrapper(getContext(), DialogFactory.getDialogTheme());
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        View root = getLayoutInflater().inflate(LayoutRes.messageDialog, null);
        builder.t(root);
        TextView messageView = (TextView) root.findViewById(IdRes.messageText);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setTypeface(UiUtils.getTypeface());
        messageView.setText(message);
        messageView.setTextColor(ColorUtils.getColor(bottomSheetContext, DrawableIds.dialogTextColor));
        builder.p(buttonLabel, onOkay);
        AlertDialog alert = builder.a();
        // Button colours are set in the show listener because the dialog's buttons are only ready
        // after show.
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
     * Binds the fragment to a chat, falling back to a temporary one, and then picks an agent. A
     * stored agent id is used as it is. A single agent is assigned at once. Several agents open a
     * picker, and the message is sent from its click handler. With no agents the chat is either
     * reset to status 6 or deleted, and then setup starts again.
     */
    private void resolveConversation(Chat restoredChat, String visitorId, Hashtable extraDetails) {
        ContentResolver resolver = getActivity().getContentResolver();
        chat = restoredChat != null ? restoredChat : ChatUtils.createTempChat("temp_chid");
        if (chat == null) {
            chat = ChatUtils.createTempChat("trigger_temp_chid");
        }

        if (chat != null) {
            chat.setSessionId(visitorId);
            boolean offline = ChatUtils.isOfflineMode();
            if (!offline) {
                // In offline mode the chat is kept only in memory and never written to the
                // provider.
                ArticleProvider.INSTANCE.saveChat(resolver, chat);
            }

            // Chats in status 5 or 6 ask CardMapper for a limited agent list.
            boolean limitAgents = chat.getStatus() == 6 || chat.getStatus() == 5;
            ArrayList<AgentInfo> agents = CardMapper.getAgents(limitAgents, null);
            String agentId;
            AgentInfo selected;

            if ((chat.getAgentId() != null && chat.getAgentId().length() > 0)) {
                agentId = chat.getAgentId();

            } else {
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
                    RelativeLayout rl = new RelativeLayout(getActivity());
                    rl.setPadding(0, 0, 0, UiUtils.dpToPx(10.0F));
                    final ListView agentList = new ListView(getActivity());
                    agentList.setLayoutParams(layoutParams);
                    agentList.setAdapter(agentsAdapter);
                    agentList.setDivider(null);
                    rl.addView(agentList);
                    TextView textView = new TextView(getActivity());
                    textView.setText(StringRes.chooseAgentTitle);
                    textView.setPadding(UiUtils.dpToPx(10.0F), UiUtils.dpToPx(20.0F), UiUtils.dpToPx(10.0F), 0);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(20f);
                    builder.e(textView);
                    builder.t(rl);
                    AlertDialog alertDialog = builder.a();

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
                            sendMessageWithConsent(chat, chat.getTitle(), ChatUtils.getSource(), false, agent.isOffline(), extraDetails);
                            alertDialog.dismiss();
                        }
                    });

                    // Cancelling a status-6 chat only clears its session id. Any other chat has
                    // its title put back into the input field and its row deleted, so the next
                    // attempt starts with no chat.
                    alertDialog.setOnCancelListener(dialog -> {
                        if (chat.getStatus() == 6) {
                            chat.setSessionId("");
                        } else {
                            setTextWithCursor(views.getInputField(), chat.getTitle());
                            refreshAsync(false);
                            ArticleProvider.INSTANCE.deleteRows(getActivity().getContentResolver(), ChatContracts.ChatsTable.CONTENT_URI,
                                    "CHATID=?",
                                    new String[]{chat.getChid()});
                            chat = null;
                        }

                    });

                    alertDialog.show();
                    // The message is sent only when an agent is picked, so the rest of the method
                    // must not run now.
                    return;
                } else if (chat.getStatus() == 5) {
                    chat.setSessionId("");
                    chat.setStatus(6);
                    ArticleProvider.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
                    // Only type-1 rows of this chat are deleted. Other messages stay with the
                    // chat, which is now saved as status 6.
                    ArticleProvider.INSTANCE.deleteRows(getActivity().getContentResolver(), ChatContracts.MessagesTable.CONTENT_URI, "CHATID=? AND TYPE =? ", new String[]{chat.getChid(), "1"});
                    setupChat();
                    // setupChat has already run for this case, so returning here keeps it from
                    // running a second time below.
                    return;
                } else {
                    ArticleProvider.INSTANCE.deleteRows(getActivity().getContentResolver(), ChatContracts.ChatsTable.CONTENT_URI,
                            "CHATID=?",
                            new String[]{chat.getChid()});
                    ArticleProvider.INSTANCE.deleteRows(getActivity().getContentResolver(), ChatContracts.MessagesTable.CONTENT_URI,
                            "CHATID=?",
                            new String[]{chat.getChid()});
                    chat = null;
                    ChatUtils.clearSession();
                }

                setupChat();
                return;
            }

            selected = CardMapper.findAgent(agentId);

            sendMessageWithConsent(chat, chat.getTitle(), ChatUtils.getSource(), false, selected.isOffline(), extraDetails);
        }
    }

    /**
     * Errors for any chat other than the current one are ignored. An invalid conversation id first
     * updates the stored chat id. Then, on the UI thread, the chat is marked ended and a dialog
     * that closes the activity is shown.
     */
    private void handleConversationError(String chatId, int status) {
        if (chat != null && (Objects.equals(chat.getChid(), chatId))) {

            if (status == ErrorCode.INVALID_CONVERSATION_ID.code) {
                ArticleProvider.INSTANCE.updateChatId(AppContext.getInstance().getContext().getContentResolver(), ChatUtils.getConversationUri(chat.getCreatedAt()), chatId, true, false);
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "", title = "";
                    // Only INVALID_CONVERSATION_ID fills title and message. Any other status
                    // leaves both empty, so no dialog appears.
                    if (status == ErrorCode.INVALID_CONVERSATION_ID.code) {
                        title = getString(StringRes.conversationEndedTitle);
                        message = getString(StringRes.conversationEndedMessage);
                        // Status 4 makes the chat count as ended for resend, hint and awaiting
                        // checks.
                        chat.setStatus(4);


                    }

                    if (!title.isEmpty() && !message.isEmpty()) {

                        if (getView() != null) {
                            ChatUtils.hideKeyboard(getView());
                        }
                        // Both the button and dismissing the dialog finish the activity, so the
                        // chat cannot stay open in its ended state.
                        showMessageDialog(title, message, new DialogInterface.OnClickListener() {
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
     * Builds an unsent type-1 row from the visitor. The same time is used for both timestamps and,
     * as a string, for the text.
     */
    private ChatMessage buildPendingMessage(Chat chat, long time) {
        return new ChatMessageBuilder(chat.getVisitorId(), chat.getChid(), 1, ChatUtils.getUserId(), time, time, ChatContracts.MessageStatus.NOTSENT.getValue()).setSenderName(chat.getTitle()).setUserName(ChatUtils.getUserName()).setText(String.valueOf(time)).build();

    }

    private void showBackDialog() {
        String message = getString(StringRes.backDialogMessage);

        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());

        builder.i(message);
        builder.o(StringRes.okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The fragment may already be detached when OK is tapped, so the activity is
                // checked first.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        AlertDialog dialog = builder.a();

        dialog.setOnShowListener(dialog1 -> {

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(getContext(), DrawableIds.accentColor));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(UiUtils.getTypeface());
        });

        dialog.show();
        // The message view is looked up after show because the dialog content is built when it is
        // shown. A null result leaves the default typeface.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        Typeface face = UiUtils.getTypeface();
        if (textView == null) return;
        textView.setTypeface(face);
    }


    private void showMessageOptions(final ChatMessage message) {

        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

        View view = getActivity().getLayoutInflater().inflate(LayoutRes.messageOptions, null);

        final LinearLayout editLayout = (LinearLayout) view.findViewById(IdRes.resendRow);
        final LinearLayout copyLayout = (LinearLayout) view.findViewById(IdRes.copyRow);
        final LinearLayout deleteLayout = (LinearLayout) view.findViewById(IdRes.deleteRow);

        final ImageView resendIcon = (ImageView) view.findViewById(IdRes.resendIcon);
        final ImageView copyIcon = (ImageView) view.findViewById(IdRes.copyIcon);
        final ImageView deleteIcon = (ImageView) view.findViewById(IdRes.deleteIcon);

        if (ColorUtils.getThemeName(resendIcon.getContext()).equalsIgnoreCase("DARK")) {
            resendIcon.setColorFilter(ColorUtils.getColor(resendIcon.getContext(), DrawableIds.darkIconColor));
            copyIcon.setColorFilter(ColorUtils.getColor(copyIcon.getContext(), DrawableIds.darkIconColor));
        }

        deleteIcon.setColorFilter(Color.RED);

        ((TextView) view.findViewById(IdRes.resendText)).setTypeface(UiUtils.getTypeface());
        ((TextView) view.findViewById(IdRes.copyText)).setTypeface(UiUtils.getTypeface());
        ((TextView) view.findViewById(IdRes.deleteText)).setTypeface(UiUtils.getTypeface());

        // Ended chats (status 3 or 4) hide the resend row. Copy and delete stay available.
        boolean isEnded = chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3);
        if (isEnded) {
            editLayout.setVisibility(View.GONE);
        }

        // Types 1 and 2 offer copy, and resending goes through resendMessage. Every other type is
        // handled as an attachment and is resent through AttachmentDownloader.
        if (message.getType() == 1 || message.getType() == 2) {
            copyLayout.setVisibility(View.VISIBLE);
            editLayout.setOnClickListener(v -> resendMessage(message, dialog, v));
            copyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(message.getText(), message.getText());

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

            editLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (UiUtils.isNetworkAvailable()) {
                        Attachment attachment = message.getAttachment();
                        // A failed message may always be resent. Otherwise a resend starts only
                        // when this attachment is not already marked as downloading, which keeps
                        // the same attachment from running twice.
                        if (message.getStatus() == ChatContracts.MessageStatus.FAILURE.getValue() || !AttachmentDownloader.getInstance().isDownloading(attachment.getId())) {
                            AttachmentDownloader.getInstance().markDownloading(attachment.getId());
                            if (chat != null && chat.getStatus() != 4) {
                                long mtime = TimeUtils.currentTimeMillis();

                                message.setStatus(ChatContracts.MessageStatus.SENDING.getValue());
                                message.setTime(mtime);
                                try {
                                    FileStorage storage = FileStorage.INSTANCE;
                                    File currFile = storage.resolveFile(storage.buildFileName(attachment.getFileName(), message.getTime()));
                                    File newFile = new File(currFile.getParent(), storage.buildFileName(attachment.getFileName(), mtime));

                                    currFile.renameTo(newFile);
                                    attachment.setPath(newFile.getAbsolutePath());
                                    message.setAttachment(attachment);
                                    ArticleProvider.INSTANCE.saveMessage(view.getContext().getContentResolver(), message);
                                    AttachmentDownloader.getInstance().download(chat, attachment.getId(), message, attachment.getFileName().startsWith("log_"));

                                    // The local broadcast tells the chat screen to reload this
                                    // chat's messages after the row changes.
                                    Intent intent = new Intent("receivelivechat");
                                    intent.putExtra("message", "refreshchat");
                                    intent.putExtra("chid", message.getChid());
                                    LocalBroadcastManager.getInstance(AppContext.getInstance().getContext()).d(intent);

                                    layoutManager.x1(0);
                                } catch (Exception e) {
                                    // A file or provider failure is only logged. The dialog still
                                    // closes below, and the message keeps the SENDING status set
                                    // above.
                                    ChatUtils.logError(e);
                                }
                            }
                        }

                    } else {
                        Toast.makeText(editLayout.getContext(), StringRes.networkUnavailableMessage, Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                }
            });
        }

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
                ArticleProvider.INSTANCE.deleteRows(resolver, ChatContracts.MessagesTable.CONTENT_URI, "MSGID =? ", new String[]{message.getMessageId()});

                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChid());
                LocalBroadcastManager.getInstance(AppContext.getInstance().getContext()).d(intent);

                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Without a network connection, the method returns before anything is saved. Otherwise it
     * assigns the agent, saves the chat, inserts a pending row and starts the operation, giving it
     * that row's time as a string.
     */
    private void sendAttachment(AgentInfo agentInfo) {
        if (!UiUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), StringRes.networkUnavailableMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        if (views != null && views.getInputField() != null) {
            ChatUtils.hideKeyboard(views.getInputField());
        }


        chat.setAgentId(agentInfo.getId());
        chat.setAgentName(agentInfo.getName());

        if (getActivity() != null) {
            ArticleProvider.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
        }

        ContentResolver resolver = getActivity().getContentResolver();
        // The returned time is what ties the inserted row to the OperationTask started below.
        long mTime = insertMessage(agentInfo.getName(), resolver);

        refreshUi();

        OperationTask task = new OperationTask(chat, ChatUtils.getAccessToken(), agentInfo.getName(), "" + mTime);
        task.setCallback(this);
        task.start();
    }

    private void updateHintVisibility() {
        // When input is enabled, status 4 also hides the hint. Otherwise only statuses 2 and 7 do.
        // A null chat does not hide it, but read-only mode or being offline always does.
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
     * Resets the tick counter and input timestamp, marks the fragment busy, and clears the input
     * before the first poll tick is posted, so each poll starts from zero.
     */
    private void startPolling() {
        lastInputTime = System.currentTimeMillis();
        elapsedTicks = 0;
        isBusy = true;
        views.getInputText().setText("");

        messageHandler.sendEmptyMessage(0);
    }
}
