/*
 * Gives the module's code fixed names for theme attribute ids, each field copying its R.attr
 * value. These are attribute ids, not colours or drawables. A caller resolves one against a
 * Context's theme, as BackgroundHelper does through ColorUtils.getAttrColor or
 * DrawableUtils.getDrawable does, so the result depends on which theme that context carries.
 */
package app.resources;

/**
 * Theme attributes, one per name the code resolves.
 */
public final class AttrRes {
    /**
     * Field names keep each attribute's own spelling, snake_case or camelCase, so a field maps to
     * its attribute by name alone.
     */
    public static final int dialog_button_color = R.attr.dialog_button_color;
    public static final int accent_color = R.attr.accent_color;
    public static final int arrow_color = R.attr.arrow_color;
    /**
     * From here the attachment fields come in pairs that differ only by an Incoming or Outgoing
     * suffix, one value per message direction.
     */
    public static final int attachmentActionBackgroundColorIncoming = R.attr.attachmentActionBackgroundColorIncoming;
    public static final int attachmentActionBackgroundColorOutgoing = R.attr.attachmentActionBackgroundColorOutgoing;
    public static final int attachmentActionIconColorIncoming = R.attr.attachmentActionIconColorIncoming;
    public static final int attachmentActionIconColorOutgoing = R.attr.attachmentActionIconColorOutgoing;
    public static final int attachmentBubbleColorIncoming = R.attr.attachmentBubbleColorIncoming;
    public static final int attachmentBubbleColorOutgoing = R.attr.attachmentBubbleColorOutgoing;
    public static final int attachmentCaptionBackgroundColor = R.attr.attachmentCaptionBackgroundColor;
    public static final int attachmentDividerColorIncoming = R.attr.attachmentDividerColorIncoming;
    public static final int attachmentDividerColorOutgoing = R.attr.attachmentDividerColorOutgoing;
    public static final int attachmentExtensionColorIncoming = R.attr.attachmentExtensionColorIncoming;
    public static final int attachmentExtensionColorOutgoing = R.attr.attachmentExtensionColorOutgoing;
    public static final int attachmentNameColorIncoming = R.attr.attachmentNameColorIncoming;
    public static final int attachmentNameColorOutgoing = R.attr.attachmentNameColorOutgoing;
    public static final int attachmentSizeColorIncoming = R.attr.attachmentSizeColorIncoming;
    public static final int attachmentSizeColorOutgoing = R.attr.attachmentSizeColorOutgoing;
    public static final int cardOptionBackgroundColor = R.attr.cardOptionBackgroundColor;
    public static final int chip_icon_color = R.attr.chip_icon_color;
    public static final int chip_stroke_color = R.attr.chip_stroke_color;
    public static final int input_background_color = R.attr.input_background_color;
    public static final int option_text_color = R.attr.option_text_color;
    public static final int summary_background_color = R.attr.summary_background_color;
}
