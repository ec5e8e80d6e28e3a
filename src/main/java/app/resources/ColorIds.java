package app.resources;

/**
 * Colours, one per name the code uses.
 */
public final class ColorIds {
    public static final int dialogButtonText = R.color.dialogButtonText;
    public static final int previewSendBackground = R.color.previewSendBackground;
}
