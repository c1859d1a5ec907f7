/*
 * Builds a Filter from the search form (date range, title text, accounts, categories, amount
 * bounds) and passes it to the host's OnFilterSelected callback when the search button is tapped.
 * The filter starts as the current month. onCreate replaces it with a saved bundle, the
 * "savedInstanceState" argument injected by ReportsActivity.registerFragment, or a "filter"
 * argument. onCreateView fills the widgets from the filter, and applyFilter copies them back. The
 * date range skips the widgets and goes straight in through onPeriodSelected.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Category;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.RangeType;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Filter.OnFilterSelected;
import com.ralmetro.util.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.List;

public class SearchTransactionsFragment extends Fragment
	implements PeriodListAdapter.OnPeriodSelectedListener {
	/**
	 * Set in onAttach and cleared in onDetach, so a click after detaching reports nothing.
	 */
	protected OnFilterSelected listener = null;
	protected Filter filter = null;

	protected Spinner dateRangeSpinner;
	protected AutoCompleteTextView titleView;
	protected MultiSpinner accountsSpinner;
	protected MultiSpinner categoriesSpinner;
	protected EditText amountStartView;
	protected EditText amountEndView;
	
	public SearchTransactionsFragment() {
		// The default used when neither saved state nor arguments provide a filter.
		filter = new Filter(new DateRange(RangeType.CURRENT_MONTH));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Framework state wins over the injected argument; getArguments() must be non-null here,
		// as in the "filter" fallback below.
		if (savedInstanceState == null && getArguments().containsKey("savedInstanceState")) {
			savedInstanceState = getArguments().getBundle("savedInstanceState");
		}

		if (savedInstanceState != null && savedInstanceState.containsKey("filter")) {
			filter = new Filter(savedInstanceState.getBundle("filter"));
		} else if (getArguments().containsKey("filter")) {
			filter = new Filter(getArguments().getBundle("filter"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Called first so edits still sitting in the widgets are saved; this relies on
		// onCreateView having run.
		applyFilter();
		outState.putBundle("filter", filter.toBundle());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnFilterSelected) {
			listener = (OnFilterSelected)activity;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_transactions, container, false);
		
		dateRangeSpinner = (Spinner)v.findViewById(R.id.date_range);
		titleView = (AutoCompleteTextView)v.findViewById(R.id.title);
		accountsSpinner = (MultiSpinner)v.findViewById(R.id.accounts);
		categoriesSpinner = (MultiSpinner)v.findViewById(R.id.categories);
		amountStartView = (EditText)v.findViewById(R.id.amount_start);
		amountEndView = (EditText)v.findViewById(R.id.amount_end);
		
		// The spinner reports the user's choice back through onPeriodSelected.
		PeriodListAdapter.bindSpinnerWithLayout(getActivity(), dateRangeSpinner, filter.getDateRange(),
				R.layout.periods_text_spinner_item2, this);

		// Establish adapters for data.
		ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, Database.getCategories().getTagNames());
		titleView.setAdapter(titleAdapter);

		accountsSpinner.configureDefault(getString(R.string.spinner_all_selected), true);
		categoriesSpinner.configureDefault(getString(R.string.spinner_all_selected), true);

		accountsSpinner.setAdapterItems(new AccountListAdapter(getActivity(),
				R.layout.account_dropdown_item), false);
		categoriesSpinner.setAdapterItems(new ManageCategoriesActivity.CategoriesAdapter(getActivity(), null,
				R.layout.category_dropdown_item, false), false);
		
		List<Account> accounts = filter.getAccounts();
		// A null or empty list means no restriction, so the spinner keeps its all-selected
		// default; otherwise it is cleared and only the stored items are selected.
		if (accounts != null && accounts.size() > 0) {
			accountsSpinner.selectAll(false);
			for (Account a : accounts) accountsSpinner.setSelected(a, true);
		}

		List<Category> categories = filter.getCategories();
		if (categories != null && categories.size() > 0) {
			categoriesSpinner.selectAll(false);
			for (Category c : categories) categoriesSpinner.setSelected(c, true);
		}
		
		titleView.setText(filter.getSearch());
		amountStartView.setText(filter.getAmountMin());
		amountEndView.setText(filter.getAmountMax());
		
		v.findViewById(R.id.actionSearch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter();
				if (listener != null) listener.onFilterSelected(filter);
			}
		});

		return v;
	}
	
	@Override
	public void onPeriodSelected(DateRange dateRange) {
		// The date range goes straight into the filter; applyFilter never reads the spinner.
		filter.setDateRange(dateRange);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.search_transactions, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

	public void applyFilter() {
		filter.setSearch(titleView.getText().toString());
		// Build the list of selected accounts.
		if (!accountsSpinner.isNoneSelected() && !accountsSpinner.isAllSelected()) {
			List<Account> accounts = new ArrayList<Account>();
			for (int i = 0; i < accountsSpinner.getCount(); i++) {
				Account account = (Account)accountsSpinner.getItemAtPosition(i);
				if (accountsSpinner.isSelected(i)) accounts.add(account);
			}
			filter.setAccounts(accounts);
		} else {
			filter.setAccounts(null);
		}
		
		// Build the list of selected categories.
		if (!categoriesSpinner.isNoneSelected() && !categoriesSpinner.isAllSelected()) {
			List<Category> categories = new ArrayList<Category>();
			for (int i = 0; i < categoriesSpinner.getCount(); i++) {
				Category category = (Category)categoriesSpinner.getItemAtPosition(i);
				if (categoriesSpinner.isSelected(i)) categories.add(category);
			}
			filter.setCategories(categories, true);
		} else {
			filter.setCategories(null);
		}
	
		String amountStart = amountStartView.getText().toString();
		// An empty field becomes null, meaning no bound; otherwise the text is stored as typed,
		// without parsing.
		filter.setAmountMin(amountStart.isEmpty() ? null : amountStart);
		String amountEnd = amountEndView.getText().toString();
		filter.setAmountMax(amountEnd.isEmpty() ? null : amountEnd);
	}
}
