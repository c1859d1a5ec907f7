/*
 * Shows one of three reports, each held in its own ViewPager, and switches between them from the
 * navigation drawer or from intent extras. Each report type keeps its own DateRange in dateRanges.
 * The range is read from Settings, clamped when not purchased, then replaced by any saved state.
 * The pager adapters copy that range into each page fragment's arguments when they create it.
 * Fragments register under a name built from the adapter item id, so their state can be saved
 * under "fragmentState:<name>" and handed back through registerFragment when pages are recreated.
 * onRangeChanged keeps pages of the same report in step.
 */
package com.ralmetro.emoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar.OnNavigationListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.RangeType;
import com.ralmetro.emoney.util.BillingHelper;
import com.ralmetro.util.navdrawer.AbsNavDrawerActivity;
import com.ralmetro.util.navdrawer.AbsNavDrawerActivity.UpdateActionBarTitleMode;

import java.util.Locale;

public class ReportsActivity extends AbsNavDrawerActivity implements OnNavigationListener {
	/**
	 * Ordinals index pagers and dateRanges, and are the int values expected in the "report_type"
	 * and "selected_report_type" extras.
	 */
	enum ReportType { BY_PERIOD, BY_CATEGORY, BALANCE }

	/**
	 * Kept from onCreate because adapters create pages later; registerFragment pulls fragment
	 * states out of it then.
	 */
	Bundle savedState = null;
	ViewPager[] pagers;
	DateRange[] dateRanges;
	/**
	 * Null until the first onNavigationItemSelected; only this pager is visible.
	 */
	ViewPager currentPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Sized by the enum so every ordinal has a slot.
		pagers = new ViewPager[ReportType.values().length];
		pagers[ReportType.BY_PERIOD.ordinal()] = (ViewPager)findViewById(R.id.periodPager);
		pagers[ReportType.BY_CATEGORY.ordinal()] = (ViewPager)findViewById(R.id.categoryPager);
		pagers[ReportType.BALANCE.ordinal()] = (ViewPager)findViewById(R.id.balancePager);

		dateRanges = new DateRange[ReportType.values().length];
		for (ReportType type : ReportType.values()) {
			dateRanges[type.ordinal()] = Settings.Report.getDateRange(type);
			// While unpaid, a default that the report's own gate (onPeriodSelected) refuses gives
			// way to the last 12 months: the period report allows it and the current year, the
			// others CURRENT_MONTH through CURRENT_YEAR.
			RangeType range = dateRanges[type.ordinal()].getRangeType();
			boolean allowed = (type == ReportType.BY_PERIOD)
					? (range == RangeType.CURRENT_YEAR || range == RangeType.LAST_12MONTHS)
					: (range.ordinal() >= RangeType.CURRENT_MONTH.ordinal() && range.ordinal() <= RangeType.CURRENT_YEAR.ordinal());
			// The RangeType ordinal window relies on enum order. Example: an unpaid user whose
			// period report is set to CURRENT_MONTH fails the two-value check and is given
			// LAST_12MONTHS.
			if (!BillingHelper.isPurchased() && !allowed)
				dateRanges[type.ordinal()] = new DateRange(RangeType.LAST_12MONTHS);
		}

		// Everything starts hidden, and currentPager is reset so the first selection has nothing
		// to hide.
		for (ViewPager v : pagers) v.setVisibility(View.INVISIBLE);
		currentPager = null;

		// Ranges saved under the enum name replace the settings values, and they are not put
		// through the purchase check above.
		savedState = savedInstanceState;
		if (savedInstanceState != null) {
			for (ReportType type : ReportType.values()) {
				if(savedInstanceState.containsKey(type.toString())) {
					dateRanges[type.ordinal()] = new DateRange(savedInstanceState.getBundle(type.toString()));
				}
			}
		}

