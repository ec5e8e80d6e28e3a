package app.chat.views;

import android.os.CountDownTimer;

import app.chat.listeners.ChatUiListener;

/**
 * Counts down the seconds before an idle chat is ended: each second reports the whole seconds left
 * through onTick, and the end hides the countdown.
 */
public class Composer extends CountDownTimer {
    private ChatUiListener listener;

    public Composer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(ChatUiListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            // Rounded up, so a tick with 29.4 s left shows 30.
            listener.onTick((int) ((millisUntilFinished + 999) / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.hideCountdown();
        }
    }
}
