/*
 * Text styles the module applies: an Incoming and an Outgoing variant each of duration and message
 * text.
 */
package app.resources;

/**
 * Styles, one per name the code applies.
 */
public final class StyleRes {
    public static final int durationIncoming = R.style.durationIncoming;
    public static final int durationOutgoing = R.style.durationOutgoing;
    public static final int messageTextIncoming = R.style.messageTextIncoming;
    public static final int messageTextOutgoing = R.style.messageTextOutgoing;
}
