package app.chat.messaging;

import java.util.Hashtable;

import app.articles.ChatUtils;
import pex.core.Encoder;

/**
 * Reads the error code out of an error body of the service, {"error": {"code": n, "message": …}}.
 */
public class ResponseParser {
    /**
     * The body's error code, or -1 when the body is empty, not JSON or carries no code.
     */
    public static int parse(String response) {
        if (response == null || response.trim().isEmpty()) {
            return -1;
        }
        try {
            Object body = Encoder.parse(response);
            if (body instanceof Hashtable) {
                Object error = ((Hashtable) body).get("error");
                if (error instanceof Hashtable && ((Hashtable) error).get("code") != null) {
                    return ChatUtils.toNumber(((Hashtable) error).get("code")).intValue();
                }
            }
        } catch (RuntimeException e) {
            ChatUtils.logException(e);
        }
        return -1;
    }
}
