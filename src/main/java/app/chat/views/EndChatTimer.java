package app.chat.views;

import android.os.CountDownTimer;

import app.chat.listeners.ChatUiListener;

/**
 * Counts down the end of a chat: each second reports the whole seconds left through onTick, and
 * the end tells the listener the timer has run out through onTimerReset.
 */
public class EndChatTimer extends CountDownTimer {
    private ChatUiListener listener;

    public EndChatTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(ChatUiListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTick((int) ((millisUntilFinished + 999) / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onTimerReset();
        }
    }
}
