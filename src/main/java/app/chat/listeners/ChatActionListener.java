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

    void onSuggestionSelected(String text, Hashtable data);

    void onChipSelected(String text, boolean isFirst);

    void onOptionSelected(String text, Hashtable data);

    void onActionSelected(String id, Hashtable data);

    void onDropdownSelected(String text, Hashtable data);

    void onFormValueSelected(String text, Hashtable data);

    void sendMessage(String text, Hashtable data);

    void handleCardAction(String text, Hashtable data);

    void onActionResult(String action, Hashtable values);

    void onChatAction(AgentInfo agent);

    void showOptionsDialog();

    void onUserInfoChanged(ChatAgent agent);
}
