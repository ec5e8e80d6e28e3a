/*
 * Sends one chat message to a conversation's messages endpoint on its own thread and mirrors each
 * step into the local messages table. run() posts only when a conversation id is set: it marks the
 * message in progress, writes the body, then marks it sent on a 204 reply or failed otherwise, and
 * any exception also marks it failed. Each status change updates the row for the message's client
 * id and broadcasts a chat refresh. An error that parses to the conversation-already-ended code
 * starts a restart thread with the chat's restart payload.
 */
package app.chat.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import app.articles.ChatUtils;
import app.articles.ConversationRestartThread;
import broadcast.LocalBroadcasts;
import pex.core.Encoder;
import app.functions.Listener;
import app.models.ChatMessage;
import app.config.ApiConfig;
import app.network.ErrorCode;
import app.resources.AppContext;
import util.StreamUtils;
import com.zoho.livechat.android.provider.ChatContracts;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

public class SendMessageThread extends Thread {

    private String chatId;
    private String conversationId;
    private ChatMessage message;
    /**
     * Raw table of extra data, serialized into the body's "meta" field only when non-null.
     */
    private Hashtable meta;

    public SendMessageThread(String chatId, ChatMessage message, Hashtable meta, String conversationId) {
        this.chatId = chatId;
        this.message = message;
        this.meta = meta;
        this.conversationId = conversationId;
    }

    /**
     * Writes the status value into STATUS for rows whose MSGID matches, then sends a "refreshchat"
     * local broadcast carrying the chat id so listeners reload the chat. It runs for every
     * transition, including from the catch block.
     */
    private void updateMessageStatus(String msgId, ChatContracts.MessageStatus status) {
        ContentResolver contentResolver = AppContext.getInstance().getContext().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("STATUS", status.getValue());

        contentResolver.update(ChatContracts.MessagesTable.CONTENT_URI, values,
                "MSGID=?", new String[]{msgId});

        Intent broadcastIntent = new Intent("receivelivechat");
        broadcastIntent.putExtra("message", "refreshchat");
        broadcastIntent.putExtra("chid", chatId);
        LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(broadcastIntent);

    }

    /**
     * Handed to the restart thread as a method reference, so the listener is looked up only when
     * that thread calls it.
     */
    private static Listener getListener() {
        return Listener.INSTANCE;
    }

    @Override
    public void run() {

        // A null conversation id skips everything, leaving the stored status unchanged.
        try {

            /**
             * CHECK current Conversations associated with Chat id and call send message api
             */


            if (conversationId != null) {
                /**
                 * if conversations available for the concerned chat,
                 * prepare conversation based send message api request
                 * and send the message. and based on the response from the API,
                 * reset the conversation, if conversation already ended.
                 */
                String path = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/messages", ChatUtils.getSender(), conversationId);


                ChatUtils.log("Conversation SendMessage | API call");
                // Request properties below must be set before getOutputStream, which connects and
                // fixes the headers.
                HttpURLConnection conversationHttpConnection = (HttpURLConnection) new URL(path).openConnection();
                conversationHttpConnection.setRequestMethod("POST");
                // The JDK's connection (the host's under Robolectric) refuses a body without it.
                conversationHttpConnection.setDoOutput(true);
                conversationHttpConnection.addRequestProperty("X-SIQ-Channel", "android");
                conversationHttpConnection.addRequestProperty("Content-Type", "application/json");
                conversationHttpConnection.addRequestProperty("X-Mobilisten-Version", "" + ChatUtils.getAppVersionCode());
                conversationHttpConnection.setRequestProperty("X-Mobilisten-Version-Name", ChatUtils.getAppVersionName());
                conversationHttpConnection.setRequestProperty("X-Mobilisten-Platform", ChatUtils.getPlatform());


                // Set before the body is written, so if the write throws, the catch block replaces
                // this with FAILURE.
                updateMessageStatus(this.message.getMessageId(), ChatContracts.MessageStatus.ONPROGRESS);


                HashMap<String, String> body = new HashMap<>();
                body.put("text", this.message.getMessage());
                body.put("client_message_id", this.message.getMessageId());

                // session_id is sent only when a session exists.
                if (ChatUtils.getSessionId() != null) {
                    body.put("session_id", ChatUtils.getSessionId());
                }

                if (meta != null) {
                    body.put("meta", Encoder.serialize(this.meta));
                }

                StreamUtils.write(conversationHttpConnection.getOutputStream(), body);

                // Reading the code waits for the server's reply to the written body.
                int responseCode = conversationHttpConnection.getResponseCode();
                ChatUtils.log("Conversation SendMessage | status code: " + responseCode);

                // Only 204 counts as success, so a 200 or 201 reply is also stored as FAILURE.
                if (responseCode != 204) {


                    updateMessageStatus(this.message.getMessageId(), ChatContracts.MessageStatus.FAILURE);

                    // The error body is parsed into a numeric code and compared with the
                    // conversation-already-ended code.
                    String response = StreamUtils.readString(conversationHttpConnection.getErrorStream());
                    int errorCode = ResponseParser.parse(response);
                    if (errorCode == ErrorCode.CONVERSATION_ALREADY_ENDED.code) {
                        // Started without waiting, so run() ends while the restart proceeds on its
                        // own thread.
                        ConversationRestartThread restartThread = new ConversationRestartThread(ChatUtils.getAppKey(), ChatUtils.getAppSecret(), SendMessageThread::getListener);
                        restartThread.setPayload(ChatUtils.getRestartPayload(this.chatId));
                        restartThread.start();
                    }

                } else {
                    updateMessageStatus(this.message.getMessageId(), ChatContracts.MessageStatus.SENT);
                }


            }


        } catch (Exception e) {
            // Covers connection, write, read and parse errors alike: the message is marked failed
            // and the exception logged, not rethrown.
            updateMessageStatus(this.message.getMessageId(), ChatContracts.MessageStatus.FAILURE);
            ChatUtils.logException(e);
        }

    }
}
