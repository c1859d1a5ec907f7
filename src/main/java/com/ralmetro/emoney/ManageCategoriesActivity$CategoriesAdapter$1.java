package com.ralmetro.emoney;

import android.view.View;
import android.widget.ListView;

/**
 * Flips the checked state of the row at the position captured when this icon's view was last
 * bound.
 */
class ManageCategoriesActivity$CategoriesAdapter$1 implements android.view.View.OnClickListener {
	
	final ManageCategoriesActivity.CategoriesAdapter adapter;
	final ListView listView;
	final int position;
	
	ManageCategoriesActivity$CategoriesAdapter$1(ManageCategoriesActivity.CategoriesAdapter adapter, ListView listView, int position) {
		this.adapter = adapter;
		this.listView = listView;
		this.position = position;
	}
	
	@Override
	public void onClick(View arg0) {
		listView.setItemChecked(position, !listView.isItemChecked(position));
	}
}
