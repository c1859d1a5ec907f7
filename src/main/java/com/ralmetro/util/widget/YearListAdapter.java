package com.ralmetro.util.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter for a year: position 0 is the title (item id 0, no year), then firstYear to
 * lastYear. The item id of a year row is the year.
 */
public class YearListAdapter extends ArrayAdapter<String> {

	protected int firstYear;
	protected int lastYear;

	public YearListAdapter(Context context, int titleResId, int firstYear, int lastYear) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.firstYear = firstYear;
		this.lastYear = lastYear;
		add(context.getString(titleResId));
		for (int year = firstYear; year <= lastYear; year++)
			add(String.valueOf(year));
	}

	/**
	 * Returns the position of year, or 0 (the title) when the list does not hold it.
	 */
	public int positionOf(int year) {
		return year >= firstYear && year <= lastYear ? year - firstYear + 1 : 0;
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? 0 : firstYear + position - 1;
	}
}
