/*
 * Draws a stroked ring arc in one of two modes. In determinate mode, setProgress clamps the value
 * and onDraw sweeps a proportional arc from the top. In indeterminate mode, a ValueAnimator turns
 * startAngle through a full circle each second, and onDraw draws a fixed 90° arc at that angle.
 * The animator is stopped by setIndeterminate(false), by stopAnimation and on detach.
 */
package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that shows a transfer's percentage, or a spinning arc while the percentage is not known
 * (indeterminate).
 */
public class CircularProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private boolean indeterminate;
    private float startAngle;
    private ValueAnimator spinner;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 2.5dp converted to pixels; for example, at density 3 it is 7.5px.
        paint.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * Indeterminate spins a quarter arc until stopAnimation or until set back to false.
     */
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (indeterminate) {
            startAnimation();
        } else {
            stopAnimation();
        }
        invalidate();
    }

    /**
     * The percentage, 0 to 100, drawn clockwise from the top.
     */
    public void setProgress(int progress) {
        // For example, 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    private void startAnimation() {
        // This guard keeps a second infinite animator from being stacked when indeterminate is set
        // true twice.
        if (spinner != null && spinner.isRunning()) {
            return;
        }
        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(animation -> {
            // Values run from 0 to 360 over each second, and onDraw subtracts 90 so the arc's
            // travel starts at the top.
            startAngle = (Float) animation.getAnimatedValue();
            invalidate();
        });
        spinner.start();
    }

    public void stopAnimation() {
        if (spinner != null) {
            // Nulling the animator makes the next startAnimation build a fresh one; startAngle
            // keeps its last value.
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // An infinite animator left running would keep invalidating a view that is no longer
        // shown.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so insetting by half its width keeps the ring inside
        // the padding; for example, a 7.5px stroke gives an inset of 3.75px.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (indeterminate) {
            canvas.drawArc(bounds, startAngle - 90, 90, false, paint);
        } else {
            // For example, progress 25 sweeps 90°, from -90 (top) clockwise to 0 (3 o'clock).
            canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
        }
    }
}
