package app.articles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import app.config.ApiConfig;
import app.resources.R;
import app.utils.UiUtils;

/**
 * Colours of the theme and the shapes painted with them.
 */
public class ColorUtils {
    public static Drawable createRoundedDrawable(int shape, int fillColor, int radius, int strokeColor, int strokeWidth) {
        return createRoundedBackground(shape, fillColor, radius, strokeWidth, strokeColor);
    }

    /**
     * A shape (GradientDrawable.RECTANGLE or OVAL) filled with a colour, with rounded corners
     * (pixels) and a stroke drawn only when its width (pixels) is above 0.
     */
    public static GradientDrawable createRoundedBackground(int shape, int fillColor, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    public static Drawable createShapeBackground(int shape, int fillColor, int radius, int strokeWidth, int strokeColor) {
        return createRoundedBackground(shape, fillColor, radius, strokeWidth, strokeColor);
    }

    public static Drawable getRoundedBackground(int shape, int fillColor, int radius, int strokeWidth, int strokeColor) {
        return createRoundedBackground(shape, fillColor, radius, strokeWidth, strokeColor);
    }

    public static Drawable getRoundedBackground(int shape, int fillColor) {
        return createShape(shape, fillColor);
    }

    /**
     * A shape filled with one colour, without corners or stroke.
     */
    public static GradientDrawable createShape(int shape, int fillColor) {
        return createRoundedBackground(shape, fillColor, 0, 0, 0);
    }

    /**
     * A rectangle filled with one colour, its corners rounded by the given dp.
     */
    public static Drawable createDrawable(int radiusDp, int fillColor) {
        return createRoundedBackground(GradientDrawable.RECTANGLE, fillColor, UiUtils.dpToPx(radiusDp), 0, 0);
    }

    /**
     * The colour of a colour resource, or of a theme attribute; an attribute that names a colour
     * list gives that list's default colour.
     */
    public static int getColor(Context context, int id) {
        if (isColorResource(context, id)) {
            return ContextCompat.getColor(context, id);
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(id, value, true);
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    private static boolean isColorResource(Context context, int id) {
        try {
            return "color".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr);
    }

    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr);
    }

    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr);
    }

    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr);
    }

    public static int getAccentColor(Context context) {
        return getAttrColor(context, R.attr.colorAccent);
    }

    public static int getPrimaryColor(Context context) {
        return getColor(context, R.attr.colorPrimary);
    }

    /**
     * The colour icons take beside option text: the theme's primary text colour.
     */
    public static int getIconTint(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * "DARK" when the theme's background colour is dark, else "LIGHT".
     */
    public static String getThemeName(Context context) {
        return Color.luminance(getColor(context, android.R.attr.colorBackground)) < 0.5f ? "DARK" : "LIGHT";
    }

    /**
     * How option chips are laid out: "VERTICAL" wraps them in rows, "HORIZONTAL" puts them in
     * one scrolling line.
     */
    public static String getLayoutOrientation(Context context) {
        return ApiConfig.get("options_orientation");
    }

    /**
     * 1 when the typing indicator shows its label beside the dots, 0 for the dots alone.
     */
    public static int getTypingLabelMode(Context context) {
        return Integer.parseInt(ApiConfig.get("typing_label_mode"));
    }
}
