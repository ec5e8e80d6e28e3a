package app.articles;

import java.util.ArrayList;
import java.util.Hashtable;

import app.config.ApiConfig;
import app.models.AgentInfo;
import pex.core.Encoder;

/**
 * The agents and departments a visitor can pick, from setting "departments" (a JSON array of
 * objects with keys id, name, text, online, closed and enabled).
 */
public class CardMapper {
    private static ArrayList<AgentInfo> all() {
        ArrayList<AgentInfo> agents = new ArrayList<AgentInfo>();
        String json = ApiConfig.get("departments");
        Object list = json == null || json.trim().isEmpty() ? null : Encoder.parse(json);
        if (list instanceof ArrayList) {
            for (Object item : (ArrayList) list) {
                if (item instanceof Hashtable) {
                    agents.add(new AgentInfo((Hashtable) item));
                }
            }
        }
        return agents;
    }

    /**
     * The enabled entries, in their order; only those someone can take now when availableOnly,
     * and only the one so named when name is not null.
     */
    public static ArrayList<AgentInfo> getAgents(boolean availableOnly, String name) {
        ArrayList<AgentInfo> agents = new ArrayList<AgentInfo>();
        for (AgentInfo agent : all()) {
            if (agent.isEnabled() && (!availableOnly || agent.isAvailable()) && (name == null || name.equalsIgnoreCase(agent.getName()))) {
                agents.add(agent);
            }
        }
        return agents;
    }

    /**
     * The entry with that id, or null.
     */
    public static AgentInfo findAgent(String id) {
        for (AgentInfo agent : all()) {
            if (agent.getId() != null && agent.getId().equals(id)) {
                return agent;
            }
        }
        return null;
    }

    /**
     * The entry with that name (or else that id), or null.
     */
    public static AgentInfo toAgentInfo(String name) {
        if (name == null) {
            return null;
        }
        for (AgentInfo agent : all()) {
            if (name.equalsIgnoreCase(agent.getName())) {
                return agent;
            }
        }
        return findAgent(name);
    }

    /**
     * The entry with that name (or else that id); a department not in the list is known by its
     * name only, and nobody is known to be there to take its chats.
     */
    public static AgentInfo find(String name) {
        AgentInfo agent = toAgentInfo(name);
        if (agent != null) {
            return agent;
        }
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        if (name != null) {
            data.put("name", name);
        }
        return new AgentInfo(data);
    }

    /**
     * A chat's form data (a JSON object with the same keys) as an entry; empty for none.
     */
    public static AgentInfo parse(String formData) {
        Object data = null;
        if (formData != null && !formData.trim().isEmpty()) {
            try {
                data = Encoder.parse(formData);
            } catch (RuntimeException e) {
                ChatUtils.logException(e);
            }
        }
        return new AgentInfo(data instanceof Hashtable ? (Hashtable) data : null);
    }
}
