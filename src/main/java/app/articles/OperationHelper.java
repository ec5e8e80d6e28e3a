package app.articles;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Hashtable;

import app.chat.messaging.SendMessageThread;
import app.models.Chat;
import app.models.ChatMessage;
import app.models.ChatMessageBuilder;
import app.resources.AppContext;
import app.utils.TimeUtils;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;

/**
 * The options a bot offers to pick several of, and the sending of the visitor's pick.
 */
public class OperationHelper {
    /**
     * The option labels of the latest bot question in the most recently active bot chat (status
     * 2); empty when there is none. The list is the visitor's to narrow down to the picked ones.
     */
    public static ArrayList getSelectedItems() {
        ArrayList<String> labels = new ArrayList<String>();
        ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
        String chatId = null;
        try (Cursor cursor = resolver.query(ChatContracts.ChatsTable.CONTENT_URI, new String[]{"CHATID"}, "STATUS=?", new String[]{"2"}, "LASTMSGTIME DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                chatId = cursor.getString(0);
            }
        }
        ChatMessage question = chatId != null ? ChatUtils.getLastOperatorMessage(chatId) : null;
        if (question != null && question.getPayload() != null) {
            for (Object option : question.getPayload().getOptions()) {
                Object label = option instanceof Hashtable ? ((Hashtable) option).get("label") : option;
                if (label != null) {
                    labels.add(label.toString());
                }
            }
        }
        return labels;
    }

    /**
     * Sends the picked options into the chat as the visitor's reply: their labels joined by ", ",
     * with {"type": "multiple-select", "value": labels, "reference_id": …} as its meta.
     */
    public static void submit(String referenceId, String chatId, ArrayList selected) {
        Chat chat = ChatUtils.getChat(chatId);
        if (chat == null || selected == null || selected.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Object item : selected) {
            text.append(text.length() > 0 ? ", " : "").append(item);
        }
        Hashtable<String, Object> meta = new Hashtable<String, Object>();
        meta.put("type", "multiple-select");
        meta.put("value", new ArrayList<Object>(selected));
        if (referenceId != null) {
            meta.put("reference_id", referenceId);
        }
        long time = TimeUtils.now();
        ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chatId, 2, ChatUtils.getSender(), time, time,
                ChatContracts.MessageStatus.NOTSENT.getValue())
                .setMessage(text.toString())
                .setMessageId(String.valueOf(time))
                .setDisplayName(ChatUtils.getSenderDisplayName())
                .build();
        ArticleProvider.INSTANCE.saveMessage(AppContext.getInstance().getContext().getContentResolver(), message);
        String conversationId = chat.getRemoteChatId() != null ? chat.getRemoteChatId() : chat.getConversationId();
        new SendMessageThread(chatId, message, meta, conversationId).start();
    }
}
