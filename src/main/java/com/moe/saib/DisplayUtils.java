package com.moe.saib;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	/**
	 * True for screens whose layout size is large or larger.
	 */
	public static boolean isLargeScreen(Context context)
	{
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The display's width in pixels.
	 */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
