package app.articles;

/**
 * A helper the chat window keeps a reference to; it offers nothing the window calls yet.
 */
public class ChatHelper {
}
