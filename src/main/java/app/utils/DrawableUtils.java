/*
 * Lets one call take either a DrawableRes id or an AttrRes attribute id, resolving the attribute
 * through the context's theme.
 */
package app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Drawables of the module, given either as a drawable resource or as a theme attribute that
 * names one.
 */
public class DrawableUtils {
    public static Drawable getDrawable(Context context, int id) {
        if (isAttribute(context, id)) {
            TypedValue value = new TypedValue();
            // A missing attribute, or one holding an inline value with no resource behind it
            // (resourceId 0), gives null.
            if (!context.getTheme().resolveAttribute(id, value, true) || value.resourceId == 0) {
                return null;
            }
            id = value.resourceId;
        }
        return AppCompatResources.getDrawable(context, id);
    }

    private static boolean isAttribute(Context context, int id) {
        try {
            // Ids the resources don't know count as plain drawables.
            return "attr".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
