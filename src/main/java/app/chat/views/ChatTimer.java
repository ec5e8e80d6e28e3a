package app.chat.views;

import android.os.CountDownTimer;

import app.chat.listeners.ChatUiListener;

/**
 * Counts down a queued chat's expected wait: each second reports the time left through
 * onWaitingTimeUpdate, and the end through onWaitingExpired.
 */
public class ChatTimer extends CountDownTimer {
    private ChatUiListener listener;

    public ChatTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(ChatUiListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onWaitingTimeUpdate(millisUntilFinished);
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onWaitingExpired();
        }
    }
}
