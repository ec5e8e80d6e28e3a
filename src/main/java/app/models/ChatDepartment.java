package app.models;

import java.util.Hashtable;

/**
 * The department a chat goes to, read from a JSON object with keys id, name, message (its
 * greeting) and type ("conversation" for a conversation department).
 */
public class ChatDepartment {
    private final Hashtable<String, Object> data;

    public ChatDepartment(Hashtable data) {
        this.data = data != null ? data : new Hashtable<String, Object>();
    }

    public String getId() {
        return ActionPayload.text(data, "id");
    }

    public String getName() {
        return ActionPayload.text(data, "name");
    }

    public String getMessage() {
        return ActionPayload.text(data, "message");
    }

    public String getType() {
        return ActionPayload.text(data, "type");
    }
}
