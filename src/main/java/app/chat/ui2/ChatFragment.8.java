package app.chat.ui2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.b_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import broadcast.LocalBroadcasts;
import com.zoho.livechat.android.provider.a_2;
import common.TimeUtils;
import common.UiUtils;
import app.resources.AppContext;
import core.AttrRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import core.NotificationUtils;
import app.resources.StringRes;
import listeners.ActionHandler;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.ChatInputListener;
import listeners.ChatUiListener;
import messaging.OperationTask;
import model.AgentInfo;
import model.Chat;
import model.ChatAgent;
import model.ChatMessage;
import app.chat.messaging.DraftSender;
import requests.OpenChatRequest;
import requests.SendEmailsRequest;
import requests.TransferRequest;
import utils.ChatHelper;
import app.articles.ChatSession;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.DialogFactory;
import app.articles.OperationHelper;
import app.articles.PermissionUtils;
import widgets.ChatViews;
import widgets.OptionsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Chat screen for a single conversation, acting as the listener for input, actions, UI events and
 * operation callbacks.
 */
public class ChatFragment extends BaseArticlesFragment implements View.OnClickListener, TextWatcher, ActionHandler, ChatInputListener, View.OnTouchListener, ChatActionListener, ChatUiListener, ChatEventListener, ChatCallback {
    /**
     * Holds the last draft text sent. It starts empty, so nothing is sent until the trimmed input
     * differs from it.
     */
    private String inputText = "";
    private b_2 chooserDialog = null;
    private ChatHandler messageHandler;
    private Uri attachmentUri = null;

    private int pendingCount = 0;
    private long lastInputTime;
    /**
     * Each tick is one 100 ms message, so maxTicks of 3600 caps a press at 360 s, which is six
     * minutes.
     */
    private int elapsedTicks = 0, maxTicks = 3600;
    private boolean isBusy = false;
    private ChatViews views;
    private ChatHelper chatHelper;
    /**
     * Current chat
     */
    private Chat chat;


