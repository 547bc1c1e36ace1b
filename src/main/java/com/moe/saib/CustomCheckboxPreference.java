/*
 * Checkbox preference that only changes binding: after the base class binds the row, the title
 * view is taken out of single-line mode so long titles wrap.
 */
package com.moe.saib;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// Allow multi-line titles
		TextView titleTextView = (TextView)holder.findViewById(android.R.id.title);
		// Skipped when the bound layout has no view with the standard title id.
		if (titleTextView != null)
			titleTextView.setSingleLine(false);
	}
}
