package com.moe.saib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows a content ad area above a grid of items.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
	// Columns of the grid at the base width; ColumnGridLayoutManager raises it on large screens
	private static final int SPAN_COUNT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recycler_activity);
		DetachingRecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
	}

	/**
	 * The app's activities, as class names relative to the package.
	 */
	protected String[] getActivityNames()
	{
		return getResources().getStringArray(R.array.activity_names);
	}
}
