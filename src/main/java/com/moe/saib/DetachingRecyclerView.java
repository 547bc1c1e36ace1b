/*
 * RecyclerView that, once detached from the window, swaps its adapter for null with
 * removeAndRecycleExistingViews set, so its item views are removed and recycled and it no longer
 * holds the adapter.
 */
package com.moe.saib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// Dissociate adapter from view
		swapAdapter(null, true);
	}
}
