/*
 * Grid layout manager that, once its RecyclerView has a width, raises the span count so columns
 * stay close to the width they would have across the full screen at the minimum span count. Until
 * the view is laid out it keeps the minimum and registers a one-shot layout listener that
 * recomputes the count; attaching and detaching swap a weak reference to the view.
 */
package com.fenrelin.relaxingpiano;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager  {
	/**
	 * Weak, so the manager never keeps a detached RecyclerView alive; holds null while detached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * Mirrors the last value passed to setSpanCount and is the minimum for the next computation,
	 * so an adjusted count becomes the new floor.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	protected final int computeSpanCount(int minSpanCount) {
		RecyclerView rv = recyclerViewRef.get();

		if (rv==null) {
			return minSpanCount;
		} else if (rv.getWidth() == 0) {
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
			return minSpanCount;
		}

		int requestedSpanCount = minSpanCount;

        Context context = rv.getContext();

        if (DisplayUtils.canAdjustColumns(context)) {
            int parentWidth = rv.getWidth();

            int screenWidth = DisplayUtils.getScreenWidth(context);

            // column width aimed at, based on the minimal span count
            int targetColWidth = screenWidth / minSpanCount;

            int desiredSpanCount =  minSpanCount;

            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            // Tries at most nine counts. Worked example: screen width 1080 and minimum 3 give a
            // target of 360; in a 1920-wide view 3 columns differ by 280, 4 by 120, 5 by 24, 6 by
            // 40, and since 40 exceeds the last 24 the loop stops with 5.
            for (int i = 0; i <9; i++) {
                int test_span_count = minSpanCount + i;

                int newColWidth = parentWidth / test_span_count;

                int widthDiff = Math.abs(newColWidth - targetColWidth);
                if (widthDiff < bestDiff) {
                    desiredSpanCount = test_span_count;
                    bestDiff = widthDiff;
                } else if (widthDiff > lastDiff ) {
                    break;
                }
                lastDiff = widthDiff;
            }
            requestedSpanCount = desiredSpanCount;
        }

		return requestedSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef =  new WeakReference<>(null);
	}


	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		
		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView=recyclerView;
		}
		
		/**
		 * The version branch is needed because removeOnGlobalLayoutListener exists only from API
		 * 16.
		 */
		@Override
		public final void onGlobalLayout() {
			// remove this layout listener so it only runs once
	    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        	recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	    		} else {
	    			recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	    		}

			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}
}
