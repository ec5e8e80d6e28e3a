package app.chat.listeners;

/**
 * Receives the progress and the end of a file transfer.
 */
public interface TransferListener extends ProgressCallback {
    void onComplete();

    void onFailure();

    void onCancel();
}
