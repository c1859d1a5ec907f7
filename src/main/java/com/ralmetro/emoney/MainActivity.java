package com.ralmetro.emoney;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.util.app.ChangelogActivity;
import com.ralmetro.util.navdrawer.AbsNavDrawerActivity;

/**
 * The launcher. The drawer switches the screen in the left container (accounts, categories,
 * advanced search, recurring transactions, currency converter) and opens the reports, the
 * category manager and the settings. In two-pane layouts (with a right container) the right pane
 * shows the transactions of the filter chosen on the left, or an account's details.
 */
public class MainActivity extends AbsNavDrawerActivity implements Filter.OnFilterSelected,
	PeriodListAdapter.OnPeriodSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// After recreation the drawer selects its saved item again, which shows that screen.
		if (savedInstanceState == null) {
			selectItemById(Settings.getHomeScreenMenuId());
			ChangelogActivity.showOnUpgrade(this, R.xml.changelog);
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
	protected boolean onCreateDrawerMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.slide_menu_main, menu);
		return true;
	}

	@Override
	protected boolean onPrepareDrawerMenu(Menu menu) {
		return true;
	}

	/**
	 * Drawer rows arrive here too. Items of the fragments' menus fall through to super, which hands
	 * them on to the fragments.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_accounts:
				showList(new AccountListFragment());
				break;
			case R.id.action_categories:
				showList(new CategoryListFragment());
				break;
			case R.id.action_advanced_search:
				showList(new SearchTransactionsFragment());
				break;
			case R.id.action_recurring_transactions:
				showList(new RecurringTransactionListFragment());
				break;
			case R.id.action_currency_converter:
				showList(new CurrencyConverterFragment());
				break;
			case R.id.action_report_by_period:
				startReports(ReportsActivity.ReportType.BY_PERIOD);
				break;
			case R.id.action_report_by_category:
				startReports(ReportsActivity.ReportType.BY_CATEGORY);
				break;
			case R.id.action_report_balance:
				startReports(ReportsActivity.ReportType.BALANCE);
				break;
			case R.id.action_manage_categories:
				startActivity(new Intent(this, ManageCategoriesActivity.class));
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	protected boolean isTwoPane() {
		return findViewById(R.id.right_container) != null;
	}

	/**
	 * Puts fragment in the left container under the tag "left_container". In two-pane layouts the
	 * right pane starts over with the transactions of the current month.
	 */
	protected void showList(Fragment fragment) {
		Bundle args = new Bundle();
		args.putBoolean("activate_on_item_click", isTwoPane());
		fragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.left_container, fragment, "left_container");
		if (isTwoPane())
			transaction.replace(R.id.right_container, newTransactionsFragment(new Filter(DateRange.RangeType.CURRENT_MONTH)));
		transaction.commit();
	}

	protected TransactionsFragment newTransactionsFragment(Filter filter) {
		TransactionsFragment fragment = new TransactionsFragment();
		Bundle args = new Bundle();
		args.putBundle("filter", filter.toBundle());
		fragment.setArguments(args);
		return fragment;
	}

	protected void startReports(ReportsActivity.ReportType type) {
		Intent intent = new Intent(this, ReportsActivity.class);
		intent.putExtra("selected_report_type", type.ordinal());
		startActivity(intent);
	}

	/**
	 * Shows the account's details in the right pane. Called only in two-pane layouts
	 * (AccountDetailActivity.startDetailById).
	 */
	public void showAccountDetail(Account account) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.right_container, AccountDetailFragment.newInstance(account.getId()))
				.commit();
	}

	/**
	 * A filter from the left screen opens its transactions: in the right pane when there is one,
	 * otherwise in TransactionListActivity.
	 */
	@Override
	public void onFilterSelected(Filter filter) {
		if (isTwoPane()) {
			Fragment right = getSupportFragmentManager().findFragmentById(R.id.right_container);
			// A pane still without views, or showing account details, is replaced.
			if (right instanceof TransactionsFragment && right.getView() != null)
				((TransactionsFragment) right).onFilterSelected(filter);
			else
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.right_container, newTransactionsFragment(filter))
						.commit();
		} else {
			Intent intent = new Intent(this, TransactionListActivity.class);
			intent.putExtra("filter", filter.toBundle());
			startActivity(intent);
		}
	}

	/**
	 * The period of the left list also applies to the right pane.
	 */
	@Override
	public void onPeriodSelected(DateRange range) {
		Fragment right = getSupportFragmentManager().findFragmentById(R.id.right_container);
		if (right instanceof PeriodListAdapter.OnPeriodSelectedListener && right.getView() != null)
			((PeriodListAdapter.OnPeriodSelectedListener) right).onPeriodSelected(range);
	}
}
