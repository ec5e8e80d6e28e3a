package app.chat.listeners;

/**
 * Receives the progress of a transfer: the percentage done and the estimated seconds left (-1
 * while unknown).
 */
public interface ProgressCallback {
    void onProgress(int percentage, int timeRemaining);
}
