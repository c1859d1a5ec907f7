/*
 * Shows the transactions matching one filter in a pager of up to three pages (a transaction list
 * plus income and expense category reports), above a summary of income, expense and balance sums
 * and counts. The filter arrives as a bundle in the arguments. onCreate moves its low three type
 * bits into selectedType and keeps all three set on the working filter, so the sums cover both
 * kinds while only the list page narrows by type. updateViews recomputes the summary from a
 * Transactions query and hands the filter to each built page that accepts filters. It runs once
 * the view exists, when the filter or period changes, and when the database reports changes to the
 * "tran" table or to the shown account, through listeners held between onAttach and onDetach.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.Method;
import com.ralmetro.emoney.db.Database.OnRowChangeListener;
import com.ralmetro.emoney.db.Database.OnTableChangeListener;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Filter.OnFilterSelected;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.db.Transactions;

/**
 * A fragment showing the transactions that match a filter, together with an
 * income / expense / balance summary. It is hosted either by a {@link MainActivity}
 * or by a {@link TransactionListActivity}.
 */
public class TransactionsFragment extends Fragment implements PeriodListAdapter.OnPeriodSelectedListener,
OnRowChangeListener,
OnTableChangeListener,
OnFilterSelected
{
	/**
	 * Null until onViewCreated, so getPageCount and getPageFragment check it before use.
	 */
	protected ViewPager pager = null;
	protected View tabStrip = null;
	protected View summaryContainer = null;
	protected Spinner periodType = null;
	protected TextView periodValue = null;
	protected TextView incomeView = null;
	protected TextView expenseView = null;
	protected TextView balanceView = null;
	protected TextView totalBalanceView = null;
	protected View incomeGroup = null;
	protected View expenseGroup = null;
	protected View balanceGroup = null;
	protected View nextPeriodButton = null;
	protected View prevPeriodButton = null;

	/**
	 * Working filter shared by the summary and every page built later; after onCreate its three
	 * type bits stay set.
	 */
	protected Filter filter = null;

	// Type bits of the filter flags: 1 income, 2 expense, 3 balance; 7 when no group is selected
	protected int selectedType = 7;

	public TransactionsFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The arguments must hold a "filter" bundle; without any arguments getArguments() is null
		// and this throws.
		filter = new Filter(getArguments().getBundle("filter"));
		// Example: flags 0x12 give selectedType 2 (expense) and become 0x17. Flags with no low
		// bits give selectedType 0, which highlights no group.
		selectedType = (filter.getFlags() & 7);
		filter.setFlags(filter.getFlags() | 7);

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_transactions, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.transactions, menu);

		// The extra items appear only when the host is a TransactionListActivity or a subclass of
		// it.
		if (getActivity() instanceof TransactionListActivity)
			inflater.inflate(R.menu.transactions_ex, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume()
	{
		// The cast assumes every host is an ActionBarActivity.
		if (getActivity() != null)
		{
			((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(filter.describe(getActivity()));
		}

		super.onResume();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The account actions appear only when the filter names an account, because both handlers
		// below pass that account on.
		menu.findItem(R.id.action_edit_account).setVisible(filter.getAccount() != null);
		menu.findItem(R.id.action_view_account).setVisible(filter.getAccount() != null);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_edit_account:
			AccountActivity.startEditOrInsert(getActivity(), filter.getAccount());
			break;
		case R.id.action_view_account:
			AccountDetailActivity.startDetailForAccount(getActivity(), filter.getAccount());
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRowChanged(Method operation, String tableName, long rowId)
	{
		// Only account rows matter here; transaction changes arrive through onTableChanged.
		if (tableName.equals("account"))
		{
			if (operation == Method.UPDATE)
			{
				if (filter.getAccount() != null && filter.getAccount().getId() == rowId)
					updateViews();
			}
			else if (operation == Method.DELETE)
			{
				if (filter.getAccount() != null && filter.getAccount().getId() == rowId)
				{
					// An exact class match, so a MainActivity host or a subclass of
					// TransactionListActivity stays open when the shown account is deleted.
					if (getActivity() != null && getActivity().getClass() == TransactionListActivity.class)
						getActivity().finish();
				}
			}
		}
	}

	@Override
	public void onTableChanged(String tableName)
	{
		// Only an empty table name reaches the second branch. It rebuilds the filter from the
		// arguments, dropping any period or filter chosen since creation; as in onCreate, the
		// working filter gets all three type bits.
		if (tableName.equals("tran"))
			updateViews();
		else if (!tableName.equals("account") && tableName.isEmpty())
		{
			filter = new Filter(getArguments().getBundle("filter"));
			filter.setFlags(filter.getFlags() | 7);
			updateViews();
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Builds a fresh page whenever the pager asks, giving it a snapshot of the current filter
		 * through toBundle, so later filter changes reach it only through onFilterSelected.
		 */
		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			Bundle args = new Bundle();

			switch (position)
			{
			case 0:
				fragment = new TransactionListFragment();
				// The list page gets the selected type bits in its snapshot. The report pages
				// below get all three bits. After any page is built, the filter keeps all three,
				// as onCreate set them.
				filter.setFlags((filter.getFlags() & ~7) | selectedType);
				args.putBundle("filter", filter.toBundle());
				filter.setFlags(filter.getFlags() | 7);
				break;
			case 1:
				// Report pages are told their category type as an enum ordinal, and told to hide
				// their own date range.
				fragment = new CategoryReportFragment();
				filter.setFlags(filter.getFlags() | 7);
				args.putBundle("filter", filter.toBundle());
				args.putInt("category_type", Category.Type.Income.ordinal());
				args.putBoolean("show_daterange", false);
				break;
			case 2:
				fragment = new CategoryReportFragment();
				filter.setFlags(filter.getFlags() | 7);
				args.putBundle("filter", filter.toBundle());
				args.putInt("category_type", Category.Type.Expense.ordinal());
				args.putBoolean("show_daterange", false);
				break;
			}
			// Positions other than 0 to 2 would leave the fragment null here, but getCount never
			// allows more than three pages.
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Three pages only when the filter has no category and the arguments don't turn off
		 * "show_by_category"; a missing flag counts as true.
		 */
		@Override
		public int getCount()
		{
			// If we are restricted to a category, show only transactions
			if (filter.getCategory() == null && getArguments() != null && getArguments().getBoolean("show_by_category", true))
				return 3;
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
			case 0:
				return getResources().getString(R.string.title_transactions);
			case 1:
				return getResources().getString(R.string.title_income_graph);
			case 2:
				return getResources().getString(R.string.title_expense_graph);
			}
			return null;
		}

		/**
		 * Fixed ids for each position. FragmentPagerAdapter tags page fragments with the pager id
		 * and this id, so getPageFragment can rebuild the same tag.
		 */
		@Override
		public long getItemId(int position)
		{
			switch (position)
			{
			case 0:
				return 2131558852L;
			case 1:
				return 2131558847L;
			case 2:
				return 2131558846L;
			}
			// Other positions fall back to the default id, which is the position itself.
			return super.getItemId(position);
		}
	}

	public int getPageCount()
	{
		// Zero before the view or adapter exists.
		return (pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0);
	}

	public Fragment getPageFragment(int position)
	{
		Fragment pageFragment = null;

		if (pager != null && pager.getAdapter() != null)
		{
			// Rebuilds the tag FragmentPagerAdapter gives its fragments, e.g.
			// "android:switcher:<pager id>:<item id>". A page not built yet yields null.
			String name = String.format("android:switcher:%d:%d", pager.getId(), ((SectionsPagerAdapter) pager.getAdapter()).getItemId(position));
			pageFragment = getChildFragmentManager().findFragmentByTag(name);
		}
		return pageFragment;
	}

	@Override
	public void onFilterSelected(Filter selectedFilter)
	{
		// Calls that arrive after detaching, or with no host, are ignored.
		if (!isDetached() && getActivity() != null)
		{
			// Filter changed, so all the options may be different
			getActivity().invalidateOptionsMenu();

			// The caller's filter object is kept as given; selectedType is left unchanged.
			filter = selectedFilter;

			if (getActivity() != null)
			{
				((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(filter.describe(getActivity()));
			}

			updateViews();
		}
	}

	/**
	 * Needs the views bound in onViewCreated; called earlier, the pager field is null and this
	 * throws.
	 */
	protected void updateViews()
	{
		// The adapter is made on the first call and uses the child fragment manager, so pages are
		// nested in this fragment.
		if (pager.getAdapter() == null)
			pager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
		// The page count follows the filter (one page once it has a category, or three once a
		// restore has removed its category), so the pager hears of it.
		pager.getAdapter().notifyDataSetChanged();

		if (tabStrip != null && pager.getAdapter().getCount() <= 1)
			tabStrip.setVisibility(View.GONE);
		else
			tabStrip.setVisibility(View.VISIBLE);

		// Example: on page 2 of 3, a filter gaining a category leaves one page, so the pager moves
		// back to page 0.
		if (pager.getCurrentItem() >= pager.getAdapter().getCount())
			pager.setCurrentItem(0);

		// One query object supplies all the sums and counts below.
		Transactions transactions = new Transactions(filter);

		incomeView.setText(transactions.sumIncome().toString());
		expenseView.setText(transactions.sumExpenses().toString());

		Money balance = transactions.sumAll();

		if (getActivity() != null)
		{
			Resources resources = getActivity().getResources();
			if (balance.isZero())
			{
				summaryContainer.setBackgroundColor(resources.getColor(R.color.neutral_balance_background));
				balanceView.setTextColor(resources.getColor(R.color.balance_text));
			}
			else if (balance.isNegative())
			{
				summaryContainer.setBackgroundColor(resources.getColor(R.color.negative_balance_background));
				balanceView.setTextColor(resources.getColor(R.color.expense_text));
			}
			else if (balance.isPositive())
			{
				summaryContainer.setBackgroundColor(resources.getColor(R.color.positive_balance_background));
				balanceView.setTextColor(resources.getColor(R.color.income_text));
			}
		}

		balanceView.setText(balance.toString());

		if (filter != null && filter.getDateRange() != null)
		{
			DateRange range = filter.getDateRange();
			periodValue.setText(range.describe(getActivity()));

			periodType.setVisibility(View.VISIBLE);
			periodValue.setVisibility(View.VISIBLE);
		}
		else
		{
			periodType.setVisibility(View.GONE);
			periodValue.setVisibility(View.GONE);
		}

		// Without an account, the total balance of all open accounts, in the default currency, is
		// shown instead of a single account's balance.
		if (filter.getAccount() == null)
			totalBalanceView.setText(Database.getAccounts().getTotalBalance().toString());
		else
			totalBalanceView.setText(filter.getAccount().getCurrentBalance().toString());

		// INVISIBLE keeps the button's space in the layout when there is no adjacent range, or no
		// range at all.
		prevPeriodButton.setVisibility(filter.getDateRange() == null || filter.getDateRange().getPreviousRange() == null ? View.INVISIBLE : View.VISIBLE);
		nextPeriodButton.setVisibility(filter.getDateRange() == null || filter.getDateRange().getNextRange() == null ? View.INVISIBLE : View.VISIBLE);

		int incomeQty = transactions.countIncome();
		int expenseQty = transactions.countExpenses();

		String incomeLabel = getActivity().getResources().getString(R.string.income);
		String expenseLabel = getActivity().getResources().getString(R.string.expense);
		String balanceLabel = getActivity().getResources().getString(R.string.balance);

		incomeLabel += " (" + String.valueOf(incomeQty) + ")";
		expenseLabel += " (" + String.valueOf(expenseQty) + ")";
		// The balance count is the sum of both, e.g. 4 incomes and 3 expenses give the balance
		// label followed by " (7)".
		balanceLabel += " (" + String.valueOf(incomeQty + expenseQty) + ")";

		TextView incomeLabelView = ((TextView) getView().findViewById(R.id.lblIncome));
		TextView expenseLabelView = ((TextView) getView().findViewById(R.id.lblExpense));
		TextView balanceLabelView = ((TextView) getView().findViewById(R.id.lblBalance));

		incomeLabelView.setText(incomeLabel);
		expenseLabelView.setText(expenseLabel);
		balanceLabelView.setText(balanceLabel);

		// Pages not built yet are skipped; they pick up the filter from getItem's arguments when
		// created.
		int pages = getPageCount();
		for (int page = 0; page < pages; page++)
		{
			Fragment pageFragment = getPageFragment(page);
			if (pageFragment != null && pageFragment instanceof OnFilterSelected)
				((OnFilterSelected) pageFragment).onFilterSelected(filter);
		}

		// A selectedType of 7 or 0 highlights none of the three groups.
		balanceGroup.setSelected(selectedType == 3);
		incomeGroup.setSelected(selectedType == 1);
		expenseGroup.setSelected(selectedType == 2);
	}

	@Override
	public void onPeriodSelected(DateRange range)
	{
		// The shared filter is changed in place, then takes the same path as any other filter
		// change.
		filter.setDateRange(range);
		onFilterSelected(filter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		summaryContainer = view.findViewById(R.id.summaryContainer);

		periodType = (Spinner) view.findViewById(R.id.PeriodType);
		periodValue = (TextView) view.findViewById(R.id.PeriodValue);
		incomeView = (TextView) view.findViewById(R.id.Income);
		expenseView = (TextView) view.findViewById(R.id.Expense);
		balanceView = (TextView) view.findViewById(R.id.Balance);
		totalBalanceView = (TextView) view.findViewById(R.id.total_balance);

		balanceGroup = view.findViewById(R.id.BalanceGroup);
		incomeGroup = view.findViewById(R.id.IncomeGroup);
		expenseGroup = view.findViewById(R.id.ExpenseGroup);

		// Under MainActivity the period controls are hidden. Otherwise the spinner starts at the
		// filter's range and reports picks to onPeriodSelected.
		if (getActivity() instanceof MainActivity)
		{
			view.findViewById(R.id.periodContainer).setVisibility(View.GONE);
		}
		else
		{
			PeriodListAdapter.bindSpinner(getActivity(), periodType, filter.getDateRange(), this);
		}

		balanceGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the highlighted group again clears the choice (7); e.g. with 3 selected,
				// balance gives 7 and income gives 1.
				if (selectedType == 3)
					setSelectedType(7);
				else
					setSelectedType(3);
			}
		});

		incomeGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectedType == 1)
					setSelectedType(7);
				else
					setSelectedType(1);
			}
		});

		expenseGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectedType == 2)
					setSelectedType(7);
				else
					setSelectedType(2);
			}
		});

		prevPeriodButton = view.findViewById(R.id.prevPeriod);
		// The period buttons may be missing from the layout.
		if (prevPeriodButton != null)
		{
			prevPeriodButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The button is visible only when updateViews found a previous range, so the
					// filter has a date range here.
					setPeriodRange(filter.getDateRange().getPreviousRange());
				}
			});
		}

		nextPeriodButton = view.findViewById(R.id.nextPeriod);
		if (nextPeriodButton != null)
		{
			nextPeriodButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setPeriodRange(filter.getDateRange().getNextRange());
				}
			});
		}

		pager = (ViewPager) view.findViewById(R.id.viewPager);
		tabStrip = view.findViewById(R.id.tabStrip);

		// The total balance row is shown only under TransactionListActivity.
		if (!(getActivity() instanceof TransactionListActivity))
			view.findViewById(R.id.totalBalanceContainer).setVisibility(View.GONE);

		// Runs last because it reads every field bound above.
		updateViews();
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Registered for as long as the fragment is attached; onDetach removes both.
		Database.addTableChangeListener(this);
		Database.addRowChangeListener(this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		Database.removeTableChangeListener(this);
		Database.removeRowChangeListener(this);
		super.onDetach();
	}

	/**
	 * Only a real change has an effect. The type doubles as the type filter of an existing list
	 * page, and it is also used for list pages built later.
	 */
	protected void setSelectedType(int type)
	{
		// Repeated values do nothing. Sums are not recomputed, because the working filter keeps
		// all type bits; only list pages and group highlighting change.
		if (selectedType != type)
		{
			selectedType = type;

			int pages = getPageCount();
			for (int page = 0; page < pages; page++)
			{
				Fragment pageFragment = getPageFragment(page);
				if (pageFragment instanceof TransactionListFragment)
					((TransactionListFragment) pageFragment).setTypeFilter(type);
			}

			balanceGroup.setSelected(selectedType == 3);
			incomeGroup.setSelected(selectedType == 1);
			expenseGroup.setSelected(selectedType == 2);
		}
	}

	protected void setPeriodRange(DateRange range)
	{
		// With a bound spinner the range goes to its adapter, and a null range is ignored. Without
		// one, the spinner in the activity's fragment tagged "left_container" gets the range
		// instead.
		if (periodType.getAdapter() != null)
		{
			if (range != null)
				((PeriodListAdapter) periodType.getAdapter()).setSelectedRange(range);
		}
		else
		{
			// Try to find the "correct" Fragment to communicate with, and set the selected range (large screen sizes)
			Fragment left = getActivity().getSupportFragmentManager().findFragmentByTag("left_container");

			if (left != null)
			{
				Spinner periodSpinner = (Spinner) left.getView().findViewById(R.id.PeriodType);

				if (periodSpinner != null)
					((PeriodListAdapter) periodSpinner.getAdapter()).setSelectedRange(range);
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only delegates to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
