package app.chat.ui2;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.articles.CardMapper;
import app.articles.ChatHelper;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.CustomTypefaceSpan;
import app.articles.DialogFactory;
import app.articles.FileStorage;
import app.articles.PermissionUtils;
import app.chat.display.ChatDisplay;
import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;
import app.chat.listeners.ChatCallback;
import app.chat.listeners.ChatEventListener;
import app.chat.listeners.ChatInputListener;
import app.chat.listeners.ChatUiListener;
import app.chat.messaging.ActionRequest;
import app.chat.messaging.SendMessageThread;
import app.chat.model.ActionPayload;
import app.chat.model.AgentInfo;
import app.chat.model.Chat;
import app.chat.model.ChatAgent;
import app.chat.model.ChatMessage;
import app.chat.model.ChatMessageBuilder;
import app.chat.network.ConnectionMonitor;
import app.chat.network.MessageSender;
import app.chat.network.OperationTask;
import app.chat.views.ChatTimer;
import app.chat.views.ChatViews;
import app.chat.views.Composer;
import app.emoji.EmojiManager;
import app.resources.AppContext;
import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.util.DrawableUtils;
import app.util.Encoder;
import app.util.ErrorCode;
import app.util.TimeUtils;
import app.util.UiUtils;

import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Objects;

/*
 * Chat screen: sending messages and card replies, handling card actions,
 * previewing attachments and updating the header and title.
 */
public class ChatFragment extends BaseArticlesFragment implements OnClickListener, TextWatcher, ActionHandler, ChatInputListener, OnTouchListener, ChatActionListener, ChatUiListener, ChatEventListener, ChatCallback {
	private String pendingText;
	private ChatViews views;
	private LinearLayoutManager layoutManager;
	private ChatDisplay chatDisplay;
	private Chat chat;
	private ActionBar actionBar;
	private Handler handler;
	private Composer composer;
	private ChatTimer waitTimer;
	private ChatHelper chatHelper;
	private long timerStart = 0L;
	private int timerTicks = 0;
	private boolean active = false;
	private String lastSentSessionId = null;
	private boolean firstLoad = true;

