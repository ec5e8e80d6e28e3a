package app.network;

/**
 * Error codes the service puts in an error body ({"error": {"code": …}}) that the module acts on.
 */
public enum ErrorCode {
    CONVERSATION_ALREADY_ENDED(1301),
    INVALID_CONVERSATION_ID(1302),
    NO_ONLINE_USER_IN_DEPARTMENT(1303),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1304);

    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }
}
