package app.chat.ui2;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.b_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import widgets.ChatViews;
import widgets.Composer;
import widgets.EndWaitingTimer;

import app.chat.messaging.ChatLoadTask;
import app.chat.messaging.DraftSender;
import app.chat.messaging.SendMessageThread;
import app.chat.messaging.SyncThread;

import app.resources.AppContext;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.StringRes;

import adapters.ChatDisplay;

import com.zoho.livechat.android.provider.a_2;

import listeners.ActionHandler;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.ChatInputListener;
import listeners.ChatUiListener;

import app.articles.CardMapper;
import app.articles.ChatConfig;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.DialogFactory;

import network.ConnectionMonitor;
import network.MessageSyncTask;
import network.OperationTask;

import core.TimeUtils;
import state.ChatState;

import java.util.Hashtable;
import java.util.UUID;

import models.ActionPayload;
import models.AgentInfo;
import models.Attachment;
import models.Chat;
import models.ChatAgent;
import models.ChatDepartment;
import models.ChatMessage;
import models.ChatMessageBuilder;

// ChatFragment, part 4 of 8: sending messages, loading a chat and the send button state.
// Members used here and declared in the other parts:
//   private void showConfirmDialog(String text, DialogInterface.OnClickListener listener)
//   private void saveGdprConsent()
//   private void setTextWithCursor(EditText field, String text)
//   private boolean isSendEnabled()
//   private boolean canSendMessage()
//   private boolean isFeatureEnabled()
//   private void confirmConsent(Chat chat, int which)
//   private void confirmThenProceed(Chat chat, ChatMessage message, boolean first, boolean second)
//   private void resolveConversation(Chat chat, String text, Hashtable data)
//   private ChatMessage buildPendingMessage(Chat chat, long time)
//   private void showBackDialog()
//   private void updateChatViews()
//   private void setupChat()
//   private void loadChatHistory()
//   private void sendMessages(boolean flag)
//   private void sendPendingMessage(String text)
//   private void onSendMessage(String text)
//   private void refreshUi()
//   private void sendText(String text)
//   private void showChat(Chat chat, ChatMessage message, boolean first, boolean second)
//   public void sendProactiveQuestion(Chat chat)
//   public void openChat(String chatId, String conversationId, String text)
//   public void transferChat(String chatId, String conversationId, String text)
//   public void sendPendingImage()
//   private class ChatHandler extends Handler
public class ChatFragment extends BaseArticlesFragment implements View.OnClickListener, TextWatcher, ActionHandler, ChatInputListener, View.OnTouchListener, ChatActionListener, ChatUiListener, ChatEventListener, ChatCallback {

    private String chatId;
    private String conversationId;
    private boolean inputEnabled = true;
    private ChatViews views;
    private Composer composer;
    private ChatConfig resourceHelper;
    private ChatDisplay messageAdapter;
    private LinearLayoutManager layoutManager;

    private String inputText = "";

    private Handler handler;
    public Handler typingHandler;

