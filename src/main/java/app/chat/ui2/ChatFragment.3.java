package app.chat.ui2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.b_2;

import app.chat.display.ChatDisplay;

import app.chat.listeners.ChatCallback;
import app.chat.listeners.ChatInputListener;
import app.chat.listeners.ChatUiListener;
import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;
import app.chat.listeners.ChatEventListener;

import app.articles.FileStorage;
import app.articles.ChatUtils;
import app.articles.DialogFactory;
import app.articles.CardMapper;
import app.articles.ColorUtils;
import app.articles.ChatSession;
import app.articles.SendTask;
import app.articles.ChatConfig;
import app.articles.ChatFetchTask;

import app.resources.AppContext;
import app.resources.StringRes;

import app.chat.messaging.SendMessageThread;
import app.chat.broadcast.LocalBroadcasts;
import app.chat.network.ConnectionMonitor;
import app.utils.UiUtils;
import app.utils.TimeUtils;

import app.chat.model.AgentInfo;
import app.chat.model.Chat;
import app.chat.model.ChatDepartment;
import app.chat.model.ChatAgent;
import app.chat.model.ChatMessage;
import app.chat.model.Attachment;
import app.chat.model.ChatMessageBuilder;
import app.chat.model.ActionPayload;

import app.chat.views.ChatViews;
import app.chat.views.Composer;
import app.chat.views.ChatTimer;

import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Conversation screen. Most behaviour branches on the chat's status value, and a null chat means
 * no conversation exists yet.
 */
