package app.chat.views;

import android.os.CountDownTimer;

import app.chat.listeners.ChatUiListener;

/**
 * Waits out the time a chat may stay without an answer: each second reports the time left through
 * onTimeUpdate, and the end asks the listener to reload the chat from the service.
 */
public class EndWaitingTimer extends CountDownTimer {
    private ChatUiListener listener;

    public EndWaitingTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(ChatUiListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTimeUpdate(millisUntilFinished);
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.refreshChat();
        }
    }
}
