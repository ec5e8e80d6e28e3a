package app.articles;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * The movement method that makes links in message texts clickable.
 */
public class MovementUtils {
    public static MovementMethod getLinkMovementMethod() {
        return LinkMovementMethod.getInstance();
    }
}
