/*
 * Animates three dots that pulse one after another while the other party is typing, with an
 * optional text label. The constructor paints all three dots with one shared oval and fills the
 * label only when the theme's typing label mode is 1. Each bindMessage stops any running animation
 * and builds a fresh looping set. stopAnimation cancels that set and returns the dots to normal
 * size, and it needs a bind to have run first because it uses the animation field directly.
 */
package app.chat.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import app.articles.ColorUtils;
import app.resources.IdRes;
import app.resources.StringRes;

import app.models.Chat;
import app.models.ChatMessage;

/***
 * This class represents the view holder for indicator for other party actively typing.
 */
public class TypingIndicatorViewHolder extends ChatViewHolder {

	private TextView label;
	private View dot1, dot2, dot3;
	/**
	 * Null until the first bind; the end listener restarts whatever set this field holds.
	 */
	private AnimatorSet animation;

	public TypingIndicatorViewHolder(View view, boolean incoming) {
		super(view, incoming);

		dot1 = view.findViewById(IdRes.typingDot1);
		dot2 = view.findViewById(IdRes.typingDot2);
		dot3 = view.findViewById(IdRes.typingDot3);

		// One drawable instance backs all three dots, so they always share the same colour.
		final GradientDrawable drawable = ColorUtils.createShape(GradientDrawable.OVAL,
				ColorUtils.getAttrColor(dot1.getContext(), android.R.attr.textColorTertiary));

		dot1.setBackground(drawable);
		dot2.setBackground(drawable);
		dot3.setBackground(drawable);

		// With any other mode the label field stays null and the view keeps its layout text.
		if(ColorUtils.getTypingLabelMode(dot1.getContext()) == 1) {
			this.label = view.findViewById(IdRes.typingText);
			String rawLabel = label.getContext().getResources().getString(StringRes.typingLabel);
			// Uppercases only the first character, so abc becomes Abc; an empty string would throw
			// here.
			String capitalizedLabel = rawLabel.substring(0, 1).toUpperCase() + rawLabel.substring(1);
			label.setText(capitalizedLabel);
		}
	}

	@Override
	public void bindMessage(Chat chat, ChatMessage message, boolean allowAction) {
		super.bindMessage(chat, message, allowAction);

		// Stopping first keeps two sets from driving the same dots.
		if(animation != null && animation.isRunning()) {
			stopAnimation();
		}

		// Each dot grows to 1.6 times its size and back. The outer 500ms duration reaches every
		// child, so with delays of 0, 250 and 500ms the dots run 0-500, 250-750 and 500-1000ms,
		// and one cycle ends at 1000ms.
		ObjectAnimator scale1x = ObjectAnimator.ofFloat(dot1, "scaleX", 1f, 1.6f, 1f);
		ObjectAnimator scale1y = ObjectAnimator.ofFloat(dot1, "scaleY", 1f, 1.6f, 1f);
		AnimatorSet animatorSet1 = new AnimatorSet();
		animatorSet1.playTogether(scale1x, scale1y);

		ObjectAnimator scale2x = ObjectAnimator.ofFloat(dot2, "scaleX", 1f, 1.6f, 1f);
		ObjectAnimator scale2y = ObjectAnimator.ofFloat(dot2, "scaleY", 1f, 1.6f, 1f);
		AnimatorSet animatorSet2 = new AnimatorSet();
		animatorSet2.playTogether(scale2x, scale2y);
		animatorSet2.setStartDelay(250);

		ObjectAnimator scale3x = ObjectAnimator.ofFloat(dot3, "scaleX", 1f, 1.6f, 1f);
		ObjectAnimator scale3y = ObjectAnimator.ofFloat(dot3, "scaleY", 1f, 1.6f, 1f);
		AnimatorSet animatorSet3 = new AnimatorSet();
		animatorSet3.playTogether(scale3x, scale3y);
		animatorSet3.setStartDelay(500);

		animation = new AnimatorSet();
		animation.playTogether(animatorSet1, animatorSet2, animatorSet3);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(500);
		animation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Restarting from the end callback makes the cycle loop until stopAnimation
				// removes this listener.
				TypingIndicatorViewHolder.this.animation.start();			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
		animation.start();
	}

	public void stopAnimation() {
		// The listener goes first: cancel also ends the set, and its end callback would restart it.
		animation.removeAllListeners();
		animation.cancel();

		// Cancel leaves the dots at whatever scale they had mid-cycle, so each one is reset to 1.
		dot1.setScaleX(1f);
		dot1.setScaleY(1f);

		dot2.setScaleX(1f);
		dot2.setScaleY(1f);

		dot3.setScaleX(1f);
		dot3.setScaleY(1f);
	}
}
