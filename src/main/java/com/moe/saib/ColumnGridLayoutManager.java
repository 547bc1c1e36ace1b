/*
 * Grid layout manager that, on large screens, raises the column count so items stay near the width
 * they would have if the whole screen held the base count. The base count lives in spanCount
 * through the overridden setSpanCount. Attaching to a RecyclerView stores a weak reference to it
 * and applies the computed count. If the view has no width yet, a layout listener removes itself
 * and repeats the computation once the view is measured.
 */
package com.moe.saib;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	// The base span count. The raised count is set on GridLayoutManager alone, so each recompute
	// starts from the base.
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	/**
	 * Returns the base count unchanged when detached or on a small screen. Example: base 2, screen
	 * 1200 px and view 1800 px give a target of 600 px. Two columns give 900 (off by 300), three
	 * give 600 (off by 0) and four give 450 (off by 150 and rising), so the loop stops and returns
	 * 3.
	 */
	protected final int computeSpanCount(int spanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return spanCount;

		int viewWidth = recyclerView.getWidth();
		if (viewWidth == 0)
		{
			// View not measured yet, set a listener so we are notified when it gets set
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return spanCount;
		}
		Context context = recyclerView.getContext();
		if (DisplayUtils.isLargeScreen(context))
		{
			// Pick the span count whose item width is closest to the target item width
			int screenWidth = DisplayUtils.getScreenWidth(context);
			int targetItemWidth = screenWidth / spanCount;
			int bestSpanCount = spanCount;
			int minDiff = Integer.MAX_VALUE, diff;
			int prevDiff = Integer.MAX_VALUE;
			// Tries at most nine counts, from the base up to base plus eight, and stops as soon as
			// the gap to the target grows again.
			for (int i = 0; i < 9; i++)
			{
				int nextSpanCount = spanCount + i;
				int itemWidth = viewWidth / nextSpanCount;
				diff = Math.abs(itemWidth - targetItemWidth);
				if (diff < minDiff)
				{
					bestSpanCount = nextSpanCount;
					minDiff = diff;
				}
				else
					if (diff > prevDiff)
						break;
				prevDiff = diff;
			}
			return bestSpanCount;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);

		// Cleared so that computeSpanCount falls back to the base count while detached.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// Unregister
			// removeOnGlobalLayoutListener exists only from API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			// Update
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
