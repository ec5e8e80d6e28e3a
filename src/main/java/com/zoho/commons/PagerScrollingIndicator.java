/*
 * Draws a centred row of dots for a paged RecyclerView and keeps it in step. A scroll listener and
 * an adapter observer both call update, which recounts the items, finds the current page and
 * re-measures. attachToRecyclerView must run first, since update reads the followed list.
 */
package com.zoho.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of dots under a paged RecyclerView: one dot per item, the current page's dot drawn solid.
 * Hidden when there is only one page.
 */
public class PagerScrollingIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotSpacing;
    private RecyclerView recyclerView;
    private int count;
    private int current;
    private final int activeColor = Color.DKGRAY;
    private final int inactiveColor = Color.LTGRAY;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            update();
        }
    };

    /**
     * Only onChanged is overridden, so the dots recount on notifyDataSetChanged; item-range
     * notifications reach the default no-op callbacks.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }
    };

    public PagerScrollingIndicator(Context context) {
        this(context, null);
    }

    public PagerScrollingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are fixed in dp and turned into pixels: at density 2 the radius is 6 px and the
        // dots sit 20 px apart, centre to centre.
        dotRadius = 3 * density;
        dotSpacing = 10 * density;
    }

    /**
     * Follows the given list, which must have a LinearLayoutManager and an adapter. Attaching
     * again (a recycled row) lets go of the list followed before.
     */
    public void attachToRecyclerView(RecyclerView rv) {
        // Hooks on the old list are removed before the field changes; otherwise its scrolls would
        // keep moving this indicator's dots.
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            if (recyclerView.getAdapter() != null) {
                try {
                    recyclerView.getAdapter().unregisterAdapterDataObserver(dataObserver);
                } catch (IllegalStateException notRegistered) {
                    // The adapter was swapped since; nothing to let go of.
                }
            }
        }
        recyclerView = rv;
        rv.addOnScrollListener(scrollListener);
        if (rv.getAdapter() != null) {
            rv.getAdapter().registerAdapterDataObserver(dataObserver);
        }
        update();
    }

    private void update() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        count = adapter == null ? 0 : adapter.getItemCount();
        current = 0;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // The first fully visible item counts as the current page. Mid-swipe none may be, so
            // the first partly visible one is taken instead, and NO_POSITION (-1) on an empty list
            // is clamped to 0.
            int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }
            current = Math.max(0, first);
        }
        setVisibility(count > 1 ? VISIBLE : GONE);
        // The width depends on count, so a relayout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count * dotSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * dotRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centres the row: a width of 140 with 5 dots at spacing 20 gives (140 − 100) / 2 + 10 =
        // 30, so the dots sit at 30, 50, 70, 90 and 110.
        float start = (getWidth() - count * dotSpacing) / 2 + dotSpacing / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? activeColor : inactiveColor);
            canvas.drawCircle(start + i * dotSpacing, y, dotRadius, paint);
        }
    }
}
