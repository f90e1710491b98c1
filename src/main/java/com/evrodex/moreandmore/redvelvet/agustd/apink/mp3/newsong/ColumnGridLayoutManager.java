/*
 * Grid layout manager that can raise its column count to fit the RecyclerView's actual width. The
 * requested count is kept in spanCount; computeSpanCount derives the applied count from it once
 * the view is attached and has a width, and while the width is still zero it defers to a one-shot
 * LayoutListener that repeats the computation after layout. The applied count goes through
 * super.setSpanCount, so the requested count stays the base for later recomputation.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    /**
     * Weak, so the manager does not keep a RecyclerView alive; cleared on detach, after which
     * computeSpanCount returns the requested count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context   Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: spanCount 2 and reference width 1000 give a target of 500; at width 1600, 2 columns
     * are 800 wide (off by 300), 3 are 533 (off by 33), 4 are 400 (off by 100, larger than
     * before), so it returns 3.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // A zero width means the view is not laid out yet, so the requested count is used until
        // the listener recomputes it.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtil.shouldAdaptColumns(context)) {
            int width = recyclerView.getWidth();
            int columnWidth = DisplayUtil.getReferenceWidth(context) / spanCount;
            int lastColumnDifference = Integer.MAX_VALUE;
            int lastApproximateColumn = spanCount;
            int previousColumnDifference = Integer.MAX_VALUE;

            // Try up to 9 more columns, stopping once the column width starts drifting away
            for (int difference = 0; difference < 9; difference++) {
                int approximateColumn = spanCount + difference;
                int tentativeColumnWidth = width / approximateColumn;
                int currentColumnDifference = Math.abs(tentativeColumnWidth - columnWidth);
                if (currentColumnDifference < lastColumnDifference) {
                    lastColumnDifference = currentColumnDifference;
                    lastApproximateColumn = approximateColumn;
                } else if (currentColumnDifference > previousColumnDifference) {
                    return lastApproximateColumn;
                }
                previousColumnDifference = currentColumnDifference;
            }
            return lastApproximateColumn;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the requested value in this field, the starting point of computeSpanCount. The
        // widened count is set through super.setSpanCount, so it never becomes that starting point.
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // The listener removes itself first so it runs once; before API 16 only the older
                // method name exists.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            // Goes through super to skip the override, so spanCount keeps the requested value.
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
