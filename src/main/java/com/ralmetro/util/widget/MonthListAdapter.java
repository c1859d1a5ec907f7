package com.ralmetro.util.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner adapter for a month: position 0 is the title (no month), positions 1 to 12 are the
 * months, so a position is the month number.
 */
public class MonthListAdapter extends BaseAdapter {

	protected Context context;
	protected String title;

	public MonthListAdapter(Context context, int titleResId) {
		this.context = context;
		this.title = context.getString(titleResId);
	}

	@Override
	public int getCount() {
		return 13;
	}

	@Override
	public String getItem(int position) {
		return position == 0 ? title : String.format("%02d", position);
	}

	@Override
	public long getItemId(int position) {
		return position;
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
