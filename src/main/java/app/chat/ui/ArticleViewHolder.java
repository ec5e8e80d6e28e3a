/*
 * Binds a chat message's article payload into a card that shows a type label, a title and an
 * author name with an avatar, and opens the article when the card is tapped. The constructor looks
 * up the views once and fixes their colours, fonts and the card width. bindMessage then fills them
 * for each message. The author entry comes from the payload's author map, or from its creator map
 * when there is no author. That entry's id drives loadIcon, which shows a theme-dependent
 * placeholder before any remote image arrives.
 */
package app.chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.listeners.OpenArticleListener;

import app.config.ApiConfig;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.images.ImageLoader;
import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;
import app.models.ActionPayload;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.AppContext;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.StringRes;
import app.utils.UiUtils;

import java.util.Hashtable;

/***
 * This class represents the Article card holder in the chat screen
 */
public class ArticleViewHolder extends ChatViewHolder
		implements View.OnClickListener {

	/**
	 * Card root: its width is capped at the chip maximum, and it carries the tap handler that
	 * every bind installs.
	 */
	private LinearLayout container;
	private LinearLayout iconBackground;
	private TextView typeLabel;
	private TextView titleText;
	private ImageView iconView;
	private TextView nameText;

	public ArticleViewHolder(View view, boolean incoming, ChatActionListener listener, ActionHandler actionHandler) {
		super(view, incoming);
		super.setListener(listener);

		container = view.findViewById(IdRes.articleContainer);
		// RelativeLayout params are created here, so the card width is capped at getChipMaxWidth()
		// while its height follows the parent.
		container.setLayoutParams(new RelativeLayout.LayoutParams(getChipMaxWidth(), ViewGroup.LayoutParams.MATCH_PARENT));

		iconBackground = view.findViewById(IdRes.articleIconLayout);
		// The background is built once from a theme attribute, so binds never need to recolour it.
		iconBackground.setBackground(ColorUtils.createRoundedBackground(0, ColorUtils.getAttrColor(iconBackground.getContext(), DrawableIds.articleIconBackground), UiUtils.dpToPx(12), 0, -1));

		typeLabel = view.findViewById(IdRes.articleTypeText);
		typeLabel.setTextColor(ColorUtils.getAttrColor(typeLabel.getContext(),  DrawableIds.articleTypeColor));
		typeLabel.setTypeface(UiUtils.getMediumTypeface());

		titleText = view.findViewById(IdRes.articleTitleText);
		titleText.setTextColor(ColorUtils.getAttrColor(titleText.getContext(), android.R.attr.textColorPrimary));
		titleText.setTypeface(UiUtils.getMediumTypeface());

		iconView = view.findViewById(IdRes.articleAuthorIcon);

		nameText = view.findViewById(IdRes.articleAuthorText);
		nameText.setTextColor(ColorUtils.getAttrColor(nameText.getContext(), android.R.attr.textColorSecondary));
		nameText.setTypeface(UiUtils.getRegularTypeface());
	}

	/**
	 * Shows the placeholder at once, so a recycled holder never keeps the previous author's image,
	 * then requests the remote avatar only when an id is given.
	 */
	private void loadIcon(String id) {
		iconView.getBackground().setColorFilter(ColorUtils.getAttrColor(iconView.getContext(), DrawableIds.articleIconBackground), PorterDuff.Mode.SRC_ATOP);

		Drawable drawable;
		// Only a theme named DARK, in any case, picks the dark placeholder; any other name,
		// including null, falls back to the light one.
		if("DARK".equalsIgnoreCase(ColorUtils.getThemeName(iconView.getContext()))) {
			Drawable drawableDark = AppCompatResources.getDrawable(iconView.getContext(), DimenIds.articleIconDark);
			iconView.setImageDrawable(drawableDark);
			drawable = drawableDark;
		} else {
			Drawable drawableLight = AppCompatResources.getDrawable(iconView.getContext(), DimenIds.articleIconLight);
			iconView.setImageDrawable(drawableLight);
			drawable = drawableLight;
		}

		// A null id skips the network request entirely, so the placeholder is the final image.
		if(id != null) {
			RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					// Returning false lets Glide put the loaded image into the view as usual.
					return false;
				}

				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					// On failure the placeholder is set back explicitly, and returning true tells
					// Glide the failure is already handled, so the target's own failure handling
					// is skipped.
					iconView.setImageDrawable(drawable);
					return true;
				}
			};

			// The URL comes from ApiConfig for this id; the placeholder and the listener above tie
			// a failed load back to that placeholder.
			ImageLoader.load(iconView, ApiConfig.getImageUrl(id, false), null, true, true, requestListener, drawable, id);
		}
	}

	@Override
	public void bindMessage(Chat chat, ChatMessage message, boolean allowAction) {
		super.bindMessage(chat, message, allowAction);

		ActionPayload payload = message.getPayload();

		// With no payload or no type, none of the card's views are updated, so they keep whatever
		// an earlier bind showed; the tap handler below is still installed.
		if (payload != null && payload.getType() != null) {

			// The author map wins over the creator map; with neither, the name is cleared and
			// loadIcon(null) leaves only the placeholder.
			if (payload.getAuthor() != null) {
				Hashtable<String, Object> author = payload.getAuthor();
				nameText.setText(ChatUtils.toStringValue(author.get("name")));
				loadIcon(ChatUtils.toStringValue(author.get("id")));
			} else if (payload.getCreator() != null) {
				Hashtable<String, Object> author = payload.getCreator();
				nameText.setText(ChatUtils.toStringValue(author.get("name")));
				loadIcon(ChatUtils.toStringValue(author.get("id")));
			} else {
				nameText.setText(null);
				loadIcon(null);
			}

			String type = payload.getType();
			// Only a type equal to article, ignoring case, sets the label; for any other type the
			// label text is left unchanged.
			if (type != null && type.equalsIgnoreCase("article")) {
				typeLabel.setText(typeLabel.getContext().getResources().getString(StringRes.articleLabel));
			}

			titleText.setText(payload.getTitle());
		}

		// Each bind replaces the previous listener with one that captures this message's payload,
		// so a recycled card opens the article it currently shows.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without an article id a tap does nothing; otherwise the article opens from
				// whatever activity AppContext reports as current.
				if (payload != null && payload.getArticleId() != null) {
					ChatUtils.openArticle(AppContext.getInstance().getCurrentActivity(), payload.getArticleId(), payload.getTitle(), payload.getCategoryId(), payload.getDepartmentId(), new OpenArticleListener() {
						@Override
						public void onSuccess() {

						}

						@Override
						public void onFailure(int code, String message) {

						}
					});
				}
			}
		});
	}

	@Override
	public void onClick(View view) {

	}
}
