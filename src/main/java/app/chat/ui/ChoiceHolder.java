/*
 * Renders a chat bubble showing a message's text, an optional rounded thumbnail or video preview,
 * and, for the latest message only, a row of tappable option chips built from the payload's input
 * options. bindMessage resets the per-message selection state, lays out these pieces and builds
 * one chip per option through createOptionView. When viewType is 9, a chip tap sends that option
 * as a message at once. Otherwise taps toggle entries in selectedValues (plain string options) or
 * selectedItems (map options with an id), and dim or enable the submit button. The submit button
 * routes to this class's onClick, which joins the chosen texts and sends them with serialized
 * metadata through the ChatActionListener.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.StringRes;

import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;

import app.utils.UiUtils;
import app.images.ImageLoader;
import pex.core.Encoder;
import app.chat.display.ChatDisplay;
import app.models.ActionPayload;
import app.models.Chat;
import app.models.ChatMessage;

import java.util.ArrayList;
import java.util.Hashtable;

public class ChoiceHolder extends ChatViewHolder implements View.OnClickListener {
    /**
     * Receives sendMessage calls both for instant chip taps and for submitted selections; the same
     * listener is also handed to the superclass.
     */
    private ChatActionListener chatActionListener;
    private ImageView thumbnailView;
    private TextView titleView;
    private LinearLayout container;
    private FlowLayout optionsLayout;
    private RelativeLayout videoOverlay, videoPlayArea;
    private LinearLayout submitButton;
    private TextView submitText;
    /**
     * Chosen texts for options given as plain strings; cleared on every bind so a reused holder
     * starts with nothing selected.
     */
    private ArrayList<String> selectedValues = new ArrayList<>();
    /**
     * Chosen options given as maps, each stored as a new table of id and text and matched back to
     * its chip by case-insensitive text.
     */
    private ArrayList<Hashtable<String, String>> selectedItems = new ArrayList<>();

    private ActionHandler clickCallback;

    private ImageView playIcon;

    private int viewType;
    /**
     * Becomes true once any option in the current payload is a Hashtable, and decides whether
     * onClick sends selectedItems or selectedValues.
     */
    private boolean hasIdItems = false;

    public ChoiceHolder(View itemView, boolean isIncoming, ChatActionListener listener, int viewType, ActionHandler clickActionListener) {
        super(itemView, isIncoming);
        super.setListener(listener);

        this.chatActionListener = listener;
        this.viewType = viewType;
        this.clickCallback = clickActionListener;

        container = itemView.findViewById(IdRes.choice_container);
        container.setOnClickListener(null);
        thumbnailView = itemView.findViewById(IdRes.choice_image);
        titleView = itemView.findViewById(IdRes.choice_text);
        titleView.setTypeface(UiUtils.getBodyTypeface());
        enableLinks(titleView);

        optionsLayout = itemView.findViewById(IdRes.choice_options);
        videoOverlay = itemView.findViewById(IdRes.video_overlay);
        videoPlayArea = itemView.findViewById(IdRes.video_play_area);
        playIcon = itemView.findViewById(IdRes.video_play_icon);

        submitButton = itemView.findViewById(IdRes.submit_button);
        // Tints the submit button's existing background drawable with a resolved color, keeping
        // the drawable's shape through SRC_ATOP.
        submitButton.getBackground().setColorFilter(ColorUtils.getColor(submitButton.getContext(), DrawableIds.submit_background), PorterDuff.Mode.SRC_ATOP);
        submitText = itemView.findViewById(IdRes.submit_text);
        submitText.setTypeface(UiUtils.getButtonTypeface());
    }

    @Override
    public void bindMessage(Chat chat, ChatMessage message, boolean isLatest) {
        super.bindMessage(chat, message, isLatest);
        // Holder views are reused across messages, so the selection lists and the id flag are
        // reset before any chip is built.
        selectedValues.clear();
        selectedItems.clear();
        hasIdItems = false;
        ChatDisplay.setFormattedText(titleView, message.getText(), incoming);
        // Keeps the text 28dp narrower than the fixed bubble width used when the bubble does not
        // wrap.
        titleView.setMaxWidth(getChipMaxWidth() - UiUtils.dpToPx(28));

        ActionPayload payload = message.getPayload();

        // The overlay starts hidden on every bind and is shown again only for video cards, since a
        // reused view may still carry it.
        videoOverlay.setVisibility(View.GONE);
        // The bubble wraps its content only when neither an image nor options are shown
        boolean wrapWidth = true;

        // A thumbnail is shown only when a display card exists and has either an image or a
        // thumbnail_url entry in its data; a card with neither hides it.
        if (payload == null || payload.getDisplayCard() == null || (payload.getDisplayCard().getImage() == null && (payload.getDisplayCard().getData() == null || !payload.getDisplayCard().getData().containsKey("thumbnail_url")))) {
            thumbnailView.setVisibility(View.GONE);
        } else {
            String url = payload.getDisplayCard().getImage();

            // For video cards the thumbnail comes from thumbnail_url rather than the image field,
            // and tapping the play area opens the card's url.
            if (payload.getDisplayCard().getType().equalsIgnoreCase("video")) {
                url = ChatUtils.asString(payload.getDisplayCard().getData().get("thumbnail_url"));
                videoOverlay.setVisibility(View.VISIBLE);
                playIcon.setImageResource(DimenIds.ic_play);
                playIcon.setPadding(0, 0, 0, 0);
                videoPlayArea.setOnClickListener(v -> openUrl(payload, v));
            }

            thumbnailView.setVisibility(View.VISIBLE);
            // Loads with a corner radius of 12; showing any image also forces the bubble to the
            // fixed chip width.
            ImageLoader.loadRounded(thumbnailView, url, 12F);
            wrapWidth = false;
        }

        // Thumbnail taps pass the whole message to the ActionHandler; the listener is set on every
        // bind, even when the thumbnail is hidden.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallback.onImageClick(message);
            }
        });

        // Chips and submit start hidden and are revealed below only when the latest message has
        // options.
        optionsLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        // Options are built only for the latest message, so older messages show neither chips nor
        // a submit button.
        if (payload != null && isLatest && payload.getInput() != null) {
            optionsLayout.removeAllViews();
            ArrayList optionMaps = payload.getInput().getOptions();
            if (optionMaps != null && optionMaps.size() > 0) {
                optionsLayout.setVisibility(View.VISIBLE);
                wrapWidth = false;
                // Submit appears only when viewType is 13; it starts dimmed to 0.38 alpha with no
                // listener, so tapping it does nothing until a chip handler enables it.
                if (viewType == 13) {
                    submitButton.setVisibility(View.VISIBLE);
                    if (selectedValues.isEmpty()) {
                        submitText.setAlpha(0.38f);
                        submitButton.setOnClickListener(null);
                    } else {
                        submitText.setAlpha(1.0f);
                        submitButton.setOnClickListener(this);
                    }
                }
                for (int i = 0; i < optionMaps.size(); i++) {
                    View optionView;
                    // Options may be maps with text and id, or plain strings; map options feed
                    // selectedItems and set hasIdItems, while string options feed selectedValues.
                    if (optionMaps.get(i) instanceof Hashtable) {
                        hasIdItems = true;
                        Hashtable<String, String> optionMap = (Hashtable<String, String>) optionMaps.get(i);
                        optionView = createOptionView(optionMap.get("text"), optionMap.get("id"), payload.getInput().getMaxSelection());
                    } else {
                        optionView = createOptionView((String) optionMaps.get(i), null, payload.getInput().getMaxSelection());
                    }
                    optionsLayout.addView(optionView);
                }
            }
        }

        RelativeLayout.LayoutParams lp;
        // WRAP_CONTENT lets a text-only bubble shrink; otherwise the width is fixed at
        // getChipMaxWidth, so the image and the chips share one width.
        if (wrapWidth) {
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            lp = new RelativeLayout.LayoutParams(
                    getChipMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        container.setLayoutParams(lp);
    }

    private void openUrl(ActionPayload payload, View view) {
        // Does nothing when the card data has no url entry.
        if (clickCallback != null && payload.getDisplayCard().getData().get("url") != null) {
            ChatUtils.openUrl(ChatUtils.asString(payload.getDisplayCard().getData().get("url")));
        }
    }

    /**
     * Builds one chip: a RelativeLayout holding a CardView with 16dp corners and no elevation,
     * which holds the colored LinearLayout and its label; a maxAllowed of 0 means no selection
     * limit.
     */
    private View createOptionView(final String name, final String id, final int maxAllowed) {
        RelativeLayout layout = new RelativeLayout(optionsLayout.getContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        CardView cardView = new CardView(optionsLayout.getContext());
        cardView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        cardView.setRadius(UiUtils.dpToPx(16));
        cardView.setCardElevation(0);
        cardView.setCardBackgroundColor(Color.TRANSPARENT);

        LinearLayout chipLayout = new LinearLayout(optionsLayout.getContext());
        chipLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ChatUtils.styleOption(chipLayout);
        chipLayout.setMinimumWidth(UiUtils.dpToPx(42));
        chipLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Chips use the single_select colors when viewType is 9 and the plain option colors
        // otherwise; selected chips switch to the option_selected colors.
        chipLayout.setBackgroundColor(ColorUtils.getColor(chipLayout.getContext(), viewType == 9 ? DrawableIds.single_select_background : DrawableIds.option_background));
        chipLayout.setClickable(true);

        final TextView textView = new TextView(optionsLayout.getContext());
        textView.setTypeface(UiUtils.getBodyTypeface());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UiUtils.dpToPx(12), UiUtils.dpToPx(8), UiUtils.dpToPx(12), UiUtils.dpToPx(8));
        textView.setLayoutParams(layoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(ColorUtils.getColor(textView.getContext(), viewType == 9 ? DrawableIds.single_select_text : DrawableIds.option_text));
        textView.setText(name);
        textView.setTypeface(UiUtils.getBodyTypeface());

        chipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With viewType 9 a tap sends the option text at once, with metadata of type
                // select, its value and its id when present; nothing is stored.
                if (viewType == 9) {
                    if (ChoiceHolder.this.chatActionListener != null) {
                        Hashtable<String, String> metaData = new Hashtable<>();
                        metaData.put("type", "select");
                        metaData.put("value", name);
                        if (id != null)
                            metaData.put("id", id);
                        ChoiceHolder.this.chatActionListener.sendMessage(name, metaData);
                    }
                } else {
                    if (id != null) {
                        // Tapping a chip whose text matches a selected item, ignoring case,
                        // removes that item and restores the unselected colors; otherwise the tap
                        // tries to add it.
                        boolean shouldAdd = true;
                        for (int i = 0; i < selectedItems.size(); i++) {
                            Hashtable<String, String> selectedItem = selectedItems.get(i);
                            if (selectedItem != null) {
                                String selectedText = ChatUtils.asString(selectedItem.get("text"));
                                if (name.equalsIgnoreCase(selectedText)) {
                                    selectedItems.remove(i);
                                    chipLayout.setBackgroundColor(ColorUtils.getColor(chipLayout.getContext(), DrawableIds.option_background));
                                    textView.setTextColor(ColorUtils.getColor(textView.getContext(), DrawableIds.option_text));
                                    shouldAdd = false;
                                    break;
                                }
                            }
                        }

                        if (shouldAdd) {
                            // With maxAllowed 2 and two items chosen, the size equals the limit,
                            // so a third chip shows the limit toast and stays unselected; a limit
                            // of 0 skips the check.
                            if (maxAllowed == 0 || selectedItems.size() != maxAllowed) {
                                Hashtable<String, String> metaData = new Hashtable<>();
                                metaData.put("id", id);
                                metaData.put("text", name);
                                selectedItems.add(metaData);
                                chipLayout.setBackgroundColor(ColorUtils.getColor(chipLayout.getContext(), DrawableIds.option_selected_background));
                                textView.setTextColor(ColorUtils.getColor(textView.getContext(), DrawableIds.option_selected_text));
                            } else {
                                // The selection and the submit state are left unchanged when the
                                // limit is reached.
                                Toast.makeText(cardView.getContext(), StringRes.selection_limit_reached, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Removing the last selection dims and detaches submit, then returns early
                        // so the enabling lines below don't run.
                        if (selectedItems.isEmpty()) {
                            submitText.setAlpha(0.38f);
                            submitButton.setOnClickListener(null);
                            return;
                        }
                    } else {
                        // String options are matched by exact text with contains, so two chips
                        // with equal text share one entry in selectedValues.
                        if (selectedValues.contains(name)) {
                            selectedValues.remove(name);
                            chipLayout.setBackgroundColor(ColorUtils.getColor(chipLayout.getContext(), DrawableIds.option_background));
                            textView.setTextColor(ColorUtils.getColor(textView.getContext(), DrawableIds.option_text));
                        } else {
                            if (maxAllowed == 0 || selectedValues.size() != maxAllowed) {
                                selectedValues.add(name);
                                chipLayout.setBackgroundColor(ColorUtils.getColor(chipLayout.getContext(), DrawableIds.option_selected_background));
                                textView.setTextColor(ColorUtils.getColor(textView.getContext(), DrawableIds.option_selected_text));
                            } else {
                                Toast.makeText(cardView.getContext(), StringRes.selection_limit_reached, Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (selectedValues.isEmpty()) {
                            submitText.setAlpha(0.38f);
                            submitButton.setOnClickListener(null);
                            return;
                        }
                    }

                    // Any remaining selection re-enables submit at full opacity, with this holder
                    // as its click listener.
                    submitText.setAlpha(1.0f);
                    submitButton.setOnClickListener(ChoiceHolder.this);
                }
            }
        });

        chipLayout.addView(textView);
        cardView.addView(chipLayout);
        layout.addView(cardView);
        return layout;
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is given this holder as its listener, so other ids fall through
        // with no effect.
        if (v.getId() == submitButton.getId()) {
            // For map options the message is the joined texts and the value is the serialized
            // selectedItems list, including ids.
            if (hasIdItems) {
                if (!selectedItems.isEmpty() && chatActionListener != null) {
                    Hashtable<String, String> metaData = new Hashtable<>();
                    metaData.put("type", "multiple-select");
                    metaData.put("value", Encoder.serialize(selectedItems));
                    ArrayList<String> response = new ArrayList<>();
                    // Selected items with texts Red and Blue, for example, produce the message
                    // "Red, Blue".
                    for (int i = 0; i < selectedItems.size(); i++) {
                        response.add(selectedItems.get(i).get("text"));
                    }

                    chatActionListener.sendMessage(TextUtils.join(", ", response), metaData);
                }
            } else {
                // Plain string options send the same joined text, with the serialized string list
                // as the value.
                if (!selectedValues.isEmpty() && chatActionListener != null) {
                    Hashtable<String, String> metaData = new Hashtable<>();
                    metaData.put("type", "multiple-select");
                    metaData.put("value", Encoder.serialize(selectedValues));

                    chatActionListener.sendMessage(TextUtils.join(", ", selectedValues), metaData);
                }
            }
        }
    }
}
