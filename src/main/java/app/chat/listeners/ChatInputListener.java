package app.chat.listeners;

import app.models.AgentInfo;

/**
 * Starts, skips or loads a chat from the visitor's input.
 */
public interface ChatInputListener {
    void startChat(String message, boolean forceNewChat);

    void skipChat();

    void loadChat(AgentInfo agent, String chatId);
}
