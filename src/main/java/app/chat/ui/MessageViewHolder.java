/*
 * Shows a plain chat message: the decoded text with emoji rendering, message formatting and
 * detected links, plus an attachment marker for incoming messages that carry one. bindMessage
 * first lets the base holder bind, then takes one of two paths. When the base reports the holder
 * as selected, it hides the text and shows a thin divider sized to the chip width; otherwise it
 * styles and fills the text. Long presses on the text go to the ActionHandler given at
 * construction.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.StyleRes;

import app.chat.display.ChatDisplay;

import app.chat.listeners.ActionHandler;

import app.utils.UiUtils;

import app.emoji.EmojiManager;

import app.models.Chat;
import app.models.ChatMessage;

/***
 * This class represents the chat message.
 */
public class MessageViewHolder extends ChatViewHolder {

	private TextView bodyText;
	private LinearLayout attachmentLayout;
	private ImageView attachmentIcon;
	private View divider;
	/**
	 * Receives long presses; it must be non-null, because every long press on the text calls it.
	 */
	private ActionHandler callback;

	public MessageViewHolder(View view, boolean incoming, ActionHandler callback) {
		super(view, incoming);

		this.callback = callback;

		this.bodyText = view.findViewById(IdRes.messageText);
		this.bodyText.setTypeface(UiUtils.getRegularTypeface());
		enableLinks(this.bodyText);

		divider = view.findViewById(IdRes.messageDivider);

		attachmentLayout = view.findViewById(IdRes.attachmentLayout);
		attachmentIcon = view.findViewById(IdRes.attachmentIcon);
	}

	/**
	 * Returning true consumes the long press, so the view does no further long-click handling
	 * after the callback.
	 */
	private boolean onMessageLongClick(ChatMessage message, View v) {
		callback.onLongClick(message);
		return true;
	}

	@Override
	public void bindMessage(Chat chat, ChatMessage message, boolean allowAction) {
		super.bindMessage(chat, message, allowAction);

		// Both branches reset the visibility of the text, divider and attachment row, because a
		// recycled holder may have shown the other branch.
		if(!super.isSelected()) {
			bodyText.setVisibility(View.VISIBLE);
			divider.setVisibility(View.GONE);
			attachmentLayout.setVisibility(View.GONE);

			String decodedText = ChatUtils.decodeText(message.getText());

			if(isIncoming()) {
				this.bodyText.setTextAppearance(bodyText.getContext(), StyleRes.messageTextIncoming);
			} else {
				this.bodyText.setTextAppearance(bodyText.getContext(), StyleRes.messageTextOutgoing);
			}
			// setTextAppearance can replace the typeface with the style's one, so the regular
			// typeface is applied again afterwards.
			this.bodyText.setTypeface(UiUtils.getRegularTypeface());

			// A null decoded text keeps what the base bind showed; a long press reports this message.
			this.bodyText.setOnLongClickListener(v -> onMessageLongClick(message, v));
			if (decodedText != null) {
				EmojiManager emojiManager = EmojiManager.getInstance();
				final SpannableStringBuilder messageBuilder = new SpannableStringBuilder(emojiManager.render(decodedText));

				SpannableStringBuilder formattedText = ChatDisplay.formatMessage(bodyText.getContext(), isIncoming(), messageBuilder);

				if(isIncoming()) {
					// The attachment row appears only for incoming messages whose payload has an
					// attachment, and in that case the text is also dimmed to the secondary
					// colour.
					if(message.getPayload() != null && message.getPayload().getAttachment() != null) {
						attachmentLayout.setVisibility(View.VISIBLE);

						bodyText.setTextColor(ColorUtils.getAttrColor(bodyText.getContext(), android.R.attr.textColorSecondary));
						attachmentIcon.setColorFilter(ColorUtils.getAttrColor(attachmentIcon.getContext(), DrawableIds.attachmentIconColor), PorterDuff.Mode.SRC_ATOP);
					}
				}

				int color = ChatDisplay.getLinkColor(bodyText.getContext(), isIncoming());

				// The text is set before Linkify runs, because addLinks scans the text the view
				// currently holds; the links then get the colour for this message direction.
				this.bodyText.setText(formattedText);
				Linkify.addLinks(bodyText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
				bodyText.setLinkTextColor(color);

				// The width keeps 28dp inside the chip maximum; on a 2x screen with a 600px chip
				// that gives 600 - 56 = 544px.
				bodyText.setMaxWidth(getChipMaxWidth() - UiUtils.dpToPx(28));
			}
		} else {
			bodyText.setVisibility(View.GONE);
			divider.setVisibility(View.VISIBLE);
			attachmentLayout.setVisibility(View.GONE);

			// The divider uses the same width as the text, is 2dp tall and has 10dp of margin
			// above and below.
			LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(getChipMaxWidth() - UiUtils.dpToPx(28), UiUtils.dpToPx(2));
			dividerParams.setMargins(0, UiUtils.dpToPx(10), 0, UiUtils.dpToPx(10));
			divider.setLayoutParams(dividerParams);
		}
	}
}