    @Override
    public void skipChat() {
        // When offline, nothing changes except a toast.
        if (UiUtils.isConnected()) {
            if (views != null && views.getMessageInput() != null)
                ChatUtils.hideKeyboard(views.getMessageInput());
            ContentResolver resolver = N().getContentResolver();
            // The draft and the modified time are set before the chat is saved, so the stored row
            // has no stale draft.
            chat.setDraft("");

            chat.setLastModifiedTime(TimeUtils.now());
            a_2.INSTANCE.z(resolver, chat);

            views.getMessageInput().setText("");
            // The time returned for the inserted "-" message is also passed as a string to the
            // operation, linking the local message to what is sent.
            long timemillis = insertMessage("-", resolver);
            refreshUi();
            OperationTask operation = new OperationTask(chat, ChatUtils.getVisitorName(), "-", timemillis + "");
            // Metadata type "skip" with value "-" marks this as a skipped reply rather than typed
            // text.
            Hashtable<String, String> metaDataMap = new Hashtable<String, String>();
            metaDataMap.put("type", "skip");
            metaDataMap.put("value", "-");
            operation.setMetaData(metaDataMap);
            operation.setListener(ChatFragment.this);
            operation.start();
        } else {
            Toast.makeText(V(), StringRes.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 301) {
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // The picker result comes back with request code 0.
                    startActivityForResult(Intent.createChooser(i, "Select a File to Upload"), 0);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(N(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A denial while the rationale should still be shown returns silently. The denied
                // message appears only when the system will not show a rationale, which after a
                // denial means the user chose not to be asked again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                    return;
                PermissionUtils.showDeniedMessage(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        } else if (requestCode == 302) {
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    return;
                PermissionUtils.showDeniedMessage(Manifest.permission.CAMERA);
            }
        }
    }


    public void openChat(String chid, String syncId, String baseUrl) {

        // updateChatId may replace chid, so the lookup uses its result.
        chid = updateChatId(chid, syncId, baseUrl);
        Chat chatTemp = ChatUtils.getChat(chid);

        // A missing chat, no conversation id or status 7 is reported as "onInvalidOperation" on
        // the "receivelivechat" broadcast. The session is marked inactive and no request is sent.
        if (chatTemp == null || chatTemp.getConversationId() == null || chatTemp.getStatus() == 7) {

            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
            ChatSession.setActive(false);
            return;
        }
        views.getMessageInput().setText("");
        OpenChatRequest operation = new OpenChatRequest(ChatUtils.getPortalName(), chatTemp.getRequestId(), chatTemp.getConversationId(), chatTemp.getReferenceId());
        operation.start();
    }

    @Override
    public void q1() {
        super.q1();

        // The chat is reloaded from its stored row by pkid so the fields below are current. Status
        // 4 skips the reload.
        if (chat != null && chat.getStatus() != 4 && chat.getPkid() != null && chat.getPkid().length() > 0) {
            ChatUtils.log("UI | ChatFragment | onresume: pkid is not null");
            String queryStr = "SELECT * FROM SIQ_CONVERSATIONS WHERE _id = '" + chat.getPkid() + "'";
            Cursor cursor = null;
            try {
                cursor = a_2.INSTANCE.q(queryStr);
                if (cursor.moveToFirst()) {
                    chat = new Chat(cursor);
                }
            } catch (Exception e2) {
                ChatUtils.logException(e2);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        refreshUi();
        updateChatViews();
        if (chat == null || chat.getStatus() != 4)
            UiUtils.setChatOpen(true, chat != null ? chat.getChatId() : "temp_chid");


        // The receiver for "receivelivechat" is registered only when N() is non-null.
        if (N() != null) // register local broadcast
            LocalBroadcasts.getInstance(N()).registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));

        if (chat != null) {

            // Unless the status is 4, unread is reset to 0, saved, and the badge recount is
            // pushed.
            if (chat.getStatus() != 4) {
                a_2.INSTANCE.l(AppContext.getInstance().getContext().getContentResolver(), com.zoho.livechat.android.provider.b_2.g_2.a, null, null);
                NotificationUtils.clear(V());
                chat.setUnreadCount(0);
                a_2.INSTANCE.z(AppContext.getInstance().getContext().getContentResolver(), chat);


                ChatUtils.updateBadge(AppContext.getInstance().getListener(), AppContext.Badge.getCount());
            }

            if (chat.getStatus() == 2)

                startRetryCountdown(chat.getQueueStartTime(), chat.getQueuePosition());

            // A wait timer takes priority. Its length comes from getWaitCount() ×
            // getWaitInterval(), so 3 × 20 passes 60 to computeWaitTime. Without one, status 2
            // gets no idle countdown. Status 1 and 5 start one only if both the last active time
            // and the threshold are positive.
            if (chat.getStatus() == 1 || chat.getStatus() == 5 || chat.getStatus() == 2) {
                if (chat.hasWaitTimer())

                    startWaitTimer(chat.getWaitEndTime(), ChatUtils.computeWaitTime(chat.getWaitCount() * chat.getWaitInterval()));
                else if (chat.getStatus() != 2) {

                    if (chat.getLastActiveTime() > 0 && ChatUtils.getWaitThreshold() > 0)
                        startCountdown(chat.getLastActiveTime(), ChatUtils.getWaitThreshold());
                }
            }

            // A saved non-empty draft is restored with the cursor set.
            if (chat.getDraft() != null && chat.getDraft().length() > 0)
                setTextWithCursor(views.getMessageInput(), chat.getDraft());
        }
    }

    public void showEmailInputDialog() {
        b_2.a_2 alert = DialogFactory.createBuilder(N());

        final LinearLayout linLayout = new LinearLayout(N());
        linLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final EditText emailInput = new EditText(N());
        emailInput.setTypeface(UiUtils.getTypeface());
        LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 16 dp margins on the left, top and right, none at the bottom.
        inputLayoutParams.setMargins(UiUtils.dpToPx(16), UiUtils.dpToPx(16), UiUtils.dpToPx(16), 0);
        emailInput.setLayoutParams(inputLayoutParams);

        if (AppContext.Visitor.getEmail() != null) {
            setTextWithCursor(emailInput, AppContext.Visitor.getEmail());
        }

        linLayout.addView(emailInput);
        alert.t(linLayout);
        alert.r(StringRes.email_dialog_title);
        alert.o(StringRes.email_dialog_send, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                ChatUtils.hideKeyboard(emailInput);
                final String emails = emailInput.getText().toString();
                boolean isValid = true;
                if (emails.contains(",")) {
                    String[] splitStr = emails.split(",");
                    for (String emailTemp : splitStr) {
                        // Each comma-separated part must be non-blank and contain an address
                        // match. find() accepts a match anywhere inside the part.
                        if (!(emailTemp.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(emailTemp).find())) {
                            isValid = false;
                            break;
                        }
                    }
                } else if (!(emails.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(emails).find())) {

                    isValid = false;
                }

                if (isValid) {
                    b_2.a_2 mAlert = DialogFactory.createBuilder(N());

                    mAlert.i(getString(StringRes.email_confirm_message, emails));

                    mAlert.o(StringRes.email_confirm_send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ArrayList<String> emailsList = new ArrayList<String>();
                            // The list is rebuilt from the raw text at send time, so each part is
                            // sent as typed, without trimming.
                            if (emails.contains(",")) {
                                String[] splitStr = emails.split(",");
                                emailsList.addAll(Arrays.asList(splitStr));
                            } else
                                emailsList.add(emails);

                            SendEmailsRequest operation = new SendEmailsRequest(chat.getChatId(), chat.getVisitorId(), emailsList, ChatFragment.this::handleConversationError);
                            operation.start();
                        }
                    });

                    mAlert.j(StringRes.email_confirm_edit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Edit reopens a fresh input dialog, prefilled again from the stored
                            // visitor email.
                            showEmailInputDialog();


                        }

                    });
                    final b_2 dialog2 = mAlert.a();
                    dialog2.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            dialog2.n(b_2.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(V(), AttrRes.dialog_button_color));
                            dialog2.n(b_2.BUTTON_NEGATIVE).setTextColor(ColorUtils.resolveColor(V(), AttrRes.dialog_button_color));
                        }
                    });

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                    }
                    dialog2.show();
                } else {
                    Toast.makeText(V(), StringRes.invalid_email, Toast.LENGTH_SHORT).show();
                }


            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alert.m(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

        }

        final b_2 dialog = alert.a();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.n(b_2.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(V(), AttrRes.dialog_button_color));

            }
        });


        dialog.show();
        InputMethodManager imm = (InputMethodManager) N().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced up after show() so the email field can be typed into at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Load existing chat
     */
    @Override
    public void loadChat(AgentInfo agent, String chid) {

        if (UiUtils.isConnected()) {
            chat = ChatUtils.getChat(chid);
            // The lookup falls back from chid to "temp_chid", then to "trigger_temp_chid".
            if (chat == null) {
                chat = ChatUtils.getChat("temp_chid");
            }
            if (chat == null) {
                chat = ChatUtils.getChat("trigger_temp_chid");
            }
            // Unlike skipChat, no message time is passed here.
            OperationTask task = new OperationTask(chat, ChatUtils.getVisitorName(), agent.getText(), null);
            task.setListener(ChatFragment.this);
            task.start();
            refreshUi();
        } else {
            Toast.makeText(V(), StringRes.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void r1(Bundle savedInstanceState) {
        super.r1(savedInstanceState);


    }

    public void transferChat(String deptId, String message, String replyMessage) {

        TransferRequest operation = new TransferRequest(message, chat.getVisitorId(), replyMessage, chat.getChatId(), chat.getReferenceId(), ChatFragment.this::handleConversationError);
        operation.execute();
    }

    @Override
    public void onMessageAction(ChatMessage message, int action) {
        showMessageOptions(message);
    }

    @Override
    public void onActionResult(String action, Hashtable values) {
        if (chat != null) {
            if (views != null && views.getMessageInput() != null)
                ChatUtils.hideKeyboard(views.getMessageInput());

            // Status 2 sends the action as a card message and status 6 sends it as text. Any other
            // status ignores the action.
            if (chat.getStatus() == 2) {
                sendCardMessage(action, values);
            } else if (chat.getStatus() == 6) {

                if (ChatUtils.isConsentRequired()) {
                    b_2.a_2 dlg = DialogFactory.createBuilder(N());
                    View dlgView = N().getLayoutInflater().inflate(LayoutRes.consent_dialog, null);
                    dlg.t(dlgView);
                    TextView dialogMessage;
                    dlg.s(getString(StringRes.consent_title));

                    dialogMessage = (TextView) dlgView.findViewById(IdRes.consent_message_text);
                    dialogMessage.setTypeface(UiUtils.getTypeface());
                    dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    String msgStr = getString(StringRes.consent_message);
                    String msgStrLink = getString(StringRes.consent_link);
                    String url = ChatUtils.getPolicyUrl();
                    if (TextUtils.isEmpty(url)) {
                        dialogMessage.setText(msgStr);
                    } else {
                        // The link text follows one space. Both spans run from msgStr.length() + 1
                        // to the end, so they cover only the link. For example, a 12-character
                        // message plus a 6-character link gives the range 13 to 19.
                        final SpannableString spanMessage = new SpannableString(msgStr + " " + msgStrLink);
                        spanMessage.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                ChatUtils.openUrl(url);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                // A fixed fallback colour is used when V() returns null.
                                ds.setColor(V() != null ? ColorUtils.getThemeColor(V()) : -16777216);
                                ds.setUnderlineText(true);
                            }
                        }, msgStr.length() + 1, spanMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanMessage.setSpan(new ForegroundColorSpan(ColorUtils.getThemeColor(N())), msgStr.length() + 1, spanMessage.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        dialogMessage.setText(spanMessage);

                    }


                    dlg.l(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling puts the action text back in the input so the reply is
                            // not lost.
                            setTextWithCursor(views.getMessageInput(), action);

                        }
                    });

                    dlg.o(StringRes.consent_accept, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Consent is saved before the message is sent.
                            saveGdprConsent();
                            sendDirect(action);
                            refreshUi();

                        }
                    });


                    dlg.j(StringRes.consent_decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss() does not run the cancel listener, so declining drops the
                            // action text. Only back or an outside touch restores it to the input.
                            dialog.dismiss();


                        }
                    });
                    final b_2 dialog = dlg.a();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.n(b_2.BUTTON_NEGATIVE).setTextColor(ColorUtils.resolveColor(V(), AttrRes.dialog_button_color));
                            dialog.n(b_2.BUTTON_POSITIVE).setTextColor(ColorUtils.resolveColor(V(), AttrRes.dialog_button_color));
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

    @Override
    public boolean isBackEnabled() {

        try {

            // Cleanup failures are only logged, so back handling always finishes and returns
            // false.
            ChatUtils.clearCurrentChat();
            ChatUtils.triggerEvent("CHATVIEW_CLOSE", chat);

            if (chat != null && chat.getStatus() != 4) {
                chat.setUnreadCount(0);

                // While consent is required, the reset unread count is not saved, but the badge is
                // still updated.
                if (!ChatUtils.isConsentRequired())
                    a_2.INSTANCE.z(AppContext.getInstance().getContext().getContentResolver(), chat);
                ChatUtils.updateBadge(AppContext.getInstance().getListener(), AppContext.Badge.getCount());
            }
            try {
                ChatUtils.hideKeyboard(A0());
            } catch (Exception e1) {
                ChatUtils.logException(e1);
            }

        } catch (Exception ex) {
            ChatUtils.logException(ex);
        }
        if (AppContext.getInstance() != null)
            AppContext.getInstance().getHandler().post(() -> stopSyncHandler());

        return false;
    }

    @Override
    public void onChatAction(AgentInfo agent) {

        // When consent is required, the attachment is sent only after consent is confirmed and
        // saved.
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

    @Override
    public void showOptionsDialog() {

        try {
            // Options are offered only for a chat with status 2.
            if (chat != null && chat.getStatus() == 2) {

                ArrayList selectedArray = OperationHelper.getSelectedItems();

                OptionsDialog dilog = new OptionsDialog(N(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Positive submits the selection and refreshes. Negative only dismisses.
                        // Any other item, such as a list tap, returns without dismissing, so the
                        // dialog stays open.
                        if (item == DialogInterface.BUTTON_POSITIVE) {

                            OperationHelper.submit(chat.getReferenceId(), chat.getChatId(), selectedArray);
                            refreshUi();
                        } else if (item != DialogInterface.BUTTON_NEGATIVE) {
                            return;
                        }
                        dialog.dismiss();

                    }

                });
                dilog.setItems(selectedArray);

                dilog.display();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void onUserInfoChanged(ChatAgent agent) {

        if (agent.getMeta().getInput() != null) {

            String infoType = agent.getMeta().getInput().getName();

            String info = null;

            // A stored name is used only if non-blank. Email and phone need only be non-null.
            if (infoType.equalsIgnoreCase("visitor_name")) {
                String name = UiUtils.getPreferences().getString("livechatname", null);
                if (!ChatUtils.isBlank(name))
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
        Fragment fragment = new ChatDetailsFragment();
        Bundle bundle = new Bundle();
        // The details screen receives the chat id under "chid".
        bundle.putString("chid", chat.getChatId());
        fragment.d2(bundle);
        // The transaction runs only when N() is non-null.
        if (N() != null) {
            FragmentManager fm = N().D();
            FragmentTransaction fragmentTransaction = fm.l();
            fragmentTransaction.o(IdRes.fragment_container, fragment, ChatDetailsFragment.class.getName());
            fragmentTransaction.i();
        }

    }

    private class ChatHandler extends Handler {
        // Updates the elapsed time label every 100 ms and releases the press once the limit is reached
        @Override
        public void handleMessage(Message m) {

            // The loop re-posts itself every 100 ms only while isBusy is set and elapsedTicks is
            // at most maxTicks, so clearing isBusy stops it at the next message.
            if (elapsedTicks <= maxTicks && isBusy) {
                TimeZone zone = TimeZone.getTimeZone("UTC");
                // The label shows the time since lastInputTime formatted as a date in UTC, so no
                // local offset is added to the minute field. For example, 65,430 ms formats as
                // "1:05.430", because SimpleDateFormat does not cut milliseconds to two digits.
                SimpleDateFormat dateFormat = new SimpleDateFormat("m:ss.SS", Locale.getDefault());
                dateFormat.setTimeZone(zone);
                String elapsedTime = dateFormat.format(new Date(System.currentTimeMillis() - lastInputTime));
                views.getRecordTimer().setText(elapsedTime);
                elapsedTicks++;
                messageHandler.sendEmptyMessageDelayed(0, 100);

            }
            // Once the tick limit is reached, a synthetic ACTION_UP goes to the record button, so
            // the press ends through the same path as a real release. It is sent again on each
            // later message while elapsedTicks stays at or above maxTicks.
            if (elapsedTicks >= maxTicks) {
                try {
                    MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);


                    views.getRecordButton().dispatchTouchEvent(upEvent);
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }

            }

        }
    }

    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message m) {
            updateChatViews();
        }
    }

    private class DraftWatcherHandler extends Handler {
        @Override
        public void handleMessage(Message m) {
            // This handler keeps polling every 3 s even before a chat exists, so a draft is picked
            // up as soon as one is set.
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000);
                return;
            }
            String message = views.getMessageInput().getText().toString().trim();
            // The comparison ignores case, so a change of letter case alone never sends a new
            // draft. Clearing the box after typing does send an empty draft.
            if (!inputText.equalsIgnoreCase(message)) {
                DraftSender sender = new DraftSender(chat.getVisitorId(), message, ChatUtils.getSessionId(), chat.getChatId());
                sender.send();
                inputText = message;

            }
            sendEmptyMessageDelayed(0, 3000);
        }
    }


}
