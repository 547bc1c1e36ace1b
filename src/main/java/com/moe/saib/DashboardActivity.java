/*
 * Base for dashboard screens, where subclasses decide whether the action bar is hidden and whether
 * a content ad is placed. On create it either hides the action bar or finds its own position among
 * getActivityNames, then adds and refreshes content ads. The options menu gets an always-shown
 * Share item that starts ShareIntents, and other items go to OptionsMenuHandler before the base
 * class.
 */
package com.moe.saib;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	/**
	 * Position of this activity in getActivityNames. It stays -1 when no name matches, or when the
	 * action bar is hidden, because the lookup is skipped then.
	 */
	int activityIndex = -1;

	private ImageView bannerView;

	protected abstract boolean hidesActionBar();

	protected abstract boolean hasContentAd();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (hidesActionBar())
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.hide();
		}
		else if (activityIndex == -1)
		{
			// Set the activity index of this activity
			activityIndex = -1; // default

			String[] activityNames = getActivityNames();
			String thisActivityName = getClass().getName();
			for (int i = 0, activityCount = activityNames.length; i < activityCount; i++)
			{
				String activityName = activityNames[i];
				// Entries are relative to the package, so the package name and a dot are put in
				// front: an entry MainActivity matches a class named com.moe.saib.MainActivity.
				if (thisActivityName.equals(getPackageName() + "." + activityName))
				{
					activityIndex = i;
					break;
				}
			}
		}

		// Initialize
		if (hasContentAd())
			ContentAds.addContentAd(this, findViewById(R.id.contentAdLayout));
		// Refresh runs even when this activity adds no ad of its own.
		ContentAds.refresh();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Set up the options menu
		MenuInflater menuinflater = getMenuInflater();
		if (menuinflater != null)
			menuinflater.inflate(R.menu.dashboard_options_menu, menu);

		// Add the Share button
		MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (menuItem != null)
		{
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Free memory as much as we can
		if (bannerView != null)
		{
			bannerView.setImageDrawable(null);
			bannerView.setBackgroundDrawable(null);
			bannerView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.share)
		{
			startActivity(ShareIntents.createShareIntent(this));
			return true;
		}
		else
		{
			// True when OptionsMenuHandler consumed the item; otherwise the base class decides.
			return OptionsMenuHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
