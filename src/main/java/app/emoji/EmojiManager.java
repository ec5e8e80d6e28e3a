package app.emoji;

import android.text.Spannable;
import android.text.SpannableString;

/**
 * Turns message text into the Spannable the chat views show. Emoji are plain Unicode characters
 * that the platform font draws, so the text is kept as it is.
 */
public class EmojiManager {
    private static final EmojiManager instance = new EmojiManager();

    public static EmojiManager getInstance() {
        return instance;
    }

    /**
     * The text as a Spannable; null gives an empty one.
     */
    public Spannable render(String text) {
        return new SpannableString(text == null ? "" : text);
    }
}
