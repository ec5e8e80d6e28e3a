/*
 * Holds one row of the articles list: an optional section heading, the decoded article title, and
 * a tappable area that hands the article back to the listener given at construction. Fonts and the
 * row background are set once in the constructor, while bind changes only the text, the heading
 * visibility and the click handler.
 */
package app.chat.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.listeners.RecentArticleClickListener;

import app.articles.ChatUtils;

import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.StringRes;

import app.utils.UiUtils;

import app.models.Article;

import app.views.BackgroundHelper;

/***
 * This class represents the item in articles list
 */
public class ListItemHolder extends RecyclerView.ViewHolder {

	private TextView headingView;
	private TextView valueText;
	private LinearLayout actionLayout;
	private RecentArticleClickListener listener;

	public ListItemHolder(View view, RecentArticleClickListener listener) {
		super(view);

		this.listener = listener;

		headingView = view.findViewById(IdRes.listHeadingText);
		headingView.setTypeface(UiUtils.getMediumTypeface());

		valueText = view.findViewById(IdRes.listValueText);
		valueText.setTypeface(UiUtils.getRegularTypeface());

		actionLayout = view.findViewById(IdRes.listItemLayout);
		BackgroundHelper.applyBackground(actionLayout, DrawableIds.listItemBackground);
	}

	/**
	 * The first row shows the first header and the last row the last header; a one-row list is
	 * both, and first wins, so it shows listHeaderFirst.
	 */
	public void bind(Article article, boolean first, boolean last) {
		if(first || last) {
			headingView.setVisibility(View.VISIBLE);
			headingView.setText(first ? StringRes.listHeaderFirst : StringRes.listHeaderLast);
		} else {
			headingView.setVisibility(View.GONE);
		}

		valueText.setText(ChatUtils.decodeText(article.getTitle()));

		// The listener is fixed at construction, so either every bind installs a handler or none
		// does; each bind replaces it so a tap reports this row's article.
		if(listener != null) {
			actionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onArticleClick(article);
				}
			});
		}
	}
}