		// With "report_type" the activity is locked to one report: onCreateDrawerMenu inflates no
		// drawer items and the subtitle is fixed. The extra must be a valid ReportType ordinal,
		// since it indexes values() directly.
		if (getIntent().hasExtra("report_type")) {
			// A specific report type was requested, optionally with a title.
			ReportType type = ReportType.values()[getIntent().getIntExtra("report_type", 0)];
			// Called directly because in this mode there are no drawer items to select.
			onNavigationItemSelected(type.ordinal(), 0);
			if (getIntent().hasExtra("title")) {
				getSupportActionBar().setSubtitle(getIntent().getStringExtra("title"));
			} else {
				switch (type) {
				case BY_PERIOD:
					getSupportActionBar().setSubtitle(R.string.action_report_by_period);
					break;
				case BY_CATEGORY:
					getSupportActionBar().setSubtitle(R.string.action_report_by_category);
					break;
				case BALANCE:
					getSupportActionBar().setSubtitle(R.string.action_report_by_balance);
					break;
				}
			}
		} else {
			// In drawer mode the subtitle follows the drawer selection, and onOptionsItemSelected
			// maps the item ids to report types.
			setTitleMode(UpdateActionBarTitleMode.UPDATE_SUBTITLE);

			// Select the requested report type, or the period report by default.
			if (getIntent().hasExtra("selected_report_type")) {
				switch (ReportType.values()[getIntent().getIntExtra("selected_report_type", 0)]) {
				case BY_PERIOD:
					selectItemById(R.id.action_report_by_period);
					break;
				case BY_CATEGORY:
					selectItemById(R.id.action_report_by_category);
					break;
				case BALANCE:
					selectItemById(R.id.action_report_balance);
					break;
				}
			} else {
				selectItemById(R.id.action_report_by_period);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A single page index, not one per report; onRestoreInstanceState applies it to whichever
		// pager onCreate selected again.
		outState.putInt("currentItem", currentPager.getCurrentItem());
		for (ReportType type : ReportType.values()) {
			// Read back in onCreate under the same enum-name key.
			outState.putBundle(type.toString(), dateRanges[type.ordinal()].toBundle());
		}

		// Iterate over all the fragments and save their states.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			// If a fragment is being saved and its name isn't specified, then it won't be restored later.
			if (fragment.getArguments().containsKey("fragmentName")) {
				// Each named fragment writes its state into a fresh bundle, keyed so
				// registerFragment can find it when the adapter recreates that page.
				Bundle state = new Bundle();
				fragment.onSaveInstanceState(state);
				outState.putBundle("fragmentState:" + fragment.getArguments().getString("fragmentName"), state);
			}
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so currentPager is the pager selected there.
		if (currentPager != null && savedInstanceState != null) {
			if (savedInstanceState.containsKey("currentItem")) {
				currentPager.setCurrentItem(savedInstanceState.getInt("currentItem"));
			}
		}
	}

	@Override
	protected int getDrawerLayoutResId() {
		return R.id.drawer_layout;
	}

	@Override
	protected int getDrawerListResId() {
		return R.id.menu;
	}

	@Override
	protected boolean hasNavDrawer() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected boolean onCreateDrawerMenu(Menu menu) {
		setDrawerColorsFromResource(R.array.navdrawer_icon_colors_reports);
		// The drawer stays empty for a locked single report, so the user cannot switch reports.
		if (!getIntent().hasExtra("report_type")) getMenuInflater().inflate(R.menu.slide_menu_reports, menu);
		return true;
	}

	@Override
	protected boolean onPrepareDrawerMenu(Menu menu) {
		// The drawer menu goes through the same preparation as the options menu.
		return onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Drawer item ids map to report positions, and unknown ids fall through to the base class.
		switch (item.getItemId()) {
			case R.id.action_report_by_period:
				onNavigationItemSelected(ReportType.BY_PERIOD.ordinal(), 0);
				break;
			case R.id.action_report_by_category:
				onNavigationItemSelected(ReportType.BY_CATEGORY.ordinal(), 0);
				break;
			case R.id.action_report_balance:
				onNavigationItemSelected(ReportType.BALANCE.ordinal(), 0);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
	    return result;
	}

	/**
	 * Registers a fragment with a name and restores the state from onSaveInstanceState().
	 */
	protected void registerFragment(Fragment fragment, String name) {
		// The fragment must already have arguments; each adapter calls setArguments before this.
		// Example: category page 1 gets item id 1*10+1+1 = 12, so it is named "fragment_12" with
		// state key "fragmentState:fragment_12".
		fragment.getArguments().putString("fragmentName", name);

		String stateName = "fragmentState:" + name;
		if (savedState != null && savedState.containsKey(stateName)) {
			Bundle state = savedState.getBundle(stateName);
			fragment.getArguments().putBundle("savedInstanceState", state);
			// Removed so each saved state is handed out once; a page made again under the same
			// name later starts fresh.
			savedState.remove(stateName);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		boolean result = true;

		// Hide the current view.
		if (currentPager != null) currentPager.setVisibility(View.INVISIBLE);
		currentPager = pagers[position];
		currentPager.setVisibility(View.VISIBLE);

		// If we've not created this adapter yet, do so.
		if (currentPager.getAdapter() == null) {
			FragmentPagerAdapter adapter = null;
			ReportType type = ReportType.values()[position];

			switch (type) {
			case BY_PERIOD:
				adapter = new PeriodPagerAdapter(this, getSupportFragmentManager());
				break;
			case BY_CATEGORY:
				adapter = new CategoryPagerAdapter(this, getSupportFragmentManager());
				break;
			case BALANCE:
				adapter = new BalancePagerAdapter(this, getSupportFragmentManager());
				break;
			}

			if (adapter != null) {
				currentPager.setAdapter(adapter);
				currentPager.setCurrentItem(0);
			} else {
				// False only when the switch built no adapter; each of the three ReportType values
				// builds one.
				result = false;
			}
		}

		return result;
	}

	/**
	 * Report fragments call this when the user picks a range. The range is recorded so pages
	 * created later and the saved state use it. It is then pushed to the other live fragments of
	 * the same class, so a change on the months page of the period report reaches its quarters and
	 * years pages. Fragments of other classes are ignored.
	 */
	public void onRangeChanged(Fragment fragment, DateRange dateRange) {
		ReportType type = null;
		if (fragment instanceof ReportFragment) type = ReportType.BY_PERIOD;
		else if (fragment instanceof CategoryReportFragment) type = ReportType.BY_CATEGORY;
		else if (fragment instanceof BalanceReportFragment) type = ReportType.BALANCE;

		if (type != null) {
			dateRanges[type.ordinal()] = dateRange;

			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (fragment != f && f.getClass() == fragment.getClass()) {
					// The cast assumes every fragment of these report classes implements
					// OnPeriodSelectedListener.
					PeriodListAdapter.OnPeriodSelectedListener listener = (PeriodListAdapter.OnPeriodSelectedListener)f;
					listener.onPeriodSelected(dateRange);
				}
			}
		}
	}

	//------ ADAPTERS ------------------------------------------------------------------------------------------

	public static class PeriodPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Used to read the intent's optional filter and the current range for the report.
		 */
		final ReportsActivity activity;

		public PeriodPagerAdapter(ReportsActivity parentActivity, FragmentManager fm) {
			super(fm);
			activity = parentActivity;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists for the item id, so the
			// arguments capture the range at that moment.
			Fragment fragment = new ReportFragment();

			Bundle args = new Bundle();
			if (activity.getIntent().hasExtra("filter")) args.putBundle("filter", activity.getIntent().getBundleExtra("filter"));
			args.putBundle("date_range", activity.dateRanges[ReportType.BY_PERIOD.ordinal()].toBundle());
			// The position is used as the GroupType ordinal, matching getCount and getPageTitle.
			args.putInt("group_type", position);
			fragment.setArguments(args);

			// Register this fragment with the activity.
			activity.registerFragment(fragment, "fragment_" + getItemId(position));

			return fragment;
		}

		@Override
		public int getCount() {
			return DateRange.GroupType.values().length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			DateRange.GroupType type = DateRange.GroupType.values()[position];
			switch (type) {
			case MONTH:
				title = activity.getResources().getString(R.string.report_months);
				break;
			case QUARTER:
				title = activity.getResources().getString(R.string.report_quarters);
				break;
			case YEAR:
				title = activity.getResources().getString(R.string.report_years);
				break;
			}
			return title.toUpperCase(Locale.getDefault());
		}

		@Override
		public long getItemId(int position) {
			// Example: page 0 gives 0*10+0+1 = 1, so it registers as "fragment_1". The ordinal*10
			// offset keeps ids distinct between adapters while each has fewer than ten pages.
			return ReportType.BY_PERIOD.ordinal() * 10 + position + 1;
		}
	}

	public static class CategoryPagerAdapter extends FragmentPagerAdapter {
		final ReportsActivity activity;

		public CategoryPagerAdapter(ReportsActivity parentActivity, FragmentManager fm) {
			super(fm);
			activity = parentActivity;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new CategoryReportFragment();

			Bundle args = new Bundle();
			if (activity.getIntent().hasExtra("filter")) args.putBundle("filter", activity.getIntent().getBundleExtra("filter"));
			args.putBundle("date_range", activity.dateRanges[ReportType.BY_CATEGORY.ordinal()].toBundle());
			// The position is read as a Category.Type ordinal, as in getPageTitle; with getCount
			// 2, only the first two values get pages.
			args.putInt("category_type", position);
			fragment.setArguments(args);

			// Register this fragment with the activity.
			activity.registerFragment(fragment, "fragment_" + getItemId(position));

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			Category.Type type = Category.Type.values()[position];
			switch (type) {
			case Income:
				title = activity.getResources().getString(R.string.title_tab_income);
				break;
			case Expense:
				title = activity.getResources().getString(R.string.title_tab_expense);
				break;
			case Transfer:
				title = activity.getResources().getString(R.string.title_tab_transfer);
				break;
			}
			return title.toUpperCase(Locale.getDefault());
		}

		@Override
		public long getItemId(int position) {
			return ReportType.BY_CATEGORY.ordinal() * 10 + position + 1;
		}
	}

	public static class BalancePagerAdapter extends FragmentPagerAdapter {
		final ReportsActivity activity;

		public BalancePagerAdapter(ReportsActivity parentActivity, FragmentManager fm) {
			super(fm);
			activity = parentActivity;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new BalanceReportFragment();

			Bundle args = new Bundle();
			if (activity.getIntent().hasExtra("filter")) args.putBundle("filter", activity.getIntent().getBundleExtra("filter"));
			args.putBundle("date_range", activity.dateRanges[ReportType.BALANCE.ordinal()].toBundle());
			// The balance report offers months (page 0) and years (page 1) only; group_type holds
			// the GroupType ordinal, not the page position.
			switch (position) {
			case 0:
				args.putInt("group_type", DateRange.GroupType.MONTH.ordinal());
				break;
			case 1:
				args.putInt("group_type", DateRange.GroupType.YEAR.ordinal());
				break;
			}
			fragment.setArguments(args);

			// Register this fragment with the activity.
			activity.registerFragment(fragment, "fragment_" + getItemId(position));

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch (position) {
			case 0:
				title = activity.getResources().getString(R.string.report_months);
				break;
			case 1:
				title = activity.getResources().getString(R.string.report_years);
				break;
			}
			return title.toUpperCase(Locale.getDefault());
		}

		@Override
		public long getItemId(int position) {
			// Example: BALANCE has ordinal 2, so page 1 gives 2*10+1+1 = 22 and registers as
			// "fragment_22".
			return ReportType.BALANCE.ordinal() * 10 + position + 1;
		}
	}
}
