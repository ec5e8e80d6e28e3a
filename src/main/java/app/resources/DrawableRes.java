/*
 * Drawable ids the module sets, under the names its code uses.
 */
package app.resources;

/**
 * Drawables, one per name the code sets.
 */
public final class DrawableRes {
    public static final int dialog_background = R.drawable.dialog_background;
    /**
     * The ic_ prefix belongs only to the field; it resolves to R.drawable.cancel.
     */
    public static final int ic_cancel = R.drawable.cancel;
    public static final int ic_download = R.drawable.download;
    public static final int ic_file = R.drawable.ic_file;
    public static final int ic_file_open = R.drawable.ic_file_open;
    public static final int ic_retry = R.drawable.retry;
}
