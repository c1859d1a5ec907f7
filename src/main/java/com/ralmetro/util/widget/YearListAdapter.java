package com.ralmetro.util.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner adapter for a year: position 0 is the title (item id 0, no year), then firstYear to
 * lastYear. The item id of a year row is the year.
 */
public class YearListAdapter extends BaseAdapter {

	protected Context context;
	protected String title;
	protected int firstYear;
	protected int lastYear;

	public YearListAdapter(Context context, int titleResId, int firstYear, int lastYear) {
		this.context = context;
		this.title = context.getString(titleResId);
		this.firstYear = firstYear;
		this.lastYear = lastYear;
	}

	/**
	 * Returns the position of year, or 0 (the title) when the list does not hold it.
	 */
	public int positionOf(int year) {
		return year >= firstYear && year <= lastYear ? year - firstYear + 1 : 0;
	}

	@Override
	public int getCount() {
		return lastYear - firstYear + 2;
	}

	@Override
	public String getItem(int position) {
		return position == 0 ? title : String.valueOf(getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? 0 : firstYear + position - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	protected View bindView(int layoutResId, int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null)
			view = (TextView) LayoutInflater.from(context).inflate(layoutResId, parent, false);
		view.setText(getItem(position));
		return view;
	}
}
