/*
 * Checks the Dashboard activity as its launcher intent starts it: its action bar and title,
 * content ad, recycler grid and span count on two screen sizes, the share and home options items,
 * and binding of a checkbox preference's title. Two nested subclasses exercise the hooks an
 * activity can override: one hides its action bar and has no ad, the other is not listed and so
 * keeps an activity index of -1. Each test builds its activity anew and resumes it with setup.
 */
package com.moe.saib;

import android.content.Intent;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	/**
	 * Overrides both hooks, so its action bar is hidden and its ad layout gets no child.
	 */
	public static class HiddenBarDashboard extends DashboardActivity
	{
		@Override
		protected boolean hidesActionBar()
		{
			return true;
		}

		@Override
		protected boolean hasContentAd()
		{
			return false;
		}
	}

	/**
	 * Adds nothing to Dashboard, yet its index stays -1, since its own class is the one looked up.
	 */
	public static class UnlistedDashboard extends Dashboard
	{
	}

	private static Dashboard startApp()
	{
		// The launch intent comes from the package manager, which reads the manifest's launcher
		// activity.
		Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.moe.saib");
		assertEquals(Dashboard.class.getName(), launchIntent.getComponent().getClassName());
		return Robolectric.buildActivity(Dashboard.class, launchIntent).setup().get();
	}

	@Test
	public void appStartsOnDashboardWithItsIndexBarAndAd()
	{
		Dashboard dashboard = startApp();

		// Dashboard is the first entry of its index.
		assertEquals(0, dashboard.activityIndex);
		assertTrue(dashboard.getSupportActionBar().isShowing());
		assertEquals("Saib", dashboard.getSupportActionBar().getTitle());
		LinearLayout adLayout = (LinearLayout)dashboard.findViewById(R.id.contentAdLayout);
		// The ad layout holds exactly one view, which is visible.
		assertEquals(1, adLayout.getChildCount());
		assertEquals(View.VISIBLE, adLayout.getChildAt(0).getVisibility());
		RecyclerView grid = (RecyclerView)dashboard.findViewById(R.id.recyclerView);
		assertTrue(grid instanceof DetachingRecyclerView);
		assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
	}

	@Test
	public void unlistedActivityKeepsIndexMinusOne()
	{
		// Dashboard itself has index 0; a subclass with no listing is left at -1.
		assertEquals(-1, Robolectric.buildActivity(UnlistedDashboard.class).setup().get().activityIndex);
	}

	@Test
	public void hiddenBarHidesActionBarAndLooksUpNoIndex()
	{
		HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();

		assertFalse(activity.getSupportActionBar().isShowing());
		// With the bar hidden no index is looked up, so it stays -1.
		assertEquals(-1, activity.activityIndex);
		assertEquals(0, ((LinearLayout)activity.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void shareOpensChooserForAppText()
	{
		Dashboard dashboard = startApp();
		// A RoboMenu lets the activity inflate its options menu without a real window.
		RoboMenu menu = new RoboMenu(dashboard);
		dashboard.onCreateOptionsMenu(menu);
		MenuItem share = menu.findItem(R.id.share);
		assertEquals("Share", share.getTitle().toString());
		assertNotNull(share.getIcon());

		assertTrue(dashboard.onOptionsItemSelected(share));

		// Selecting share starts the chooser built by ShareIntents, wrapping a plain-text send.
		Intent chooser = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Saib", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text carries a store page path built from the package name.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.moe.saib"));
	}

	@Test
	public void homeFinishesAndOtherItemsAreLeftToTheActivity()
	{
		Dashboard dashboard = startApp();

		// An id the handler does not know is refused by both, and the activity is not finished.
		assertFalse(OptionsMenuHandler.handleOptionsItem(dashboard, new RoboMenuItem(R.id.contentAdLayout)));
		assertFalse(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.contentAdLayout)));
		assertFalse(dashboard.isFinishing());

		// Home finishes the activity.
		assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(dashboard.isFinishing());
	}

	private static RecyclerView laidOutDashboardGrid()
	{
		Dashboard dashboard = startApp();
		// Idling the main looper lets the grid lay out before its span count is read.
		shadowOf(dashboard.getMainLooper()).idle();
		return (RecyclerView)dashboard.findViewById(R.id.recyclerView);
	}

	private static int spanCount(RecyclerView grid)
	{
		return ((GridLayoutManager)grid.getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-large-port-xhdpi")
	public void gridWidensOnLargeScreenOnceAcrossReattaching()
	{
		RecyclerView grid = laidOutDashboardGrid();
		// On this large portrait screen the base span count is widened to 4.
		assertEquals(4, spanCount(grid));

		// Attaching again recomputes from the base span count, not from the widened one
		ViewGroup parent = (ViewGroup)grid.getParent();
		parent.removeView(grid);
		parent.addView(grid);
		// Still 4, not widened a second time.
		assertEquals(4, spanCount(grid));
	}

	@Test
	@Config(qualifiers = "normal-xxhdpi")
	public void gridKeepsSpanCountOnNormalScreen()
	{
		// On a normal screen the base count of 2 is kept.
		assertEquals(2, spanCount(laidOutDashboardGrid()));
	}

	@Test
	public void gridLetsGoOfAdapterWhenLeavingWindow()
	{
		Dashboard dashboard = startApp();
		RecyclerView grid = (RecyclerView)dashboard.findViewById(R.id.recyclerView);
		grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				// Three items, so there are views for the grid to let go of.
				return 3;
			}
		});

		((ViewGroup)grid.getParent()).removeView(grid);

		// Removing the grid from its window cleared its adapter.
		assertNull(grid.getAdapter());
	}

	@Test
	public void checkboxPreferenceTitleWrapsAndTitlelessLayoutIsLeftAlone()
	{
		Dashboard dashboard = startApp();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(dashboard);
		preference.setTitle("A title long enough to need more than one line");
		LinearLayout row = new LinearLayout(dashboard);
		TextView title = new TextView(dashboard);
		title.setId(android.R.id.title);
		// Starts single-line so a change to its max lines can be seen.
		title.setSingleLine(true);
		row.addView(title);

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		// Binding sets max lines to Integer.MAX_VALUE, so a long title wraps with no line limit.
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());

		// A layout with no title view is bound without an exception.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(dashboard)));
	}
}
