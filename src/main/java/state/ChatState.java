package state;

import java.io.File;

/**
 * State of the chat window that outlives one fragment: a value kept for the next start, an image
 * waiting to be shared, and whether the visitor has already asked to close the chat.
 */
public class ChatState {
    /** Whether {@link #pending} survives the next start of the chat window. */
    public static boolean keepPending = false;
    public static Object pending = null;
    /** Whether {@link #pendingImage} still waits to be sent. */
    public static boolean hasPendingImage = false;
    public static File pendingImage = null;
    /** Set by the first close request; a second one finishes the chat window. */
    public static boolean closeRequested = false;
}
