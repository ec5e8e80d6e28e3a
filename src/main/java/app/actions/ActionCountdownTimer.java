package app.actions;

import android.os.CountDownTimer;

import com.zoho.livechat.android.listeners.LoaderTimerListener;

import app.resources.ActionEntry;

/**
 * Counts down the time a custom action may take and tells its listener each tick and, when the
 * time runs out, which entry timed out.
 */
public class ActionCountdownTimer extends CountDownTimer {
    private final ActionEntry entry;
    private LoaderTimerListener listener;

    public ActionCountdownTimer(long millisInFuture, long countDownInterval, ActionEntry entry) {
        super(millisInFuture, countDownInterval);
        this.entry = entry;
    }

    public void setListener(LoaderTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTick((int) millisUntilFinished);
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onFinish(entry);
        }
    }
}
