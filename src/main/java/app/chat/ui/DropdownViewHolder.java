/*
 * Shows a message bubble with its formatted text, an optional rounded image and a row of option
 * chips from the payload. Tapping a chip sends its text as a new message with a payload of type
 * drop-down, and tapping the image passes the message to the action handler. The bubble spans the
 * chip width when it has an image or options, and otherwise wraps its content.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;
import app.utils.UiUtils;
import app.chat.display.ChatDisplay;
import app.images.ImageLoader;
import app.models.ActionPayload;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.articles.ColorUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The View Holder for the chat bubble of dropdown message.
 */
public class DropdownViewHolder extends ChatViewHolder implements View.OnClickListener {
    private TextView titleView;
    private LinearLayout bubbleLayout;
    private LinearLayout containerLayout;
    private ImageView iconView;
    private ActionHandler actionListener;
    private FlowLayout optionsLayout;
    private ChatActionListener dropdownListener;

    public DropdownViewHolder(View itemView, boolean incoming, ChatActionListener listener, ActionHandler iconListener) {
        super(itemView, incoming);
        // The same listener goes to the base class and is kept here for chip taps.
        super.setListener(listener);
        this.dropdownListener = listener;
        this.actionListener = iconListener;


        iconView = itemView.findViewById(IdRes.messageImage);

        bubbleLayout = itemView.findViewById(IdRes.dropdownBubble);
        bubbleLayout.setBackground(ColorUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(bubbleLayout.getContext(), DrawableIds.bubbleBackground), UiUtils.dpToPx(12), 0, 0));

        containerLayout = itemView.findViewById(IdRes.messageBubble);

        titleView = itemView.findViewById(IdRes.messageText);
        titleView.setTypeface(UiUtils.getRegularTypeface());
        enableLinks(titleView);

        optionsLayout = itemView.findViewById(IdRes.dropdownOptions);

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void bindMessage(Chat chat, final ChatMessage message, boolean allowAction) {
        super.bindMessage(chat, message, allowAction);

        ChatDisplay.setFormattedText(this.titleView, message.getMessage(), this.incoming);
        this.titleView.setMaxWidth(getChipMaxWidth() - UiUtils.dpToPx(28));

        // The bubble only wraps its content when there is neither an image nor any option
        boolean wrapContent = false;
        boolean hasNoImage;

        ActionPayload payload = message.getPayload();

        // Each part is checked in turn, so a missing payload, action data or image URL hides the
        // image instead of throwing.
        if (payload != null && payload.getActionData() != null && payload.getActionData().getImageUrl() != null) {
            this.iconView.setVisibility(View.VISIBLE);
            ImageLoader.loadRounded(this.iconView, (payload.getActionData().getImageUrl()), 12);
            hasNoImage = false;
        } else {
            this.iconView.setVisibility(View.GONE);
            hasNoImage = true;
        }

        // Set on every bind so the tap reports the message now bound; it is set even when the
        // image is hidden.
        this.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onIconClick(message);
            }
        });


        if (payload != null && payload.getActionData() != null) {
            // Old chips are removed first, since a recycled holder still holds the chips of its
            // previous message.
            optionsLayout.removeAllViews();


            ArrayList<Hashtable<String, Object>> options = (ArrayList<Hashtable<String, Object>>) payload.getActionData().getOptions();
            if (options != null && options.size() > 0) {
                optionsLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < options.size(); i++) {

                    Hashtable<String, Object> option = (options.get(i));

                    // Each option map gives its chip text under "text".
                    String label = (String) option.get("text");
                    View view = createOptionView(label);
                    optionsLayout.addView(view);
                }

            } else {
                // With action data but no options, wrapping depends only on the image. Example: no
                // options and no image wraps the bubble; no options but an image gives the chip
                // width.
                wrapContent = hasNoImage;
            }
        } else {
            optionsLayout.removeAllViews();
            wrapContent = hasNoImage;
        }

        RelativeLayout.LayoutParams lp;

        if (wrapContent) {
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // Only the full-width case tints the inner container's background with the bubble
            // colour.
            this.containerLayout.getBackground().setColorFilter(ColorUtils.getColor(containerLayout.getContext(), DrawableIds.bubbleBackground), PorterDuff.Mode.SRC_ATOP);
            lp = new RelativeLayout.LayoutParams(getChipMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // RelativeLayout params, so the bubble is laid out by a RelativeLayout parent.
        bubbleLayout.setLayoutParams(lp);
    }

    /**
     * Builds one chip, a rounded pill with a 20dp radius, a 1.5dp stroke and the option colours,
     * whose tap sends the option text.
     */
    private View createOptionView(final String text) {

        View view = LayoutInflater.from(this.itemView.getContext()).inflate(LayoutRes.itemDropdownOption, null);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = view.findViewById(IdRes.optionChip);
        layout.setLayoutParams(lp);
        layout.setBackground(ColorUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(layout.getContext(), DrawableIds.optionBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtils.getColor(layout.getContext(), DrawableIds.optionStroke)));

        RelativeLayout optionContainer = view.findViewById(IdRes.optionChipContainer);

        TextView labelView = view.findViewById(IdRes.optionChipText);
        labelView.setTypeface(UiUtils.getRegularTypeface());
        labelView.setText(text);

        optionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The payload marks the reply as a drop-down choice and repeats the chosen text as
                // its value.
                Hashtable<String, Object> payload = new Hashtable<String, Object>();
                payload.put("type", "drop-down");
                payload.put("value", text);
                dropdownListener.sendMessage(text, payload);
            }
        });
        return view;
    }

}
