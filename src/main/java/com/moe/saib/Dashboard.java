package com.moe.saib;

/**
 * The app's start screen: action bar shown, with a content ad.
 */
public class Dashboard extends DashboardActivity
{
	@Override
	protected boolean hidesActionBar()
	{
		return false;
	}

	@Override
	protected boolean hasContentAd()
	{
		return true;
	}
}