    private Chat chat;
    private String lastChatId = null;
    private EndWaitingTimer bottomBar;
    private androidx.appcompat.app.a_2 actionBar;
    private Handler endHandler;
    private ChatHandler messageHandler;

    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateChatViews();
        }
    }

    private class DraftWatcherHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Polling keeps running every 3000 ms even with no chat, so drafts start syncing once
            // a chat exists.
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000L);
                return;
            }
            String currentText = views.getMessageInput().getText().toString().trim();
            // The comparison ignores case, so a change that only alters letter case is not sent as
            // a draft. After a send, inputText is reset to "" and an empty input sends nothing.
            if (!inputText.equalsIgnoreCase(currentText)) {
                new DraftSender(chat.getRemoteChatId(), currentText, ChatUtils.getVisitorId(), chat.getChatId()).send();
                inputText = currentText;
            }
            sendEmptyMessageDelayed(0, 3000L);
        }
    }

    private void sendMessage(String rawText) {
        if (!inputEnabled) {
            inputEnabled = true;
        }
        String message = rawText;
        inputText = "";
        ContentResolver cr = N().getContentResolver();
        if (chat == null) {
            // A fresh random conversation id is made for each send with no chat; the chat id stays
            // the fixed "temp_chid".
            conversationId = UUID.randomUUID().toString();
            Chat tempChat = new Chat(conversationId, "temp_chid", null, TimeUtils.now().longValue(), 1);
            tempChat.setLastMessage(message);
            tempChat.setLastModifiedTime(TimeUtils.now());
            // While consent is pending the temporary chat is only kept in memory as chat.
            // Otherwise it is passed to a_2.INSTANCE.z and chat is not assigned here.
            if (!ChatUtils.isConsentPending()) {
                a_2.INSTANCE.z(cr, tempChat);
            } else {
                chat = tempChat;
            }
            resolveConversation(tempChat, message, null);
        } else if (chat.getStatus() == 2) {
            if (!ChatUtils.isTextConversionEnabled() || !ChatUtils.canConvertText(rawText)) {
                boolean allowSend = true;
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                String errorMsg = null;
                // The validator comes only from the input card of the last message in this chat. A
                // missing message, meta, card or validator leaves allowSend true. On failure the
                // typed text stays in the input and only the toast is shown.
                if (lastMessage != null && lastMessage.hasMeta()) {
                    ActionPayload lastMsgAction = lastMessage.getMeta();
                    if (lastMsgAction != null) {
                        ActionPayload.ActionData data = lastMsgAction.getInputCard();
                        if (data != null) {
                            ActionPayload.ExtraValidator v = data.getValidator();
                            if (v != null) {
                                allowSend = v.validate(rawText);
                                errorMsg = v.getErrorMessage();
                            }
                        }
                    }
                }
                if (allowSend) {
                    chat.setDraft("");
                    a_2.INSTANCE.z(cr, chat);
                    views.getMessageInput().setText("");
                    sendText(rawText);
                } else {
                    Toast.makeText(V(), errorMsg, Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                // Ask whether the converted or the original text is sent
                b_2.a_2 builder = DialogFactory.createBuilder(N());
                builder.h(StringRes.convertTextMessage);
                builder.o(StringRes.convertTextYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int b) {
                        views.getMessageInput().setText("");
                        sendText(ChatUtils.convertText(rawText));
                    }
                });
                builder.j(StringRes.convertTextNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int b) {
                        views.getMessageInput().setText("");
                        sendText(rawText);
                    }
                });
                final b_2 dialog = builder.a();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.n(b_2.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAccentColor(N()));
                        dialog.n(b_2.BUTTON_POSITIVE).setTextColor(ColorUtils.getAccentColor(N()));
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
            chat.setDraft("");
            if (!ChatUtils.isConsentPending()) {
                a_2.INSTANCE.z(cr, chat);
            }
            long timestamp = TimeUtils.now();
            // The message id is the send time as a decimal string, e.g. 1700000000123 gives
            // "1700000000123". Two sends in the same millisecond would share an id.
            ChatMessage cMessage = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getSender(), timestamp, timestamp, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.h()).setMessage(rawText).setMessageId("" + timestamp).setDisplayName(ChatUtils.getSenderDisplayName()).build();
            chat.setLastMessage(cMessage.getMessage());
            // A temp chat id or a missing connection goes through confirmThenProceed instead of
            // SendMessageThread. In that case the input is not cleared here and the message is not
            // handed to a_2.INSTANCE.u.
            if (ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                confirmThenProceed(chat, cMessage, false, true);
            } else {
                a_2.INSTANCE.u(cr, cMessage);
                refreshUi();
                views.getMessageInput().setText("");
                new SendMessageThread(chat.getChatId(), cMessage, null, chat.getRemoteChatId()).start();
            }
            return;
        } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
            // Reopen the ended chat with the typed message
            actionBar.B(StringRes.reopenTitle);
            // The attender fields are blanked before the chat is stored with status 1, so the
            // reopened chat no longer carries the previous attender.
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
            // The REOPEN marker is stored as a type 5 message with delivery time 0. The visitor's
            // text follows as a separate type 1 message whose id is read from the clock
            // afterwards.
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 5, "", timestamp, 0L, com.zoho.livechat.android.provider.b_2.e_2.DELIVERED.h());
            builder.setAttachment(new Attachment(hashtable));
            builder.setMessageId("" + timestamp);
            if (hashtable.containsKey("msg")) {
                builder.setMessage(ChatUtils.toDisplayText(hashtable.get("msg")));
            }
            a_2.INSTANCE.B(resolver, builder.build());
            final long messageId = TimeUtils.now();
            a_2.INSTANCE.u(cr, new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), messageId, messageId, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.h()).setMessage(rawText).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(messageId)).build());
            chat.setLastModifiedTime(TimeUtils.now());
            chat.setStatus(1);

            a_2.INSTANCE.z(resolver, chat);
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", chat.getChatId());
            l0.a_2.b(AppContext.getInstance().getContext()).d(intent);

            // The selection matches rows whose MSGID is the literal text "feedback_message_id"
            // within this chat only.
            a_2.INSTANCE.l(cr, com.zoho.livechat.android.provider.b_2.d_2.a, "MSGID=? AND CHATID=?", new String[]{"feedback_message_id", chat.getChatId()});
            transferChat(chat.getChatId(), rawText, String.valueOf(messageId));
            return;
        } else {
            return;
        }
        refreshUi();
        updateChatViews();
    }

    private void sendDirect(String text) {
        // With conversation flow on, an unavailable chat or a reached chat limit stops here before
        // chat is touched. With conversation flow off, these checks are skipped.
        if (ChatUtils.isConversationFlowEnabled() && (ChatUtils.isChatUnavailable() || ChatUtils.isChatLimitReached())) {
            showBackDialog();
            return;
        }
        ContentResolver cr = N().getContentResolver();
        if (!ChatUtils.isConversationFlowEnabled()) {
            chat.setStatus(5);
            a_2.INSTANCE.z(cr, chat);
            resolveConversation(null, text, null);
        } else if (ChatSession.isDepartmentSelectionPending()) {
            ChatSession.setDepartmentSelectionPending(false);
            // get(0) needs at least one entry from CardMapper.getAll(true, null). An empty list
            // throws IndexOutOfBoundsException. The cast also needs that entry to be an AgentInfo.
            AgentInfo agentInfo = (AgentInfo) CardMapper.getAll(true, null).get(0);
            chat.setDepartmentId(agentInfo.getId());
            chat.setDepartmentName(agentInfo.getName());
            chat.setLastMessage(text);
            chat.setStatus(5);
            a_2.INSTANCE.z(cr, chat);
            final long timestamp = TimeUtils.now();
            ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), timestamp, timestamp, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.h()).setMessage(text).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(timestamp)).build();
            a_2.INSTANCE.u(cr, m);
            // This path stores the typed text as NOTSENT but hands confirmThenProceed the
            // conversation's question message, not the message just built.
            confirmThenProceed(chat, ChatUtils.getQuestionMessage(chat.getConversationId()), false, false);
        } else {
            chat.setDraft("");
            chat.setStatus(5);
            chat.setLastMessage(text);
            chat.setQuestion(text);
            a_2.INSTANCE.z(cr, chat);
            final long timestamp = TimeUtils.now();
            // With conversation flow on and no department selection pending, the message is stored
            // as SENT up front and handed to sendMessages(true).
            ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), timestamp, timestamp, com.zoho.livechat.android.provider.b_2.e_2.SENT.h()).setMessage(text).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(timestamp)).build();
            a_2.INSTANCE.u(cr, m);
            sendMessages(true);
        }
    }

    private void sendDirectWithData(String text, Hashtable data) {
        if (ChatUtils.isConversationFlowEnabled() && (ChatUtils.isChatUnavailable() || ChatUtils.isChatLimitReached())) {
            showBackDialog();
            return;
        }
        ContentResolver cr = N().getContentResolver();
        if (!ChatUtils.isConversationFlowEnabled()) {
            chat.setStatus(5);
            a_2.INSTANCE.z(cr, chat);
            resolveConversation(null, text, data);
        } else if (ChatSession.isDepartmentSelectionPending()) {
            ChatSession.setDepartmentSelectionPending(false);
            AgentInfo agentInfo = (AgentInfo) CardMapper.getAll(true, null).get(0);
            chat.setDepartmentId(agentInfo.getId());
            chat.setDepartmentName(agentInfo.getName());
            chat.setLastMessage(text);
            chat.setStatus(5);
            a_2.INSTANCE.z(cr, chat);
            final long timestamp = TimeUtils.now();
            ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), timestamp, timestamp, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.h()).setMessage(text).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(timestamp)).setMeta(data).build();
            a_2.INSTANCE.u(cr, m);
            // Unlike sendDirect, this hands confirmThenProceed the message just built, so its meta
            // data travels with it.
            confirmThenProceed(chat, m, false, false);
        } else {
            chat.setDraft("");
            chat.setStatus(5);
            chat.setLastMessage(text);
            chat.setQuestion(text);
            a_2.INSTANCE.z(cr, chat);
            final long timestamp = TimeUtils.now();
            ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1, ChatUtils.getSender(), timestamp, timestamp, com.zoho.livechat.android.provider.b_2.e_2.SENT.h()).setMessage(text).setDisplayName(ChatUtils.getSenderDisplayName()).setMessageId(String.valueOf(timestamp)).setMeta(data).build();
            a_2.INSTANCE.u(cr, m);
            sendMessages(true);
        }
    }

    private void startCountdown(long nowLong, long priorChatLong) {
        int sec = ChatUtils.getRemainingSeconds(nowLong, ChatUtils.toWaitDuration(priorChatLong));
        // Any running timer is cancelled first, so at most one countdown reports to this listener.
        if (bottomBar != null) {
            bottomBar.cancel();
        }
        if (sec > 0) {
            // sec * 1000 is int arithmetic and is widened only afterwards. It stays exact up to
            // 2,147,483 seconds. Example: 90 seconds gives a 90000 ms timer that ticks every 1000
            // ms.
            bottomBar = new EndWaitingTimer(sec * 1000, 1000L);
            bottomBar.setListener(this);
            bottomBar.start();
        } else if (chat != null && chat.getStatus() != 2) {
            new ChatLoadTask(chat.getRemoteChatId(), true).load();
        }
    }

    private void loadChatFromArguments() throws Exception {
        Bundle bundle = T();
        if (bundle != null) {
            chatId = bundle.getString("chid", null);
            conversationId = bundle.getString("convID", null);
        }
        // A missing "chid" entry, or a Bundle that is null, aborts loading. "convID" may be
        // missing and is then taken from the stored chat when one exists.
        if (chatId == null) {
            throw new Exception("Chat id is empty");
        }

        if (conversationId == null) {
            chat = ChatUtils.getChatByChatId(chatId);
            if (chat != null) {
                conversationId = chat.getConversationId();
            }
        }

        initChat(chatId, conversationId);
    }

    /**
     * The chat is looked up by conversation id when one is given and by chat id only otherwise.
     * This lookup replaces any chat already set by loadChatFromArguments.
     */
    private void initChat(String chatId, String conversationId) {
        if (conversationId != null) {
            chat = ChatUtils.getChatByConversationId(conversationId);
        } else {
            chat = ChatUtils.getChatByChatId(chatId);
        }
        // The third argument makes the layout reversed, so adapter position 0 is drawn at the
        // bottom of the list.
        layoutManager = new LinearLayoutManager(N(), RecyclerView.VERTICAL, true);
        messageAdapter = new ChatDisplay(ChatUtils.getMessages(chat != null ? chat.getChatId() : null, chat != null ? chat.getConversationId() : null), chat, layoutManager.o2(), this);
        messageAdapter.setActionListener(this);
        views.getMessageList().setAdapter(messageAdapter);
        views.getMessageList().setLayoutManager(layoutManager);
        // The handlers are created before sendPendingImage and the branches below, which may
        // schedule work on them.
        typingHandler = new DraftWatcherHandler();
        messageHandler = new ChatHandler();
        handler = new RefreshHandler();
        // The pending value survives only while keepPending is set; otherwise it is dropped on
        // every init.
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
            if ("temp_chid".equals(chatId) || messageAdapter.c() != 0) {
                views.getLoadingView().setVisibility(View.GONE);
                views.getContentView().setVisibility(View.VISIBLE);
            } else {
                views.getLoadingView().setVisibility(View.VISIBLE);
                views.getContentView().setVisibility(View.GONE);
            }
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                layoutManager = new LinearLayoutManager(N(), RecyclerView.VERTICAL, true);
                views.getMessageList().setLayoutManager(layoutManager);
                loadChatHistory();
                return;
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                ChatMessage message = ChatUtils.getQuestionMessage(chat.getConversationId());
                // Getting past this check means the remote chat id is null and a question message
                // exists. That is why message.getMessage() below does not see a null message.
                if (chat.getRemoteChatId() != null || message == null) {
                    if (T().getString("question") != null) {
                        ChatMessage pMessage = buildPendingMessage(chat, TimeUtils.now());
                        confirmThenProceed(chat, pMessage, false, true);
                        return;
                    }
                    // The sync starts from offset 0 with the current sync token.
                    MessageSyncTask syncTask = new MessageSyncTask(chat.getConversationId(), chat.getChatId(), chat.getRemoteChatId(), ChatUtils.getSyncToken(), 0L);
                    syncTask.sync();
                    return;
                }
                if (ChatUtils.isChatUnavailable()) {
                    return;
                }
                // With the department unavailable and a positive queue timeout, the chat is opened
                // directly with the stored question.
                if (CardMapper.find(chat.getDepartment()).isAvailable() || ChatUtils.getQueueTimeout() <= 0L) {
                    if (chat.getChatId() != null && !"temp_chid".equalsIgnoreCase(chat.getChatId()) && !"trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) {
                        if (TimeUtils.getActiveTrigger() == null && !ChatSession.isChatRequested()) {
                            sendProactiveQuestion(chat);
                            return;
                        }
                        return;
                    }
                    // The stored question is sent only when there is no active request, a
                    // department is set, and either no trigger is active or the chat id is still a
                    // temporary one.
                    if (TimeUtils.getActiveRequest() != null || ((ChatSession.isTriggered() && !"temp_chid".equalsIgnoreCase(chat.getChatId()) && !"trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) || chat.getDepartment() == null)) {
                        return;
                    }
                    chat.setQuestion(message.getMessage());
                    ContentResolver cr = AppContext.getInstance().getContext().getContentResolver();
                    a_2.INSTANCE.z(cr, chat);
                    confirmThenProceed(chat, message, false, false);
                    return;
                }
                openChat(chat.getChatId(), conversationId, message.getMessage());
                return;
            } else if (!ChatUtils.shouldFetchMessages(chat.getChatId())) {
                if (chat.getStatus() == 7 && T().getBoolean("join_proactive_chat", false)) {
                    confirmConsent(chat, ChatUtils.getJoinAction());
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
            String message = T().getString("question", null);
            if (message == null) {
                message = AppContext.Options.getQuestion();
            }
            if (message != null) {
                setTextWithCursor(views.getMessageInput(), message);
            }

            setupChat();
            boolean isValid = true;
            if ((chat == null || chat.getStatus() != 2 && chat.getStatus() != 7) && ChatSession.isSyncEnabled() && !ChatUtils.isSyncPaused() && !ChatUtils.isSyncDisabled()) {
                SyncThread t = new SyncThread(ChatUtils.getSyncTarget());
                t.start();
            }
            ChatDepartment department = ChatSession.getDepartment();
            ChatAgent agent = ChatSession.getAgent();
            // The question counts as invalid only when an agent or department is set and neither
            // is available. With neither set, it stays valid.
            if ((agent != null || department != null) && (!ChatUtils.isAgentAvailable(agent) && !ChatUtils.isDepartmentAvailable(department))) {
                isValid = false;
            }
            if (T().getString("question", null) != null) {
                if (ChatUtils.isConsentPending()) {
                    // The flag and text are copied into finals for the dialog callback. The
                    // consent is saved before the message is sent from inside it.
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
     * The returned timestamp is also the message id and the send time of the stored message.
     */
    private long insertMessage(String message, ContentResolver resolver) {
        final long timestamp = TimeUtils.now();
        final ChatMessage m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getSender(), timestamp, timestamp, com.zoho.livechat.android.provider.b_2.e_2.NOTSENT.h()).setMessage(message).setMessageId("" + timestamp).setDisplayName(ChatUtils.getSenderDisplayName()).build();
        a_2.INSTANCE.u(resolver, m);
        return timestamp;
    }

    private boolean isInputEmpty() {
        // A null views counts as not empty, so callers see false before the view is ready.
        return views != null && !(views.getMessageInput().getText().toString().trim().length() != 0);
    }

    private void sendTriggerMessage(Chat chat, ChatMessage message) {
        // With no agent set this does nothing. An unavailable agent sends through sendMessages,
        // flagged true only for a "trigger_temp_chid" chat.
        if (ChatSession.getAgent() != null) {
            if (ChatUtils.isAgentAvailable(ChatSession.getAgent())) {
                showChat(chat, message, false, false);
            } else {
                sendMessages("trigger_temp_chid".equalsIgnoreCase(chat.getChatId()));
            }
        }
    }

    private static void logoutSession() {
        AppContext.getInstance().logout();
    }

    private void updateSendButton(boolean handleTime, boolean sendBtnEnable, boolean handTouch) {
        if (!isFeatureEnabled()) {
            if (V() != null) {
                views.getSendIcon().setImageDrawable(ChatUtils.getTintedDrawable(V(), DimenIds.sendIcon, ColorUtils.resolveColor(V(), DrawableIds.sendIconTint)));
            }
        } else {
            views.getSendIcon().setImageResource(DimenIds.actionIcon);
            if (V() != null) {
                int bgColor = DrawableIds.actionIconInactive;
                if (handleTime) {
                    bgColor = DrawableIds.actionIconActive;
                }
                views.getSendIcon().getDrawable().setColorFilter(ColorUtils.resolveColor(V(), bgColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // A true sendBtnEnable always ends in the dimmed, listener-free state, whatever the other
        // flags say. The touch listener at the end is reached only when the feature is enabled,
        // handleTime is true and sendBtnEnable is false.
        if (!isFeatureEnabled() || !handleTime || sendBtnEnable) {
            if (!handTouch || sendBtnEnable) {
                // Button is disabled: no listeners, no background, dimmed icon
                views.getSendButton().setOnClickListener(null);
                views.getSendButton().setOnTouchListener(null);
                views.getSendButton().setBackgroundResource(0);
                views.getSendIcon().setAlpha(0.52F);
                return;
            }
            // This branch clears neither listener first, so any touch listener set by an earlier
            // call is left in place.
            views.getSendButton().setOnClickListener(this);
            ChatUtils.setSelectableBackground(views.getSendButton());
            views.getSendIcon().setAlpha(1.0F);
            return;
        }

        views.getSendButton().setOnTouchListener(this);
        ChatUtils.setSelectableBackground(views.getSendButton());
        views.getSendIcon().setAlpha(1.0F);
    }

    private void refreshSendButton(final boolean delete) {
        final boolean sendEnable = canSendMessage();
        final boolean handTouch = isSendEnabled();
        // The arguments land by position, not by name: isSendEnabled() becomes handleTime, delete
        // becomes sendBtnEnable and canSendMessage() becomes handTouch. The view changes are
        // posted to endHandler rather than run on the calling thread.
        endHandler.post(() -> updateSendButton(handTouch, delete, sendEnable));
    }


    private void resendMessage(ChatMessage message, com.google.android.material.bottomsheet.a_2 dialog, View view) {
        // Status and time are reset before the record is passed to a_2.INSTANCE.B, so the stored
        // copy shows the retry rather than the old failure.
        message.setStatus(com.zoho.livechat.android.provider.b_2.e_2.SENDING.h());
        message.setTime(TimeUtils.now());

        a_2.INSTANCE.B(view.getContext().getContentResolver(), message);
        ChatDepartment department = ChatSession.getDepartment();
        Thread thread;
        // && binds tighter than ||, so this reads as type 1, or type 2 with no department or a
        // "conversation" department. In both cases chat must be non-null and its status must not
        // be 2, 3 or 4. Any other combination resends through SendMessageThread.
        if (chat != null && chat.getStatus() != 2 && chat.getStatus() != 3 && chat.getStatus() != 4 && (message.getType() == 1 || message.getType() == 2 && (department == null || "conversation".equalsIgnoreCase(department.b())))) {
            if (ChatSession.getAgent() == null) {
                Chat chat1 = this.chat;
                // Only a type 1 message is passed on as it is. Any other type is swapped for the
                // conversation's question message before confirmThenProceed.
                if (message.getType() != 1) {
                    message = ChatUtils.getQuestionMessage(this.chat.getConversationId());
                }
                confirmThenProceed(chat1, message, false, false);
            } else if (ChatUtils.isAgentAvailable(ChatSession.getAgent())) {
                thread = new OperationTask(chat, ChatUtils.getVisitorInfo(), message.getMessage(), message.getMessageId());
                ((OperationTask) thread).setCallback(this);
                thread.start();
            } else {
                sendMessages("trigger_temp_chid".equalsIgnoreCase(chat.getChatId()));
            }
        } else {
            thread = new SendMessageThread(chat.getChatId(), message, null, chat.getRemoteChatId());
            thread.start();
        }
        refreshUi();
        dialog.dismiss();
        layoutManager.x1(0);
    }

    private void showError() {
        views.getLoadingView().setVisibility(View.GONE);
        Toast.makeText(V(), x0(StringRes.chatLoadError), Toast.LENGTH_SHORT).show();
    }

    private void showErrorIfCurrent(String id, int error) {
        // Errors for a chat other than the one shown are ignored. The toast is posted to the UI
        // thread because callers may run elsewhere.
        if (chat.getChatId().equals(id)) {
            this.N().runOnUiThread(() -> showError());
        }
    }

}
