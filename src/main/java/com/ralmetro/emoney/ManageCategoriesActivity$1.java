package com.ralmetro.emoney;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

/**
 * Mirrors swipes onto the tab bar. Page and tab indexes match because tabs follow page order.
 */
class ManageCategoriesActivity$1 extends ViewPager.SimpleOnPageChangeListener {

	final ManageCategoriesActivity activity;
	final ActionBar actionBar;
	
	ManageCategoriesActivity$1(ManageCategoriesActivity activity, ActionBar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;
	}
	
	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}
}
