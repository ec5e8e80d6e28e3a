/*
 * Shows a message as a card holding its text as title, a fixed detail string and an action button.
 * The button appears only when bindMessage is called with isNewMessage true; a tap is then passed
 * to the ActionHandler given to the constructor, if it isn't null.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.articles.ColorUtils;
import app.chat.listeners.ActionHandler;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.StringRes;
import app.utils.UiUtils;

public class SimpleActionHolder extends ChatViewHolder {

    private ActionHandler actionHandler;

    private LinearLayout rootLayout;
    private TextView titleView;
    private LinearLayout actionButton;
    private LinearLayout accentLayout;
    private TextView detailView;

    public SimpleActionHolder(View view, boolean incoming, ActionHandler actionHandler) {
        super(view, incoming);
        this.actionHandler = actionHandler;

        rootLayout = view.findViewById(IdRes.simple_action_root);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(getChipMaxWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView = view.findViewById(IdRes.simple_action_title);
        titleView.setTypeface(UiUtils.getTitleTypeface());
        actionButton = view.findViewById(IdRes.simple_action_button);
        accentLayout = view.findViewById(IdRes.simple_action_accent);
        // The accent color is resolved from the button's context and tints the accent's existing
        // background.
        accentLayout.getBackground().setColorFilter(ColorUtils.getAttributeColor(actionButton.getContext(), DrawableIds.simple_action_accent_color), PorterDuff.Mode.SRC_ATOP);
        detailView = view.findViewById(IdRes.simple_action_detail);
        detailView.setTypeface(UiUtils.getBodyTypeface());

    }

    @Override
    public void bindMessage(Chat chat, ChatMessage message, boolean isNewMessage) {
        super.bindMessage(chat, message, isNewMessage);

        titleView.setText(message.getMessage());
        // The detail text is a string resource and is the same for every message.
        detailView.setText(StringRes.simple_action_detail);
        // A recycled holder may have shown the button for another message, so it is hidden
        // explicitly when the message isn't new.
        if (isNewMessage) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionHandler != null) {
                        actionHandler.onActionButtonClick();
                    }
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }

    }
}
