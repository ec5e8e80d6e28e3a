/*
 * Holds the layout ids the module inflates, under field names that can differ from the layout file
 * names, such as articlesContainer for articles_container. Callers use the field, so renaming a
 * layout file means changing only the R.layout reference on the right. A reference left stale
 * fails at compile time rather than at inflation.
 */
package app.resources;

/**
 * Layouts, one per name the code inflates.
 */
public final class LayoutRes {
    public static final int articlesContainer = R.layout.articles_container;
    public static final int homeArticles = R.layout.home_articles;
    public static final int categoryArticles = R.layout.category_articles;
    public static final int listItem = R.layout.list_item;
    public static final int article = R.layout.article;
    public static final int attachmentPreview = R.layout.attachment_preview;
    public static final int chatFragment = R.layout.chat_fragment;
    public static final int consentDialog = R.layout.consent_dialog;
    public static final int dialogWithLink = R.layout.dialog_with_link;
    public static final int messageDialog = R.layout.message_dialog;
    public static final int messageOptions = R.layout.message_options;
    public static final int chatActivity = R.layout.chat_activity;
    /**
     * From action_item to selected_chip, several fields keep the file's snake_case name, unlike
     * the camelCase fields around them.
     */
    public static final int action_item = R.layout.action_item;
    public static final int action_list_item = R.layout.action_list_item;
    public static final int carousel_list_item = R.layout.carousel_list_item;
    public static final int chip = R.layout.chip;
    public static final int dropdown_dialog = R.layout.dropdown_dialog;
    public static final int dropdown_option_item = R.layout.dropdown_option_item;
    public static final int formOption = R.layout.form_option;
    public static final int itemActionButton = R.layout.item_action_button;
    public static final int itemActionCard = R.layout.item_action_card;
    public static final int itemDropdownOption = R.layout.item_dropdown_option;
    public static final int link_item = R.layout.link_item;
    public static final int selected_chip = R.layout.selected_chip;
    /**
     * The chat message rows follow. The message, attachment and audio rows each have one layout
     * plus one ending in Outgoing, while the card, action, choice, carousel, dropdown, typing and
     * info rows have a single layout.
     */
    public static final int chatMessageIncoming = R.layout.chat_message_incoming;
    public static final int chatMessageOutgoing = R.layout.chat_message_outgoing;
    public static final int chatAttachmentRow = R.layout.chat_attachment_row;
    public static final int chatAttachmentRowOutgoing = R.layout.chat_attachment_row_outgoing;
    public static final int chatAudioRow = R.layout.chat_audio_row;
    public static final int chatAudioRowOutgoing = R.layout.chat_audio_row_outgoing;
    public static final int chatSimpleActionRow = R.layout.chat_simple_action_row;
    public static final int chatCardsRow = R.layout.chat_cards_row;
    public static final int chatActionCardRow = R.layout.chat_action_card_row;
    public static final int chatArticleRow = R.layout.chat_article_row;
    public static final int chatBotActionRow = R.layout.chat_bot_action_row;
    public static final int chatChoiceRow = R.layout.chat_choice_row;
    public static final int chatCarouselRow = R.layout.chat_carousel_row;
    public static final int chatDropdownRow = R.layout.chat_dropdown_row;
    public static final int chatFormDropdownRow = R.layout.chat_form_dropdown_row;
    public static final int chatTypingRow = R.layout.chat_typing_row;
    public static final int chatInfoRow = R.layout.chat_info_row;
    public static final int optionsFragment = R.layout.options_fragment;
}
