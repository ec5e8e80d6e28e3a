/*
 * Renders a chat card message: formatted text, an optional rounded thumbnail and, on the latest
 * card of an open chat, an option button. The constructor looks up the views and applies typefaces
 * and tints once. bindMessage fills the views per message, picks the container width and stores
 * the message for onClick. The holder is the option button's click listener: a tap opens
 * OptionsFragment over the activity content with the card payload as JSON, and the option picked
 * there goes back to the chat action listener as a reply.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.articles.ColorUtils;
import app.chat.display.ChatDisplay;
import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;
import app.chat.listeners.ResultListener;
import app.chat.messaging.ChatRecords;
import app.models.ActionPayload;
import app.models.Chat;
import app.models.ChatMessage;
import app.chat.ui2.OptionsFragment;
import app.images.ImageLoader;
import app.resources.AttrRes;
import app.resources.IdRes;
import app.resources.StringRes;
import app.utils.UiUtils;

import java.util.Hashtable;

/**
 * Viewholder for showing card message.
 * Defines view and actions associated with it.
 */
public class ActionViewHolder extends ChatViewHolder implements View.OnClickListener {

    private LinearLayout container, optionLayout;
    private ImageView thumbnailView, optionIcon;
    private TextView messageView, optionText;
    /**
     * Message bound last; onClick reads its payload, so a tap is handled correctly only after
     * bindMessage has run.
     */
    private ChatMessage item;
    /**
     * Receives taps on the thumbnail together with the bound message.
     */
    private ActionHandler actionListener;
    /**
     * Receives the option picked in OptionsFragment; the same listener is also given to the base
     * class.
     */
    private ChatActionListener chatActionListener;

    public ActionViewHolder(View convertView, boolean isIncoming, ChatActionListener chatActionListener, int chatStatus, final ActionHandler actionListener) {
        super(convertView, isIncoming);

        super.setListener(chatActionListener);
        this.chatActionListener = chatActionListener;
        this.actionListener = actionListener;
        container = convertView.findViewById(IdRes.card_container);
        thumbnailView = convertView.findViewById(IdRes.card_thumbnail);
        messageView = convertView.findViewById(IdRes.card_message);
        messageView.setTypeface(UiUtils.getRegularTypeface());
        enableLinks(messageView);
        optionLayout = convertView.findViewById(IdRes.card_option_layout);
        // The option layout's background drawable is tinted with the themed card option color;
        // SRC_ATOP paints the color only over the drawable's own pixels, so its shape is kept.
        optionLayout.getBackground().setColorFilter(ColorUtils.resolveColor(optionLayout.getContext(), AttrRes.cardOptionBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        optionText = convertView.findViewById(IdRes.card_option_text);
        optionText.setTypeface(UiUtils.getMediumTypeface());
        optionIcon = convertView.findViewById(IdRes.card_option_icon);
        optionIcon.setColorFilter(ColorUtils.getIconTint(convertView.getContext()));
    }

    @Override
    public void bindMessage(Chat chat, final ChatMessage message, boolean isLatest) {
        super.bindMessage(chat, message, isLatest);
        item = message;

        ChatDisplay.setFormattedText(messageView, message.getMessage(), incoming);
        // The text is kept 28dp narrower than the chip. For example, with a 300px chip and a
        // density of 2, 28dp is 56px and the text may be at most 244px wide.
        messageView.setMaxWidth(getChipMaxWidth() - UiUtils.dpToPx(28.0F));
        boolean isThumbnailNull = true;
        final ActionPayload p = message.getPayload();
        // Each of payload, thumbnail and thumbnail value must be non-null for the image to show;
        // any missing one hides the view, so a recycled row never keeps an old image visible.
        if (p != null && p.getThumbnail() != null && p.getThumbnail().getValue() != null) {
            thumbnailView.setVisibility(View.VISIBLE);
            // Corner radius of 12 for the rounded image.
            ImageLoader.loadRounded(thumbnailView, p.getThumbnail().getValue(), 12.0F);
            isThumbnailNull = false;
        } else {
            thumbnailView.setVisibility(View.GONE);
        }

        // The handler is set even when the thumbnail is hidden; a GONE view receives no taps, so
        // it only fires for visible images.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.openImage(message);
            }
        });

        // The latest card always takes the full chip width; others wrap their content when there is no thumbnail
        boolean wrapWidth = false;
        RelativeLayout.LayoutParams layoutParams;
        if (isLatest) {
            optionLayout.setVisibility(View.VISIBLE);
            // Button text comes from the payload; a missing payload, button or value falls back to
            // the default string.
            String buttonText = p != null && p.getButton() != null ? p.getButton().getValue() : null;
            if (buttonText == null) {
                optionText.setText(StringRes.default_action_button_text);
            } else {
                optionText.setText(buttonText);
            }
            // The button stays clickable only when the chat is known and its status is neither
            // ChatRecords.ENDED nor 3; otherwise it is hidden even on the latest card.
            if (chat != null && chat.getStatus() != ChatRecords.ENDED && chat.getStatus() != 3) {
                optionLayout.setOnClickListener(this);
            } else {
                optionLayout.setVisibility(View.GONE);
            }
        } else {
            optionLayout.setVisibility(View.GONE);
            // Older cards hide the button and wrap only when they have no thumbnail.
            wrapWidth = isThumbnailNull;
        }

        if (wrapWidth) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(getChipMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        // Set on every bind because a recycled holder would otherwise keep the width chosen for
        // its previous message.
        container.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // Only the option layout has this holder as its click listener, and only for the latest
        // card in an open chat.
        if (view.getId() == this.optionLayout.getId()) {
            // The payload is passed as its toString form; with no payload the "data" argument is
            // null.
            String json = item.getPayload() != null ? item.getPayload().toString() : null;
            // The view's context must be an AppCompatActivity, or this cast throws.
            AppCompatActivity activity = (AppCompatActivity) this.optionLayout.getContext();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            OptionsFragment optionsFragment = new OptionsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("data", json);
            optionsFragment.setArguments(bundle);
            // The fragment is laid over the activity's root content view and put on the back stack
            // under its class name, so Back removes it.
            fragmentManager.beginTransaction().add(android.R.id.content, optionsFragment).addToBackStack(OptionsFragment.class.getName()).commit();
            optionsFragment.setResultListener(new ResultListener() {
                @Override
                public void onResult(String id, Hashtable data) {
                    // Nothing is sent unless the listener, the id and the data are all present.
                    if (chatActionListener!= null && id != null && data != null)
                        // The reply is the picked option's text ("Gold" for the option "p2"), and
                        // its id stays in the data.
                        chatActionListener.onActionSelected(data.get("value") != null ? String.valueOf(data.get("value")) : id, data);
                }
            });
        }
    }
}
