package com.moe.saib;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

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
	 * The display's width in dp: its width in pixels over its density.
	 */
	public static int getScreenWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int)(metrics.widthPixels / metrics.density);
	}
}
