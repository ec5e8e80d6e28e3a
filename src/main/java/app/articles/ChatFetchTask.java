package app.articles;

import android.os.Handler;
import android.os.Looper;

import app.chat.messaging.ChatRecords;
import app.models.Chat;
import app.resources.AppContext;
import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;
import requests.ErrorListener;
import requests.ServiceCall;

/**
 * Fetches a chat's history from the service (GET /visitor/v2/{visitor id}/conversations/{id}/
 * messages?since=…) and stores it; with replace, the chat's stored messages other than its info
 * lines give way to the service's. Then an open chat window is refreshed and onLoaded, if given,
 * runs on the main thread. A failure is told to the error listener with the chat id.
 */
public class ChatFetchTask extends Thread {
    private final String conversationId;
    private final String chatId;
    private final String sessionId;
    private final Runnable onLoaded;
    private final long since;
    private final boolean replace;
    private final ErrorListener errorListener;

    public ChatFetchTask(String conversationId, String chatId, String sessionId, Runnable onLoaded, long since, boolean replace, ErrorListener errorListener) {
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.sessionId = sessionId;
        this.onLoaded = onLoaded;
        this.since = since;
        this.replace = replace;
        this.errorListener = errorListener;
    }

    @Override
    public void run() {
        int code = -1;
        try {
            Chat chat = ChatUtils.getChat(chatId);
            String id = chat != null && chat.getRemoteChatId() != null ? chat.getRemoteChatId() : conversationId;
            if (chat != null && id != null) {
                String path = "/conversations/" + id + "/messages?since=" + since;
                if (sessionId != null) {
                    path += "&session_id=" + sessionId;
                }
                ServiceCall call = new ServiceCall("GET", path);
                call.execute();
                if (call.isSuccessful()) {
                    // Stored on the main thread, so a window there never reads the chat between
                    // the delete and the save.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (replace) {
                            ArticleProvider.INSTANCE.deleteRows(AppContext.getInstance().getContext().getContentResolver(),
                                    ChatContracts.MessagesTable.CONTENT_URI, "CHATID=? AND TYPE<>?", new String[]{chatId, "5"});
                        }
                        ChatRecords.saveMessages(chat, call.getList());
                        ChatRecords.refresh(chatId, conversationId);
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                    });
                    return;
                }
                code = call.getErrorCode();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        if (errorListener != null) {
            errorListener.onError(chatId, code);
        }
    }
}
