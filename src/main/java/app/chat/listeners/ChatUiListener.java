package app.chat.listeners;

/**
 * Receives the ticks of the chat window's timers and asks it to reload the chat.
 */
public interface ChatUiListener {
    /**
     * A second of the end-of-chat countdown; seconds is what is left.
     */
    void onTick(int seconds);

    void hideCountdown();

    void onTimeUpdate(long millis);

    void onWaitingTimeUpdate(long millis);

    void onWaitingExpired();

    void onTimerReset();

    void refreshChat();
}
