package app.resources;

/**
 * A custom action handed to the host app when the visitor presses its button: the card it sits
 * on, the button's name and label, and the name of the action to run.
 */
public class ActionRequest {
    public final String cardId;
    public final String name;
    public final String label;
    public final String clientActionName;

    public ActionRequest(String cardId, String name, String label, String clientActionName) {
        this.cardId = cardId;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
    }
}
