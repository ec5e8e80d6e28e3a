package app.chat.listeners;

/**
 * Marks a listener for the events of an open chat window; the events themselves come through
 * ChatUiListener, ChatCallback and ChatInputListener.
 */
public interface ChatEventListener {
}
