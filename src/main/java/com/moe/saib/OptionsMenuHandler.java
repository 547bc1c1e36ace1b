package com.moe.saib;

import android.app.Activity;
import android.view.MenuItem;

public final class OptionsMenuHandler
{
	private OptionsMenuHandler()
	{
	}

	/**
	 * Up/Home finishes the activity. Returns false for any other item, which is left to the
	 * activity.
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			activity.finish();
			return true;
		}
		return false;
	}
}
