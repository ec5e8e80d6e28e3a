/*
 * Lets the user zoom and pan an image. The zoom matrix collects pinch scaling and drag
 * translation, and scale tracks that matrix's total factor. While scale is above 1, applyZoom
 * combines a fit-to-view base with the zoom matrix and installs the result; at 1 it falls back to
 * FIT_CENTER. Each touch goes first to the scale detector, then to the drag handling.
 */
package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom (1x to 4x) and drag while zoomed.
 */
public class ZoomableImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each step is clamped so scale stays between 1 and 4. For example, at scale 3 a
                // factor of 1.5 is cut to 4/3, giving 4; at scale 1.2 a factor of 0.5 is raised to
                // 1/1.2, giving 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Back at 1x, the accumulated pan is dropped so the next pinch starts from the
                // fitted image.
                if (scale <= 1f) {
                    zoom.reset();
                }
                applyZoom();
                return true;
            }
        });
    }

    private void applyZoom() {
        if (scale > 1f) {
            setScaleType(ScaleType.MATRIX);
            Matrix fit = new Matrix();
            if (getDrawable() != null) {
                // The fitted base keeps the zoom anchored to how the image first showed.
                fit.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                        new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            }
            // postConcat applies the zoom after the fit, so the pinch focus and drag deltas act in
            // view pixels.
            fit.postConcat(zoom);
            setImageMatrix(fit);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch so the fingers' movement is not applied as a
                // drag on top of the scaling.
                if (scale > 1f && !scaleDetector.isInProgress()) {
                    zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyZoom();
                }
                // The last position is updated on every move, even when not zoomed, so a drag
                // after a pinch does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Consuming every event keeps the view receiving the rest of the gesture.
        return true;
    }
}
