/*
 * Runs as a thread that resolves the chat's conversation, posts the trimmed addresses and then
 * always broadcasts the outcome, even when no call could be made.
 */
package requests;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.messaging.ChatRecords;
import app.models.Chat;

/**
 * Has the service email the chat's transcript to the given addresses
 * (POST /visitor/v2/{visitor id}/conversations/{id}/transcript). Whether it was sent reaches an open
 * chat window as a "refreshchat" broadcast with "sentmail"; an error of the service also goes to the
 * listener with the chat id.
 */
public class SendEmailsRequest extends Thread {
    private final String chatId;
    private final String visitorId;
    private final ArrayList<String> emails;
    private final ErrorListener listener;

    public SendEmailsRequest(String chatId, String visitorId, ArrayList<String> emails, ErrorListener listener) {
        this.chatId = chatId;
        this.visitorId = visitorId;
        this.emails = emails;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean sent = false;
        // These defaults stand when the chat or its conversation is missing or the call throws:
        // the broadcast reports false and the listener stays quiet.
        int code = -1;
        try {
            Chat chat = ChatUtils.getChat(chatId);
            // The service's own id is preferred; the local conversation id is used only when the
            // chat has none.
            String conversationId = chat != null ? (chat.getRemoteChatId() != null ? chat.getRemoteChatId() : chat.getConversationId()) : null;
            if (conversationId != null) {
                ArrayList<String> addresses = new ArrayList<String>();
                for (String email : emails) {
                    addresses.add(email.trim());
                }
                Hashtable<String, Object> body = new Hashtable<String, Object>();
                body.put("emails", addresses);
                String owner = visitorId != null ? visitorId : ChatUtils.getSender();
                ServiceCall call = new ServiceCall("POST", owner, "/conversations/" + conversationId + "/transcript").setBody(body);
                call.execute();
                sent = call.isSuccessful();
                // Stays -1 after a successful call, which has no error code.
                code = call.getErrorCode();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chatId);
        intent.putExtra("sentmail", sent);
        ChatRecords.send(intent);
        // The listener hears only of failures for which the service returned an error code, not of
        // exceptions or a missing chat.
        if (!sent && code != -1 && listener != null) {
            listener.onError(chatId, code);
        }
    }
}
