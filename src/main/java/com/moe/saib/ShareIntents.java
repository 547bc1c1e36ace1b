package com.moe.saib;

import android.content.Context;
import android.content.Intent;

public final class ShareIntents
{
	private ShareIntents()
	{
	}

	/**
	 * A chooser for sharing the app's name and store page as plain text.
	 */
	public static Intent createShareIntent(Context context)
	{
		String appName = context.getString(R.string.app_name);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, appName, context.getPackageName()));
		return Intent.createChooser(sendIntent, context.getString(R.string.options_menu_share));
	}
}
