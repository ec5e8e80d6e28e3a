package app.chat.listeners;

import java.util.Hashtable;

import app.models.AgentInfo;
import app.models.ChatAgent;

/**
 * Receives the visitor's answers to bot and agent messages: picked agents, chips, options and form
 * values, each with the text to show and, where given, the data to send with it.
 */
public interface ChatActionListener {
    void onAgentSelected(AgentInfo agent);

    void onActionCardClicked();

    void onChipSelected(String text, boolean isFirst);

    void onActionSelected(String id, Hashtable data);

    /**
     * Sends the visitor's pick (a suggestion, option, skip, dropdown or form value) as the reply.
     */
    void sendMessage(String text, Hashtable data);

    void handleCardAction(String text, Hashtable data);

    void onActionResult(String action, Hashtable values);

    void onChatAction(AgentInfo agent);

    void showOptionsDialog();

    void onUserInfoChanged(ChatAgent agent);
}
