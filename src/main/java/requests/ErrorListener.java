package requests;

/**
 * Told that a call to the service failed: about what (a chat id or a message) and the error code of
 * the service's answer (-1 when it gave none).
 */
public interface ErrorListener {
    void onError(String subject, int code);
}
