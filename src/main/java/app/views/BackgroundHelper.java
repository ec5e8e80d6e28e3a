package app.views;

import android.view.View;

import app.articles.ColorUtils;

/**
 * Paints a view with a colour of the theme.
 */
public class BackgroundHelper {
    public static void applyBackground(View view, int attr) {
        view.setBackgroundColor(ColorUtils.getAttrColor(view.getContext(), attr));
    }
}