public class ChatFragment extends BaseArticlesFragment implements View.OnClickListener, TextWatcher,
    ActionHandler, ChatInputListener,
    View.OnTouchListener, ChatActionListener, ChatUiListener, ChatEventListener, ChatCallback {

  private static final String PREF_PROACTIVE_TIME = "proactive_question_time";
  /** Reference to the current chat session, if any. */
  private Chat chat;
  /** Conversation id generated for a new chat. */
  private String conversationId;
  /** The text to be submitted to chat. */
  private String inputText = "";
  /** Uri of the recorded voice message file. */
  private Uri attachmentUri = null;
  /**
   * While true, updateChatViews leaves the input and voice areas as they are.
   */
  private boolean recording = false;
  /** Wait timer of the current chat. */
  private ChatTimer questionTimer;
  private Composer composer;
  private ChatConfig resourceHelper;
  /** UI view references for the conversation screen. */
  private ChatViews views;
  /** Chat display Adapter */
  private ChatDisplay messageAdapter;
  private androidx.appcompat.app.a_2 actionBar;
  private ChatHandler messageHandler;
  private long lastInputTime = 0l;
  private boolean isBusy = false;
  private String lastChatId = null;
  /**
   * False only between pressing reopen and the next message sent.
   */
  private boolean inputEnabled = true;

  /**
   * Shows the input, reopen and branding views for the state of the current chat.
   */
  private void updateChatViews() {
    if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
      // inputEnabled is false after the reopen button is pressed. That stops later calls from
      // hiding the reopened input again while the status is still 4 or 3.
      if (inputEnabled) {
        views.getInputLayout().setVisibility(View.GONE);
        views.getVoiceLayout().setVisibility(View.GONE);
        // Detach the watcher so text changes in the hidden input don't reach this fragment.
        views.getMessageInput().removeTextChangedListener(this);
        ChatUtils.hideKeyboard(views.getInputLayout());
      }
      if (ChatUtils.isReopenEnabled() && !ChatUtils.isReopenRestricted() && inputEnabled) {
        views.getReopenLayout().setVisibility(View.VISIBLE); // show reopen layout
        views.getReopenButton().setOnClickListener(new View.OnClickListener() { // reopen listener
          @Override
          public void onClick(View v) {
            // Cleared here and set back to true by onSendMessage, so the reopened input stays
            // visible until a message is sent.
            inputEnabled = false;
            // Reconnect only when not already connected.
            if (ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED) {
              TimeUtils.reconnect();
            }
            views.getReopenLayout().setVisibility(View.GONE); // hide reopen layout
            actionBar.B(StringRes.chat_title); // set title of chat
            views.getInputLayout().setVisibility(View.VISIBLE); // show input box
            views.getButtonLayout().setVisibility(View.VISIBLE); // show button layout
            views.getButtonLayout().setAlpha(1f); // set visible alpha
            views.getMessageInput().setEnabled(true); // enable Edit text
            // ChatFragment.this is needed because plain this here is the anonymous click listener.
            views.getMessageInput().addTextChangedListener(ChatFragment.this); // add watcher
            views.getMessageInput().setHint(StringRes.message_hint); // set normal hint
            refreshAsync(true);
            updateSendButton();
            views.getMessageInput().requestFocus();
            ChatUtils.showKeyboard(views.getMessageInput().getContext());
          }
        });
      } else
        views.getReopenLayout().setVisibility(View.GONE); // hide reopen layout
    } else {
      views.getReopenLayout().setVisibility(View.GONE); // hide reopen layout
      // While recording, the input and voice areas are left as they are.
      if (!recording) {
        views.getInputLayout().setVisibility(View.VISIBLE); // show input area
        views.getVoiceLayout().setVisibility(View.GONE); // hide voice message area
        views.getButtonLayout().setVisibility(View.VISIBLE); // show button layout
      }

      // While awaiting a reply, the input is dimmed, disabled and detached from the watcher. A
      // disabled-input or pending last operator message also clears the field and swaps the hint.
      if (isAwaitingReply()) {
        ChatUtils.hideKeyboard(views.getInputLayout());
        views.getButtonLayout().setAlpha(.38f); // make alpha low
        views.getMessageInput().removeTextChangedListener(this); // remove watcher
        views.getMessageInput().setEnabled(false); // disable Edit text
        refreshAsync(true);
        ChatMessage msg = ChatUtils.getLastOperatorMessage(chat.getChatId());
        if (msg != null) {
          if (msg.isInputDisabled()) {
            // Save the draft before clearing the field, or the typed text would be lost.
            saveDraft();
            views.getMessageInput().setText("");
            views.getMessageInput().setHint(StringRes.message_hint_disabled);
          } else if (msg.getPayload() != null
              && "pending".equalsIgnoreCase(msg.getPayload().getStatus())) {
            saveDraft();
            views.getMessageInput().setText("");
            views.getMessageInput().setHint(StringRes.message_hint_pending);
          }
        }
      } else {
        views.getButtonLayout().setAlpha(1f); // set visible alpha
        views.getMessageInput().setEnabled(true); // enable Edit text
        views.getMessageInput().addTextChangedListener(this); // add watcher
        // Restore the draft only for a chat whose status isn't 4, and only when a non-empty draft
        // exists.
        if (chat != null && chat.getStatus() != 4 && chat.getDraft() != null
            && chat.getDraft().length() > 0) {
          setTextWithCursor(views.getMessageInput(), chat.getDraft()); // restore the saved draft
        }
        views.getMessageInput().setHint(StringRes.message_hint); // set normal hint
        refreshAsync(false);
      }
      updateSendButton();
    }
    // Branding shows for a chat whose status is neither 4 nor 3, or when there is no chat.
    // Otherwise it is hidden and the method returns before the final message list call.
    if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3 && ChatUtils.isBrandingEnabled()) {
      views.getBrandingLayout().setVisibility(View.VISIBLE);
      views.getBrandingButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ChatUtils.openUrl("https://chat-sdk.example/");
        }
      });
      // Without a message list the final call is skipped.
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
    views.getMessageList().j1(0);
  }

  /**
   * Starts recording into a new file in the media directory and keeps its Uri as the attachment.
   */
  private void startVoiceRecording() {
    recording = true;
    startPolling();
    String voiceMessageName;
    long recTime = TimeUtils.now();
    // Default name is the epoch time, as in 1700000000000.mp3.
    voiceMessageName = recTime + ".mp3";

    if (chat != null && chat.getAttenderName() != null) {
      // hh is 12-hour, so the aaa marker is what tells morning from evening. The quoted '.mp3' is
      // written out literally.
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'.mp3'");
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(recTime);
      String currentDateandTime = df.format(calendar.getTime());
      voiceMessageName = "Voice_message-" + currentDateandTime;
    }

    File tempMediaFile = new File(FileStorage.INSTANCE.media.getDirectory(), voiceMessageName);

    // A failed create is only logged. The Uri and recorder below still use this path.
    if (!tempMediaFile.exists()) {
      try {
        tempMediaFile.createNewFile();
      } catch (IOException e) {
        ChatUtils.logException(e);
      }
    }

    attachmentUri = Uri.fromFile(tempMediaFile);
    // A new recorder helper is created for every recording. stopVoiceRecording releases it and
    // sets it back to null.
    resourceHelper = ChatConfig.create(views.getVoiceView(), N());
    resourceHelper.setOutputFile(tempMediaFile.getAbsolutePath());
    resourceHelper.prepare();
    resourceHelper.setActive(true);
    resourceHelper.start();
  }

  private void setupChat() {
    // temp_chid stands in as the open chat id until a chat exists.
    UiUtils.setChatOpen(true, chat != null ? chat.getChatId() : "temp_chid");
    updateChatViews();

    refreshUi();
    updateSendButton();
    updateTitle();
    updateHintVisibility();
  }

  /**
   * Clears input timing state and drops queued handler messages with what 0.
   */
  private void resetRecording() {
    lastInputTime = 0l;
    isBusy = false;
    messageHandler.removeMessages(0);
  }

  private void startRetryCountdown(long currentDeliverTime, int retryNo) {
    // With zero or fewer seconds left nothing changes, and a composer that is already running
    // keeps running. Example: 30 seconds left gives a 30000 ms countdown with 1000 ms ticks.
    if (ChatUtils.getRemainingSeconds(currentDeliverTime, retryNo) > 0) {
      // Cancel the old countdown before replacing it so two never tick at once.
      if (composer != null) composer.cancel();
      composer = new Composer((ChatUtils.getRemainingSeconds(currentDeliverTime, retryNo) * 1000), 1000L);
      composer.setListener(this);
      composer.start();
    }
  }

  private void stopVoiceRecording() {
    resetRecording();
    recording = false;
    // The null check makes a repeated stop harmless for the recorder, while the reset above still
    // runs.
    if (resourceHelper != null) {
      resourceHelper.stop();
      resourceHelper.release();
      resourceHelper = null;
    }
  }

  /**
   * Creates a chat row under temp_chid with a random conversation id, then reloads it from the
   * store. The message id is the chat's creation time as a string.
   */
  private void sendNewMessage(String message) {
    String chid = "temp_chid";
    ContentResolver cr = N().getContentResolver();
    conversationId = UUID.randomUUID().toString();
    Chat tempChat = new Chat(conversationId, chid, null, TimeUtils.now(), 1);
    tempChat.setLastMessage(message); // set LastMsg

    // resolving agent / department
    String assignedTo = null;
    ChatAgent agent = ChatSession.getAgent();
    ChatDepartment dept = ChatSession.getDepartment();
    // The agent name wins over the department name, and a blank name falls back to the default
    // sender name. With neither agent nor department, assignedTo stays null.
    if (agent != null) {
      assignedTo = agent.getName();
      if (assignedTo == null || assignedTo.trim().isEmpty()) {
        assignedTo = x0(StringRes.default_sender_name);
      }
    } else if (dept != null) {
      assignedTo = dept.getName();
      if (assignedTo == null || assignedTo.trim().isEmpty()) {
        assignedTo = x0(StringRes.default_sender_name);
      }
    }
    tempChat.setLastMessageTime(TimeUtils.now());
    ArticleProvider.INSTANCE.saveChat(cr, tempChat);
    chat = ChatUtils.getChat("temp_chid");
    if (chat == null) {
      // Fall back to the trigger temporary id when no temp_chid row exists.
      chat = ChatUtils.getChat("trigger_temp_chid");
    }

    ChatMessage chatMsg =
        new ChatMessageBuilder(tempChat.getConversationId(), chid,
            1, ChatUtils.getVisitorId(),
            tempChat.getCreatedTime(), tempChat.getCreatedTime(),
            ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(tempChat.getLastMessage()).setSenderName(
                ChatUtils.getVisitorName()).setMessageId(String.valueOf(tempChat.getCreatedTime())).build();
    if (ChatSession.isFirstMessage() || ChatUtils.isAgentFormRequired(agent)
        || ChatUtils.isDepartmentFormRequired(dept)) {
      ArticleProvider.INSTANCE.saveMessage(cr, chatMsg);

      ChatSession.setFirstMessage(false);

      // Assumes the agent list holds at least one entry. Only the first is used.
      AgentInfo ai = (AgentInfo) CardMapper.getAgents(false, null).get(0);
      tempChat.setAgentId(ai.getId());
      tempChat.setAgentName(ai.getName());

      if (ChatSession.isFirstMessage()) {
        tempChat.setAttenderName(assignedTo);
      }

      tempChat.setQuestion(message);
      tempChat.setLastMessageTime(TimeUtils.now());
      ArticleProvider.INSTANCE.saveChat(cr, tempChat);
      chat = ChatUtils.getChat("temp_chid");
      confirmThenProceed(tempChat, ChatUtils.getMessageForConversation(tempChat.getConversationId()), false, false);
    } else {
      // Without a form or first message, the message is stored as SENT directly before the
      // follow-up form messages go out.
      chatMsg.setStatus(ChatContracts.MessageStatus.SENT.getValue());
      ArticleProvider.INSTANCE.saveMessage(cr, chatMsg);

      sendMessages(false);
    }
  }

  private void loadChatHistory() {
    ChatMessage latest = ChatUtils.getLastMessage(chat.getChatId());
    // Requires chat to be non-null and to have at least one stored message. History is fetched
    // when the adapter is empty or the stored times disagree.
    if (messageAdapter.getMessageCount() == 0 || (latest.getTime()) != chat.getLastMessageTime()) {
      new ChatFetchTask(chat.getConversationId(), chat.getChatId(), chat.getSessionId(), null, 0L, true, (chid, error) -> showErrorIfCurrent(chid, error)).start();
    }
  }

  private void sendMessages(boolean restore) {
    views.getMessageInput().setText("");

    ChatAgent assignedAgent = ChatSession.getAgent();
    if (assignedAgent != null) {
      String title = null;
      String assignedName = null;
      boolean visitor = false;
      // With restore, the chat's own attender name, bot flag and id are reused; otherwise they
      // start empty.
      if (restore && chat != null) {
        assignedName = chat.getAttenderName();
        visitor = chat.isBotAttender();
        title = chat.getAttenderId();
      }
      // A missing attender id falls back to form_sender.
      if (title == null || title.trim().isEmpty()) {
        title = "form_sender";
      }
      if (assignedName == null || assignedName.trim().isEmpty()) {
        assignedName = assignedAgent.getName();
      }
      if (assignedName == null || assignedName.trim().isEmpty()) {
        assignedName = x0(StringRes.default_sender_name);
      }
      // In the agent branch the form start is marked only for status other than 7. The department
      // branch below always marks it.
      if (chat.getStatus() != 7) {
        ChatUtils.markFormStarted();
      }
      // A form with fields takes precedence over a form action. With neither, nothing is sent.
      if (assignedAgent.getForm() != null && assignedAgent.getForm().getFields() != null) {
        long msgId = TimeUtils.now() + 1;
        ConnectionMonitor.getInstance().getExecutor().execute(new SendTask(assignedAgent.getMessage(), msgId,
            chat.getConversationId(), chat.getChatId(), assignedName,
            ChatUtils.toActionPayload(assignedAgent.getForm()), 2, null, visitor,
            title));
      } else if (assignedAgent.getForm() != null && assignedAgent.getForm().getAction() != null) {
        long msgId = TimeUtils.now() + 1;
        String actionId = assignedAgent.getForm().getAction().getId();
        ConnectionMonitor.getInstance().getExecutor().execute(new SendTask(assignedAgent.getMessage(), msgId,
            chat.getConversationId(), chat.getChatId(), assignedName,
            ChatUtils.toActionPayload(assignedAgent.getForm()), 2, actionId, visitor,
            title));
      }
    } else {
      ChatUtils.markFormStarted();
      ChatDepartment dep = ChatSession.getDepartment();
      String title = null;
      String assignedName = null;
      boolean visitor = false;
      if (restore && chat != null) {
        assignedName = chat.getAttenderName();
        visitor = chat.isBotAttender();
        title = chat.getAttenderId();
      }
      if (title == null || title.trim().isEmpty()) {
        title = "form_sender";
      }
      if ((assignedName == null || assignedName.trim().isEmpty()) && dep != null) {
        assignedName = dep.getName();
      }
      if (assignedName == null || assignedName.trim().isEmpty()) {
        assignedName = x0(StringRes.default_sender_name);
      }
      long msgTime1 = TimeUtils.now() + 1;
      Hashtable<String, Object> hashtable = new Hashtable<>();
      // Both department messages carry hide_input set to true.
      hashtable.put("hide_input", Boolean.TRUE);
      ActionPayload action1 = new ActionPayload(hashtable);
      String msg1 = dep != null && dep.getMessage() != null && !dep.getMessage().trim().isEmpty()
          ? dep.getMessage() : x0(StringRes.default_form_message);
      SendTask task1 = new SendTask(msg1, msgTime1, chat.getConversationId(),
          chat.getChatId(), assignedName, action1, 2, null, visitor,
          title);

      // task2 is timed one millisecond after task1 and queued after it, so the pair keeps its
      // order. Example: current time T gives T+1 and T+2.
      SendTask task2 = new SendTask(x0(StringRes.form_follow_up_message),
          msgTime1 + 1, chat.getConversationId(), chat.getChatId(),
          assignedName, action1, 31, null, visitor, title);
      ConnectionMonitor.getInstance().getExecutor().execute(task1);
      ConnectionMonitor.getInstance().getExecutor().execute(task2);
    }
  }

  private void sendPendingMessage(String message) {
    // With an active bot and a pre-chat form, only the dialog is shown and nothing is sent.
    if (ChatUtils.isBotActive() && ChatUtils.isPreChatFormEnabled()) {
      showBackDialog();
      return;
    }
    // && binds tighter than ||. The bot test is therefore (department id present and department
    // bot enabled) or agent bot enabled, and chat must be non-null in this branch.
    if (!ChatUtils.isPreChatFormEnabled()
        || (chat != null && chat.getDepartmentId() != null && ChatUtils.isDepartmentBotEnabled(
        ChatSession.getDepartment())
        || ChatUtils.isAgentBotEnabled(ChatSession.getAgent()))) {
      chat.setDraft("");
      chat.setStatus(1);
      chat.setLastMessage(message);
      confirmConsent(chat, ChatUtils.getConsentMode());
    } else {
      ContentResolver cr = N().getContentResolver();
      chat.setDraft("");
      chat.setStatus(!ChatSession.isFirstMessage() ? 7 : 1);
      chat.setLastMessage(message);
      ArticleProvider.INSTANCE.saveChat(cr, chat);

      // One timestamp serves as the message time, the message id and the stored preference value.
      long msgTime = TimeUtils.now();
      ChatMessage cmh = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
          1, ChatUtils.getVisitorId(),
          msgTime, msgTime, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(chat.getLastMessage()).setSenderName(
              ChatUtils.getVisitorName()).setMessageId(String.valueOf(msgTime)).build();

      SharedPreferences pref = UiUtils.getPreferences();
      SharedPreferences.Editor editor = pref.edit();
      editor.putString(PREF_PROACTIVE_TIME, String.valueOf(msgTime));
      editor.apply();

      // The first message is stored unsent and the proactive question is sent. A bot reply sends
      // the text itself. Otherwise the message is marked SENT and the form messages follow.
      if (ChatSession.isFirstMessage()) {
        ArticleProvider.INSTANCE.saveMessage(cr, cmh);
        ChatSession.setFirstMessage(false);
        AgentInfo ai = (AgentInfo) CardMapper.getAgents(false, null).get(0);
        chat.setAgentId(ai.getId());
        chat.setAgentName(ai.getName());
        ArticleProvider.INSTANCE.saveChat(cr, chat);
        sendProactiveQuestion(chat);
      } else if (ChatUtils.isBotReplyEnabled() && message != null) {
        ArticleProvider.INSTANCE.saveMessage(cr, cmh);
        sendMessage(message, N().getContentResolver(),
            cmh.getMessageId(), false);
      } else {
        cmh.setStatus(ChatContracts.MessageStatus.SENT.getValue());
        ArticleProvider.INSTANCE.saveMessage(cr, cmh);
        ChatUtils.markQuestionSent();
        sendMessages(false);
      }
    }
  }

  /**
   * Chat rows are matched by the old chat id, but messages are matched by conversation id. Every
   * message of the conversation moves to the new random id, which is returned.
   */
  private String updateChatId(String oldChatId, String convoId, String message) {
    String newChatId = UUID.randomUUID().toString();
    ContentValues values = new ContentValues();
    ContentResolver cr = AppContext.getInstance().getApplication().getContentResolver();

    values.put("CHATID", newChatId);
    values.put("LASTMSG", message);
    cr.update(ChatContracts.Chats.CONTENT_URI, values,
        "CHATID=?", new String[]{oldChatId});

    ContentValues msgvalue = new ContentValues();
    msgvalue.put("CHATID", newChatId);
    cr.update(ChatContracts.Messages.CONTENT_URI, msgvalue,
        "CONVID=?", new String[]{convoId});
    return newChatId;
  }

  private void startWaitTimer(long messageTime, int retry) {
    long waitTime = ChatUtils.getRemainingSeconds(messageTime, retry);
    // Cancel any previous timer first so only one timer ticks into this listener.
    if (questionTimer != null) questionTimer.cancel();
    // An already-negative wait shows the waiting status at once, but a timer is still started
    // below.
    if (waitTime < 0) {
      showWaitingStatus();
    }
    // A negative remaining time gives a negative product, and so does a product that wraps past
    // Long.MAX_VALUE. Either way the timer gets Long.MAX_VALUE, so in practice it never finishes.
    // Example: -5 seconds gives -5000, which becomes Long.MAX_VALUE; 30 seconds gives 30000 ms.
    if (waitTime * 1000 < 0) {
      waitTime = Long.MAX_VALUE;
    } else {
      waitTime = waitTime * 1000;
    }
    questionTimer = new ChatTimer(waitTime, 1000L);
    questionTimer.setListener(this);
    questionTimer.start();
  }

  private void onSendMessage(String text) {
    // Reset the reopen guard used by updateChatViews.
    if (!inputEnabled) inputEnabled = true;
    inputText = "";
    ContentResolver cr = N().getContentResolver();
    if (chat != null) {
      if (chat.getStatus() == 2) {
        if (ChatUtils.isConversionEnabled() && ChatUtils.needsConversion(text)) {
          b_2.a_2 builder = DialogFactory.createBuilder(N());
          builder.h(StringRes.convert_prompt_message);
          // Both choices clear the field. Accepting sends the converted text, declining sends it
          // unchanged.
          builder.o(StringRes.convert_prompt_accept, (dialogInterface, i) -> {
            views.getMessageInput().setText("");
            sendText(ChatUtils.convert(text));
          });
          builder.j(StringRes.convert_prompt_decline, (dialogInterface, which) -> {
            views.getMessageInput().setText("");
            sendText(text);
          });

          b_2 dialog = builder.a();
          dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
              dialog.n(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAccentColor(N()));
              dialog.n(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getAccentColor(N()));
            }
          });
          dialog.show();

          // Returning here skips payload validation on the conversion path.
          return;
        }

        ChatMessage lastChat = ChatUtils.getLastMessage(chat.getChatId());
        boolean isValidInput = true;
        String errorInfo = null;
        if (lastChat != null && lastChat.hasPayload()) {
          ActionPayload actionPayload = lastChat.getPayload();
          if (actionPayload != null) {
            ActionPayload.ActionData actionData =
                actionPayload.getData();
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
        // Invalid input keeps the draft and the typed text and shows the validator's message.
        if (isValidInput) {
          chat.setDraft("");
          ArticleProvider.INSTANCE.saveChat(cr, chat);
          views.getMessageInput().setText("");
          sendText(text);
          return;
        } else {
          Toast.makeText(V(), errorInfo, Toast.LENGTH_SHORT).show();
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
          ArticleProvider.INSTANCE.saveChat(cr, chat);
          views.getMessageInput().setText("");

          long msgTime = TimeUtils.now();
          ChatMessage cmh =
              new ChatMessageBuilder(chat.getConversationId(),
                  chat.getChatId(),
                  2, ChatUtils.getVisitorId(), msgTime,
                  msgTime, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(
                      text).setMessageId("" + msgTime).setSenderName(ChatUtils.getVisitorName()).build();
          // With no connection, or a chat still under a temporary id, the message goes through
          // confirmThenProceed instead of being sent now.
          if (ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED
              || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase(
              "trigger_temp_chid")) {
            confirmThenProceed(chat, cmh, false, true);
          } else {
            // send message immediately
            ArticleProvider.INSTANCE.saveMessage(cr, cmh);
            // The message is stored and the list refreshed before the send thread starts, so it
            // first appears as NOTSENT.
            refreshUi();
            new SendMessageThread(chat.getChatId(), cmh, null, chat.getSessionId()).start();
          }
          return;
        } else {
          ChatMessage lastChat = ChatUtils.getLastMessage(chat.getChatId());
          boolean isValidInput = true;
          String errorInfo = null;
          if (lastChat != null) {
            ActionPayload actionPayload = lastChat.getPayload();
            if (actionPayload != null) {
              ActionPayload.ActionData actionData =
                  actionPayload.getData();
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
            ArticleProvider.INSTANCE.saveChat(cr, chat);
            views.getMessageInput().setText("");

            String receipient = text;
            boolean isBotMessage = true;
            // With an agent bot and a queued question, the typed text is inserted locally and the
            // queued question is what gets sent, flagged as not a bot message.
            if (ChatUtils.isAgentBotEnabled(ChatSession.getAgent())
                && (chat.getQueuedQuestion() != null && !chat.getQueuedQuestion().isEmpty())) {
              insertMessage(text, cr);
              receipient = chat.getQueuedQuestion();
              isBotMessage = false;
            }

            sendMessage(receipient, cr, null, isBotMessage);
            return;
          } else {
            Toast.makeText(V(), errorInfo, Toast.LENGTH_SHORT).show();
            return;
          }
        }
      } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
        // reopen the chat and send the message into it
        actionBar.B(StringRes.chat_title);

        // Reopening clears the previous attender details and the draft.
        chat.setDraft("");
        chat.setAttenderName("");
        chat.setAttenderEmail("");
        chat.setAttenderImage("");
        chat.setAttenderTitle("");
        views.getMessageInput().setText("");
        ContentResolver cr_1 = AppContext.getInstance().getApplication().getContentResolver();

        long msgTime = TimeUtils.now();

        Hashtable<String, Object> contentVal = new Hashtable<>();
        contentVal.put("mode", "REOPEN");
        // The REOPEN marker is stored as DELIVERED with a zero second time.
        ChatMessageBuilder ch_1 =
            new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                5, "", msgTime, 0L,
                ChatContracts.MessageStatus.DELIVERED.getValue());
        ch_1.setMeta(new Attachment(contentVal));
        ch_1.setMessageId("" + msgTime);
        if (contentVal.containsKey("msg")) {
          ch_1.setMessage(ChatUtils.asString(contentVal.get("msg")));
        }
        ArticleProvider.INSTANCE.insertMessage(cr_1, ch_1.build());

        long sendTime = TimeUtils.now();

        // sendTime is read after msgTime, so the visitor message never gets an earlier time than
        // the reopen marker.
        ChatMessage cmh =
            new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                1, ChatUtils.getVisitorId(), sendTime,
                sendTime, ChatContracts.MessageStatus.NOTSENT.getValue()).setMessage(text).setSenderName(
                    ChatUtils.getVisitorName()).setMessageId(String.valueOf(sendTime)).build();
        ArticleProvider.INSTANCE.saveMessage(cr, cmh);

        chat.setLastMessageTime(TimeUtils.now());
        chat.setStatus(1);
        ArticleProvider.INSTANCE.saveChat(cr_1, chat);

        // The broadcast carries the chat id so the matching chat is refreshed.
        Intent i = new Intent("receivelivechat");
        i.putExtra("message", "refreshchat");
        i.putExtra("chid", chat.getChatId());
        LocalBroadcasts.getInstance(AppContext.getInstance().getApplication()).sendBroadcast(i);
        // Remove this chat's feedback message row after reopening.
        ArticleProvider.INSTANCE.delete(cr, ChatContracts.Messages.CONTENT_URI, "MSGID=? AND CHATID=?",
            new String[]{"feedback_message_id", chat.getChatId()});
        transferChat(chat.getChatId(), text, String.valueOf(sendTime));
        return;
      } else {
        // Other statuses return without touching the views.
        return;
      }
    } else {
      sendNewMessage(text);
    }

    // Reached only after the status 7 and status 6 paths and a new chat.
    refreshUi();
    updateChatViews();
  }
}
