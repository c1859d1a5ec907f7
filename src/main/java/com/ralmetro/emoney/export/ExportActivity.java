/*
 * Runs the export screen as a pager with two swipeable pages, each an export fragment for one file
 * format. Callers go through start, which packs the file format, data type and filter into intent
 * extras. onCreate reads back only the format, to choose the first page shown. Each page reads the
 * data type and filter from the same intent when the adapter creates it.
 */
package com.ralmetro.emoney.export;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.Database.ExportDataType;
import com.ralmetro.emoney.db.Database.ExportFileType;
import com.ralmetro.emoney.db.Filter;

public class ExportActivity extends ActionBarActivity {

	/**
	 * Enum values travel as ordinals and the filter travels in its bundle form. Each extra is
	 * added only when its argument is non-null, so a missing key later means the default applies.
	 */
	public static void start(Activity activity, ExportFileType exportType, ExportDataType exportDataType, Filter filter) {
		Intent intent = new Intent(activity, ExportActivity.class);
		if (exportType != null) {
			intent.putExtra("exportType", exportType.ordinal());
		}
		if (filter != null) {
			intent.putExtra("filter", filter.toBundle());
		}
		if (exportDataType != null) {
			intent.putExtra("dataType", exportDataType.ordinal());
		}
		activity.startActivity(intent);
	}

	SectionsPagerAdapter sectionsPagerAdapter;
	ViewPager viewPager;

	public ExportActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		sectionsPagerAdapter = new ExportActivity.SectionsPagerAdapter(this,
				getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(sectionsPagerAdapter);

		// -1 marks a missing extra and leaves the pager on its first page; an ordinal of 1 opens
		// the second page.
		int exportTypeOrdinal = getIntent().getIntExtra("exportType", -1);
		if (exportTypeOrdinal >= 0) {
			viewPager.setCurrentItem(exportTypeOrdinal);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		private final ExportActivity activity;

		public SectionsPagerAdapter(ExportActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int position) {
			// The page position doubles as the ExportFileType ordinal, so page order follows the
			// enum's declaration order. Every page is built from the activity's own intent, so
			// every page gets the same data type and filter extras.
			return ExportFragment.createFromIntent(ExportFileType.values()[position], activity.getIntent());
		}

		@Override
		public int getCount() {
			// Fixed at two pages; getItem indexes ExportFileType.values() with these positions, so
			// the count must not exceed the number of enum constants.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "CSV";
				case 1:
					return "XML";
			}
			return null;
		}
	}
}
