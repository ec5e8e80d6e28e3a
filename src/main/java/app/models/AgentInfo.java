package app.models;

import java.util.Hashtable;

/**
 * An agent or department the visitor can pick, read from a JSON object with keys id, name, text
 * (the message sent when it is picked), online, closed and enabled (true when absent).
 */
public class AgentInfo {
    private final Hashtable<String, Object> data;

    public AgentInfo(Hashtable data) {
        this.data = data != null ? data : new Hashtable<String, Object>();
    }

    public String getId() {
        return ActionPayload.text(data, "id");
    }

    public String getName() {
        return ActionPayload.text(data, "name");
    }

    public String getText() {
        return ActionPayload.text(data, "text");
    }

    public boolean isOnline() {
        return ActionPayload.flag(data, "online");
    }

    public boolean isOffline() {
        return !isOnline();
    }

    public boolean isClosed() {
        return ActionPayload.flag(data, "closed");
    }

    public boolean isEnabled() {
        return !data.containsKey("enabled") || ActionPayload.flag(data, "enabled");
    }

    /**
     * Someone can take the chat: online and not closed.
     */
    public boolean isAvailable() {
        return isOnline() && !isClosed();
    }
}
