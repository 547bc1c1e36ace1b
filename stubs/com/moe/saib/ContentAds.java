// Stand-in for the ad service's content ad wrapper: no ad network is reached. It shows one plain
// placeholder view where the ad would go.
package com.moe.saib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ContentAds
{
	private ContentAds()
	{
	}

	public static void addContentAd(Activity activity, LinearLayout layout)
	{
		if (layout == null)
			return;
		TextView placeholder = new TextView(activity);
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.rgb(255, 214, 102));
		placeholder.setMinHeight((int)(50 * activity.getResources().getDisplayMetrics().density));
		layout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public static void refresh()
	{
	}
}
