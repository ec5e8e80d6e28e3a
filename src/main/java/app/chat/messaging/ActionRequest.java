package app.chat.messaging;

import java.util.Hashtable;

import app.articles.ChatUtils;
import network.ConnectionMonitor;
import requests.ErrorListener;
import requests.ServiceCall;

/**
 * Asks the service to hand a bot chat over to a person of a department
 * (POST /visitor/v2/{visitor id}/conversations/{id}/actions, type "transfer"). A refusal is told to
 * the listener with the service's message and error code; the chat's new state arrives by a refresh.
 */
public class ActionRequest {
    private final String conversationId;
    private final String department;
    private final String chatId;
    private final ErrorListener listener;

    public ActionRequest(String conversationId, String department, String chatId, ErrorListener listener) {
        this.conversationId = conversationId;
        this.department = department;
        this.chatId = chatId;
        this.listener = listener;
    }

    /**
     * Sends on the service thread.
     */
    public void execute() {
        ConnectionMonitor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                try {
                    Hashtable<String, Object> body = new Hashtable<String, Object>();
                    body.put("type", "transfer");
                    if (department != null) {
                        body.put("department", department);
                    }
                    ServiceCall call = new ServiceCall("POST", "/conversations/" + conversationId + "/actions").setBody(body);
                    call.execute();
                    if (call.isSuccessful()) {
                        ChatRecords.refresh(chatId, conversationId);
                        return;
                    }
                    code = call.getErrorCode();
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
                if (listener != null) {
                    listener.onError("transfer failed", code);
                }
            }
        });
    }
}