	private void refreshUi() {
		if (chatDisplay != null) {
			if (chat != null) {
				chatDisplay.updateHeader(ChatUtils.resolveChatName(chat.getChatId(), chat.getSessionId()), chat, layoutManager.o2());
			} else {
				chatDisplay.updateHeader(null, null, layoutManager.o2());
			}

			// This only switches to the message list; it never switches back to the empty state.
			if (chatDisplay.getCount() > 0) {
				views.getEmptyState().setVisibility(View.GONE);
				views.getMessagesView().setVisibility(View.VISIBLE);
			}
		}

		boolean showTransfer = false;
		String transferTitle = null;
		String transferSubtitle = null;
		// The transfer card is considered only for status 2 active chats. The latest message must
		// be a bot card with a header, and the chat must not be closed.
		if (this.chat != null && this.chat.getStatus() == 2 && this.chat.isActive()) {
			ChatMessage latestMessage = ChatUtils.getLatestMessage(this.chat.getChatId());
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

		if (!UiUtils.isOnline()) {
			views.getNetworkBanner().setVisibility(View.VISIBLE);
		} else {
			views.getNetworkBanner().setVisibility(View.GONE);
		}

		// The transfer card needs both a bot card header and connectivity, so it hides while
		// offline.
		if (showTransfer && UiUtils.isOnline()) {
			views.getTransferCard().setVisibility(View.VISIBLE);

			// An empty title or subtitle leaves whatever text the view already had.
			if (transferTitle != null && transferTitle.length() > 0) {
				views.getTransferTitle().setText(transferTitle);
			}

			if (transferSubtitle != null && transferSubtitle.length() > 0) {
				views.getTransferSubtitle().setText(transferSubtitle);
			}

			// A new listener is set on every refresh. It reads the chat field at click time, not
			// when the listener was created.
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
					Toast.makeText(V(), msg, Toast.LENGTH_SHORT).show();
				}

				private void postError(String msg, int code) {
					// The result is posted to the handler so the Toast is shown on the handler's
					// thread, whatever thread the request reports on. Only the code picks the
					// text; msg is ignored.
					handler.post(() -> showTransferError(code));
				}

				@Override
				public void onClick(View view) {
					// When not connected, the click does nothing and the card stays visible.
					// Otherwise the card is hidden as soon as the request starts.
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

		if (chat != null && chat.isWaiting()) {
			views.getCountdownContainer().setVisibility(View.VISIBLE);

			// Pads to two digits: 5 shows as "05", while 123 stays "123".
			DecimalFormat format = new DecimalFormat("00");
			int tickCount = ChatUtils.toNumber(chat.getTickCount());
			String formatted = format.format(tickCount);

			views.getCountdownText().setText(formatted);

			long waitStart = chat.getWaitStart();
			long tickInterval = chat.getTickInterval();
			int ticks = chat.getTickCount();
			// If any of start time, interval or tick count is zero or below, the countdown is
			// hidden and a running timer is cancelled.
			if (waitStart > 0 && tickInterval > 0 && ticks > 0) {
				// ticks is an int but tickInterval is a long, so the product is computed in long.
				// For example, 30 ticks of 1000 ms gives 30000.
				long totalTime = ticks * tickInterval;
				int remainingTicks = ChatUtils.computeTicks(totalTime);

				startWaitTimer(waitStart, remainingTicks);
			} else {
				views.getCountdownContainer().setVisibility(View.GONE);
				if (waitTimer != null) {
					waitTimer.cancel();
				}
			}

		} else {
			views.getCountdownContainer().setVisibility(View.GONE);
			if (waitTimer != null) {
				waitTimer.cancel();
			}
		}

		if (N() != null) {
			N().invalidateOptionsMenu();
		}
	}

	/**
	 * Also clears the question input along with the timer state.
	 */
	private void resetTimer() {
		timerStart = 0L;
		timerTicks = 0;
		views.getQuestionInput().setText("");
	}

	private void resetRecordingUi() {
		refreshAsync(false);
		views.getSwipeView().setX(0);
		views.getSwipeView().setAlpha(1);
		views.getRecordingHint().setVisibility(View.GONE);

		views.getMicButton().setVisibility(View.VISIBLE);

		// A duration of 0 restores the icon scale instantly instead of animating.
		views.getRecordingIcon().animate().scaleX(1.0f).setDuration(0).start();
		views.getRecordingIcon().animate().scaleY(1.0f).setDuration(0).start();
	}

	/**
	 * Consent is saved before the proactive question is sent.
	 */
	private void saveConsentAndSendProactive(Chat target) {
		saveGdprConsent();
		sendProactiveQuestion(target);
	}

	private void saveDraft() {
		// No draft is kept for status 4 or offline mode. A blank or whitespace-only draft leaves
		// the stored draft unchanged.
		if (chat != null && chat.getStatus() != 4 && !ChatUtils.isOfflineMode()) {
			String draft = views.getMessageInput().getText().toString();
			if (draft.trim().length() > 0) {
				chat.setDraft(draft);
				// Without a context the draft is set on the chat object but not persisted.
				if (V() != null) {
					ArticleProvider.INSTANCE.updateChat(V().getContentResolver(), chat);
				}
			}
		}
	}

	private void sendMessage(String str, ContentResolver resolver, String msgKey, boolean isFirst) {
		// For the first send, the inserted message's time becomes the key, replacing the msgKey
		// passed in.
		if (isFirst) {
			long time = insertMessage(str, resolver);
			msgKey = ChatUtils.toStringOrEmpty(time);
		}
		ChatAgent agent = ChatSession.getCurrentAgent();
		// The agent's field key decides which visitor attribute the text fills. The match ignores
		// case, and other keys leave the visitor unchanged.
		if (!(agent == null || agent.getDetails().getField() == null)) {
			String name = agent.getDetails().getField().getKey();
			if (name.equalsIgnoreCase("visitor_name")) {
				AppContext.Visitor.setName(str);
			} else if (name.equalsIgnoreCase("visitor_email")) {
				AppContext.Visitor.setEmail(str);
			} else if (name.equalsIgnoreCase("visitor_phone")) {
				AppContext.Visitor.setPhone(str);
			}
		}
		// Refresh first so the inserted message is shown before the send task starts.
		refreshUi();
		OperationTask task = new OperationTask(chat, ChatUtils.getVisitorId(), str, msgKey);
		task.setListener(this);
		task.start();
	}

	private void sendBotReply(String str) {
		sendBotReplyWithData(str, null);
	}

	private void submitMessage(Chat target, ChatMessage chatMessage, boolean isEmpty, boolean savedLocally) {
		views.getMessageInput().setText("");
		if (target != null) {
			if (savedLocally) {
				ContentResolver resolver = N().getContentResolver();
				ArticleProvider.INSTANCE.saveMessage(resolver, chatMessage);
				refreshUi();
			}

			final AgentInfo agentInfo = CardMapper.toAgentInfo(target.getDepartment());

			if (chatMessage == null) {
				chatMessage = ArticleProvider.INSTANCE.loadLatestMessage(target.getChatId());
			}

			// An open department with a recorded start time reopens the existing chat instead of
			// sending.
			if (agentInfo != null && !agentInfo.isClosed() && ChatUtils.getStartTime() > 0) {
				ChatUtils.clearPending();
				openChat(target.getChatId(), target.getSessionId(), chatMessage.getMessageKey());
			} else if (target.getDepartment() == null) {
				if (ChatSession.getCurrentAgent() != null) {
					// Passes true only for the trigger temp chat id.
					sendMessages("trigger_temp_chid".equalsIgnoreCase(target.getChatId()));
				} else {
					final Chat triggerChat = target;
					final ChatMessage triggerMessage = chatMessage;
					// chatMessage is reassigned above, so the lambda cannot capture it. These
					// final copies take the values as they are at this point.
					ChatUtils.runOnReady(() -> sendTriggerMessage(triggerChat, triggerMessage));
				}
			} else if (!Objects.equals(lastSentSessionId, target.getSessionId())) {
				ChatMessage lastMessage = ChatUtils.findLastMessage(target.getChatId());
				if (lastMessage.getStatus() != ChatContracts.MessageStatus.FAILURE.getValue()) {
					ChatUtils.clearPending();
					MessageSender messageSender = new MessageSender(target, chatMessage, target.getStatus() == 5, isEmpty);
					// When not connected, the sender is queued instead of dropped.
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

	private void sendBotReplyWithData(String msg, Hashtable cardData) {
		int messageType;
		String msg2 = msg;
		// A null text or no connection does nothing: no message is saved and nothing is sent.
		if (msg2 != null && ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED) {
			if (views.getChatList() != null) {
				views.getChatList().j1(0);
			}
			long myTime = TimeUtils.currentTimeMillis();
			// The message falls back to type 2 if there is no card data or building the card
			// fails. On failure, a payload that was already built is still attached.
			int defaultType = 2;
			ActionPayload actionPayload = null;
			if (cardData != null) {
				try {
					Hashtable cardDataFields = new Hashtable();
					Hashtable card = new Hashtable();
					// Only "type" and "value" go into the stored payload, and value is encoded.
					// The unmodified cardData is what SendMessageThread receives.
					if (cardData.containsKey("type")) {
						card.put("type", cardData.get("type"));
					}
					if (cardData.containsKey("value")) {
						card.put("value", Encoder.encode(ChatUtils.toStringOrEmpty(cardData.get("value"))));
					}

					cardDataFields.put("card_data", card);
					actionPayload = new ActionPayload(cardDataFields);
					messageType = actionPayload.getTypeOrDefault(2);
				} catch (Exception e) {
					ChatUtils.logError(e);
					messageType = 2;
				}
			} else {
				messageType = defaultType;
			}

			// The send time in milliseconds is used as both times and, as a string, as the message
			// id.
			ChatMessage newChatMessage = new ChatMessageBuilder(chat.getSessionId(), chat.getChatId(), messageType, ChatUtils.getSenderId(), myTime, myTime, ChatContracts.MessageStatus.NOTSENT.getValue()).withText(msg2).withMessageId("" + myTime).withSender(ChatUtils.getSenderName()).build();

			if (actionPayload != null) {
				newChatMessage.setAction(actionPayload);
			}

			chat.setLastMessage(msg2);
			chat.setLastMessageTime(myTime);
			ContentResolver resolver = N().getContentResolver();
			ArticleProvider.INSTANCE.saveMessage(resolver, newChatMessage);

			// The connection is checked again after saving. If it dropped in between, the message
			// stays stored as NOTSENT.
			if (ConnectionMonitor.getState() == ConnectionMonitor.ConnectionState.CONNECTED) {
				new SendMessageThread(chat.getChatId(), newChatMessage, cardData, chat.getConversationId()).start();
			}
		}
	}

	public void requestCameraPermission() {
		if (PermissionUtils.hasPermission("android.permission.CAMERA")) {
			PermissionUtils.showPermissionRationale(N(), 301, N().getString(StringRes.cameraPermissionRequired)).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Dismissing the rationale reports request 302 with result 0 (RESULT_CANCELED)
					// to the normal result handler.
					onActivityResult(302, 0, null);
				}
			});
		} else {
			ActivityCompat.requestPermissions(N(), new String[]{"android.permission.CAMERA"}, 302);
		}
	}

	@Override
	public void openBotCardImage(ChatMessage chatMessage, int itemPosition) {
		try {
			ChatUtils.hideKeyboard(views.getMessageInput());
			Intent intent = new Intent(V(), ViewBotCardImageActivity.class);
			Spannable spanMsg = EmojiManager.getInstance().render(ChatUtils.toDisplayText(chatMessage.getMessageText()));
			intent.putExtra("IMAGEDNAME", spanMsg.toString());
			intent.putExtra("IMAGETIME", chatMessage.getTime());
			intent.putExtra("IMAGEID", chatMessage.getId());
			// Any missing payload, card or bad item position ends up in the catch, and the viewer
			// is not opened.
			Hashtable cardItem = (Hashtable) chatMessage.getPayload().getCard().getItems().get(itemPosition);
			intent.putExtra("IMAGEURI", ChatUtils.toStringOrEmpty(cardItem.get("image")));
			intent.putExtra("position", itemPosition);
			intent.putExtra("id", ChatUtils.toStringOrEmpty(cardItem.get("id")));
			startActivity(intent);
		} catch (Exception e) {
			ChatUtils.logError(e);
		}
	}

	@Override
	public void handleCardAction(final String selectedOptionTitle, final Hashtable attachment) {
		String card = selectedOptionTitle;
		if (chat != null) {
			if (views != null && views.getMessageInput() != null) {
				ChatUtils.hideKeyboard(views.getMessageInput());
			}

			// Only status 2 (bot reply) and status 6 (direct send) are handled; any other status
			// ignores the action.
			if (chat.getStatus() == 2) {
				sendBotReplyWithData(card, attachment);
			} else if (chat.getStatus() == 6) {
				// With card flow disabled, the card is sent at once, with no consent prompt and no
				// refresh.
				if (!ChatUtils.isCardFlowEnabled()) {
					if (attachment != null) {
						sendDirectWithData(card, attachment);
					} else {
						sendDirect(card);
					}
					return;
				}

				// In offline mode, consent is asked first. The card is sent only on accept;
				// decline just closes the dialog.
				if (ChatUtils.isOfflineMode()) {
					AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(N());
					LayoutInflater inflater = N().getLayoutInflater();
					View view = inflater.inflate(LayoutRes.consentDialog, null);
					dialogBuilder.t(view);
					dialogBuilder.s(getString(StringRes.consentTitle));
					TextView message = (TextView) view.findViewById(IdRes.consentMessageText);

					message.setTypeface(UiUtils.getTypeface());
					message.setMovementMethod(LinkMovementMethod.getInstance());

					String msg = getString(StringRes.consentMessage);
					String link = getString(StringRes.consentPrivacyLink);
					final String uri = ChatUtils.getPrivacyUrl();

					// Without a privacy URL, the plain message is shown with no link.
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
								// The context may be gone when the span is redrawn, so black is
								// used as a fallback.
								ds.setColor(V() != null ? ColorUtils.getPrimaryColor(V()) : Color.BLACK);
								ds.setUnderlineText(true);
							}
						};

						// The link span starts one past msg to skip the joining space. With msg
						// "Agree?" (6 chars), the link runs from index 7 to the end.
						sp.setSpan(linkSpan, msg.length() + 1, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ColorUtils.getPrimaryColor(N()));
						sp.setSpan(foregroundColorSpan, msg.length() + 1, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						message.setText(sp);
					}
					dialogBuilder.o(StringRes.consentAccept, new DialogInterface.OnClickListener() {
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

					dialogBuilder.j(StringRes.consentDecline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					final AlertDialog alertDialog = dialogBuilder.a();

					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							Button negBtn = alertDialog.n(AlertDialog.BUTTON_NEGATIVE);
							negBtn.setTextColor(ColorUtils.getColor(V(), ColorIds.dialogButtonText));
							Button posBtn = alertDialog.n(AlertDialog.BUTTON_POSITIVE);
							posBtn.setTextColor(ColorUtils.getColor(V(), ColorIds.dialogButtonText));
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

	public void updateTitle() {
		CharSequence title;
		// Statuses 3 and 4 show the display name, prefixed with the category if there is one. For
		// example, "sales" and "Agent" gives "#sales | Agent".
		if (chat == null || (chat.getStatus() != 3 && chat.getStatus() != 4)) {
			// The proactive title applies to status 1 or 5 chats on a temp id, or on the stored
			// proactive id while proactive chat is active.
			if (ChatUtils.isProactiveEnabled() && chat != null && (chat.getStatus() == 5 || chat.getStatus() == 1) && (chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid") || (chat.getChatId().equalsIgnoreCase(UiUtils.getPreferences().getString("proactive_chid", "")) && ChatUtils.isProactiveActive()))) {
				actionBar.B(StringRes.proactiveChatTitle);
			} else if (chat == null || !(chat.getStatus() == 1 || chat.getStatus() == 5) || ((chat.getInitialQuestion() != null) && (chat.getInitialQuestion().length() != 0)) || chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid")) {
				if (chat == null || (ChatUtils.toStringOrEmpty(chat.getName())).length() <= 0) {
					if (AppContext.Titles.getDefaultTitle() != null) {
						actionBar.C(AppContext.Titles.getDefaultTitle());
					} else {
						actionBar.B(StringRes.defaultTitle);
					}
				} else {
					title = EmojiManager.getInstance().render(ChatUtils.toDisplayText(chat.getName()));
					actionBar.C(title);
				}
			} else {
				actionBar.B(StringRes.newChatTitle);
			}
		} else {
			Spannable displayName = EmojiManager.getInstance().render(ChatUtils.toDisplayText(chat.getDisplayName()));
			if (chat.getCategory() == null || chat.getCategory().length() <= 0) {
				title = "" + displayName;
			} else {
				title = "#" + chat.getCategory() + " | " + displayName;
			}
			actionBar.C(title);
		}
	}

	@Override
	public void openFile(File file) {
		if (file != null) {
			Uri uri;
			Intent intent = new Intent("android.intent.action.VIEW");
			if (Build.VERSION.SDK_INT >= 24) {
				intent.setFlags(1);
				uri = FileProvider.getUriForFile(N(), N().getPackageName() + ".siqfileprovider", file);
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
				N().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(N(), StringRes.noAppToOpenFile, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void showImagePreview(final String filename, String mime, final InputStream inputStream, Uri uri) {
		// Stays null for non-image files; only the image branch fills it and only sendImageFile
		// uses it.
		File fileToSend = null;
		WindowManager windowManager = null;
		try {
			final View inflatedView = ((LayoutInflater) N().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.attachmentPreview, null);
			final ZoomableImageView thumbnailDisplayImageView = (ZoomableImageView) inflatedView.findViewById(IdRes.previewImage);
			ImageView closeImage = (ImageView) inflatedView.findViewById(IdRes.previewClose);
			FrameLayout imageviewContainer = (FrameLayout) inflatedView.findViewById(IdRes.previewSendContainer);
			imageviewContainer.setBackground(ColorUtils.getRoundedBackground(1, ColorUtils.getColor(imageviewContainer.getContext(), ColorIds.previewSendBackground)));
			ImageView sendImage = (ImageView) inflatedView.findViewById(IdRes.previewSendIcon);
			sendImage.setImageDrawable(ChatUtils.getDrawableWithSize(imageviewContainer.getContext(), DrawableIds.sendIcon, -1));


			final TextView previewText = (TextView) inflatedView.findViewById(IdRes.previewText);

			final CustomTypefaceSpan sendTypeSpan = new CustomTypefaceSpan(UiUtils.getTypeface());
			SpannableString sendText = new SpannableString(previewText.getContext().getString(StringRes.previewSendLabel));
			sendText.setSpan(sendTypeSpan, 0, sendText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			previewText.setText(sendText);
			// Read the size before saveStream drains the stream for images; read afterwards it
			// would report only what is left.
			final long size = inputStream.available();
			if (mime.contains("image")) {
				final CustomTypefaceSpan dragTypeSpan = new CustomTypefaceSpan(UiUtils.getTypeface());
				SpannableString dragText = new SpannableString(previewText.getContext().getString(StringRes.previewImageLabel));
				dragText.setSpan(dragTypeSpan, 0, dragText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				previewText.setText(dragText);
				fileToSend = FileStorage.INSTANCE.saveStream(inputStream, FileStorage.INSTANCE.buildFileName(filename, TimeUtils.currentTimeMillis()));
				thumbnailDisplayImageView.setImageDrawable(Drawable.createFromPath(fileToSend.getAbsolutePath()));
			} else {
				final CustomTypefaceSpan dragTypeSpan = new CustomTypefaceSpan(UiUtils.getTypeface());
				SpannableString dragText = new SpannableString(previewText.getContext().getString(StringRes.previewFileLabel));
				dragText.setSpan(dragTypeSpan, 0, dragText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				previewText.setText(dragText);
				thumbnailDisplayImageView.setImageDrawable(DrawableUtils.getDrawable(thumbnailDisplayImageView.getContext(), DrawableIds.fileIcon));
			}
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();

			params.height = UiUtils.getScreenHeight();
			params.width = UiUtils.getScreenWidth();
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

			windowManager = (WindowManager) N().getSystemService(Context.WINDOW_SERVICE);
			// The preview is added straight to the window manager, not to the fragment's views. It
			// goes away only through the close or send taps. FLAG_NOT_TOUCH_MODAL passes touches
			// outside it to the windows behind, and FLAG_NOT_FOCUSABLE keeps key focus away from
			// it.
			windowManager.addView(inflatedView, params);
			final WindowManager finalWindowManager = windowManager;
			final File finalFileToSend = fileToSend;
			closeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finalWindowManager.removeViewImmediate(inflatedView);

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
							// Non-image files are not copied here. The original stream is read
							// only when send is tapped, so it has to stay open until then.
							sendStreamAttachment(filename, mime, inputStream, size, false);
						}
					} catch (Exception e) {
						ChatUtils.logError(e);
					}
				}
			});
		} catch (Exception ex) {
			ChatUtils.logError(ex);
		}
	}

}
