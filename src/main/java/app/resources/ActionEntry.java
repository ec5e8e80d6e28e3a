package app.resources;

import app.actions.ActionCountdownTimer;

/**
 * The state of one custom action button of a message, kept in ActionCache under the message's id:
 * whether its action is still in progress (since startTime), and the status ("success",
 * "failure" or "timeout") and message the answer gave.
 */
public class ActionEntry {
    /** The id of the message the button belongs to. */
    public String chatId;
    public String cardId;
    public String name;
    public String label;
    public String clientActionName;
    public boolean inProgress;
    public String status;
    public String statusMessage;
    public long startTime;
    public ActionCountdownTimer timer;

    public ActionEntry(String chatId, String cardId, String name, String label, String clientActionName, boolean inProgress, String status, String statusMessage, long startTime, ActionCountdownTimer timer) {
        this.chatId = chatId;
        this.cardId = cardId;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
        this.inProgress = inProgress;
        this.status = status;
        this.statusMessage = statusMessage;
        this.startTime = startTime;
        this.timer = timer;
    }
}
