package com.ralmetro.util.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter for a month: position 0 is the title (no month), positions 1 to 12 are the
 * months, so a position is the month number.
 */
public class MonthListAdapter extends ArrayAdapter<String> {

	public MonthListAdapter(Context context, int titleResId) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		add(context.getString(titleResId));
		for (int month = 1; month <= 12; month++)
			add(String.format("%02d", month));
	}
}
