package com.ralmetro.emoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

/**
 * Hosts one tab per category type. The tab bar and the ViewPager are kept in step in both
 * directions, so tab i and page i always show the same type.
 */
public class ManageCategoriesActivity extends ActionBarActivity implements
		ActionBar.TabListener {
	ManageCategoriesActivity$SectionsPagerAdapter sectionsAdapter;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		// Tab navigation mode has to be set before the loop below adds tabs to the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Create the adapter that will return a fragment for each of the primary sections
		// of the activity.
		sectionsAdapter = new ManageCategoriesActivity$SectionsPagerAdapter(this,
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(sectionsAdapter);

		// When swiping between different sections, select the corresponding
		// tab.
		pager.setOnPageChangeListener(new ManageCategoriesActivity$1(this, actionBar));

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < sectionsAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback (listener) for when
			// this tab is selected.
			actionBar.addTab(actionBar.newTab()
					.setText(sectionsAdapter.getPageTitle(i))
					.setTabListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage_categories, menu);
		return true;
	}

	/**
	 * Tabs are added in adapter order, so a tab's position is also its page index.
	 */
	@Override
	public void onTabSelected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
	}

	/**
	 * Calling super keeps the support library's routing of results to the fragment that called
	 * startActivityForResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
