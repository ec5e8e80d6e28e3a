/*
 * Holds the visitor's answer in three final fields and sends it on each execute call as a
 * fire-and-forget POST. The caller gets no result back, and a failed call is only logged.
 */
package app.chat.messaging;

import java.util.Hashtable;

import app.articles.ChatUtils;
import network.ConnectionMonitor;
import requests.ServiceCall;

/**
 * Answers the service's offer to translate a chat: whether the visitor accepts its translation
 * into the language (POST /visitor/v2/{visitor id}/translation).
 */
public class TranslationTask {
    private final String sessionId;
    private final String language;
    private final boolean accepted;

    public TranslationTask(String sessionId, String language, boolean accepted) {
        this.sessionId = sessionId;
        this.language = language;
        this.accepted = accepted;
    }

    /**
     * Sends on the service thread.
     */
    public void execute() {
        ConnectionMonitor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> body = new Hashtable<String, Object>();
                    // Hashtable rejects null values, so a null session id or language is left out
                    // of the body.
                    if (sessionId != null) {
                        body.put("session_id", sessionId);
                    }
                    if (language != null) {
                        body.put("language", language);
                    }
                    // The accepted flag is always sent, whether it is true or false.
                    body.put("accepted", accepted);
                    // The response is never read. Any exception from building or sending the call
                    // lands in the catch below and is only logged.
                    new ServiceCall("POST", "/translation").setBody(body).execute();
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        });
    }
}
