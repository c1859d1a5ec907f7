/*
 * Shows a transactions report as a bar chart plus income, expense and balance sections, grouped by
 * the group type passed in the arguments. onCreate works out the date range and an optional filter
 * from the arguments. onCreateView builds the views and the period spinner. loadReport builds a
 * PeriodReport off the main thread, then stores it in the shared report field and hands it to
 * drawChart and fillSection, so it relies on the views onCreateView sets up. Choosing a period or
 * a change to the "tran" table reloads the report, and tapping a bar, section or row opens
 * TransactionListActivity with a copy of the report's filter narrowed to that range.
 */
package com.ralmetro.emoney;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.GroupType;
import com.ralmetro.emoney.db.DateRange.RangeType;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Transactions;
import com.ralmetro.emoney.report.PeriodReport;
import com.ralmetro.emoney.report.PeriodReport.ValueType;
import com.ralmetro.emoney.util.BillingHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportFragment extends Fragment implements
		PeriodListAdapter.OnPeriodSelectedListener,
		Database.OnTableChangeListener {

	protected GroupType groupType;
	protected DateRange dateRange;
	protected Filter filter;
	protected View rootView;
	protected Spinner periodSpinner;
	protected View reportContainer;
	protected ProgressBar progressBar;
	protected LayoutInflater inflater;
	protected PeriodReport report = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		// The group_type argument is an index into GroupType.values(); a missing key reads as 0,
		// the first constant, and an out-of-range value throws.
		this.groupType = GroupType.values()[getArguments().getInt(
				"group_type")];

		// The range is resolved in this order: YEAR grouping always spans all time, then an
		// explicit date_range bundle, then the filter's own range, and finally the last 12 months.
		if (this.groupType == GroupType.YEAR) {
			this.dateRange = new DateRange(RangeType.ALL_TIME);
		} else if (getArguments().containsKey("date_range")) {

			this.dateRange = new DateRange(
					getArguments().getBundle("date_range"));

		}

		if (getArguments().containsKey("filter")) {
			this.filter = new Filter(getArguments().getBundle(
					"filter"));

			if (this.dateRange == null) {
				this.dateRange = this.filter.getDateRange();
			} else
				this.filter.setDateRange(this.dateRange);
		}

		if (this.dateRange == null)
			this.dateRange = new DateRange(RangeType.LAST_12MONTHS);

		// Registered here and removed in onDestroy, so table changes can trigger reloads for as
		// long as the fragment exists.
		Database.addTableChangeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		Database.removeTableChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		rootView = inflater
				.inflate(R.layout.fragment_report_period, container, false);

		periodSpinner = (Spinner) rootView.findViewById(R.id.period);
		reportContainer = rootView.findViewById(R.id.reportContainer);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

		// The report stays hidden behind the progress bar until the first load finishes.
		reportContainer.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// YEAR grouping already covers all time, so no period choice is offered.
		if (this.groupType == GroupType.YEAR) {
			periodSpinner.setVisibility(View.GONE);
			loadReport();
		} else {
			periodSpinner.setVisibility(View.VISIBLE);

			List<DateRange> list = new ArrayList<DateRange>();
			list.add(new DateRange(RangeType.LAST_12MONTHS));
			list.add(new DateRange(RangeType.CURRENT_YEAR));
			list.add(new DateRange(RangeType.LAST_YEAR));

			Calendar firstDate = Transactions.earliestDate();
			Calendar lastDate = Transactions.latestDate();

			// If the latest transaction falls in year Y and the earliest in Y-4, the loop adds
			// Y-2, Y-3 and Y-4, newest first; if the earliest is in Y-1 or later, it adds nothing.
			for (int year = lastDate.get(Calendar.YEAR) - 2; year >= firstDate
					.get(Calendar.YEAR); year--)
				list.add(new DateRange(year));

			// The current dateRange is preselected, and this fragment receives the selection
			// callbacks.
			PeriodListAdapter.bindSpinnerWithItems(getActivity(),
					periodSpinner, list, this.dateRange,
					R.layout.report_period_spinner_item, this);

			loadReport();
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void openTransactions(ValueType type, DateRange range) {
		// The report's filter is cloned so narrowing it here leaves the report unchanged; report
		// must already be loaded.
		Filter filter = (Filter)report.getFilter().clone();

		filter.setDateRange(range);

		// Each value type sets its own flag value on the copy, and the values are passed on as
		// they stand.
		switch(type) {
			case Balance:
				filter.setFlags(7);
				break;
			case Expense:
				filter.setFlags(2);
				break;
			case Income:
				filter.setFlags(1);
				break;
		}

		Intent intent = new Intent(getActivity(), TransactionListActivity.class);
		intent.putExtra("filter", filter.toBundle());

		// When the filter holds exactly one category, its name becomes the title of the list
		// screen.
		if (filter.getCategories() != null && filter.getCategories().size() == 1) {
			intent.putExtra("title", filter.getCategory().toString());
		}

		startActivity(intent);
	}

	public void loadReport() {
		new AsyncTask<Void, Integer, PeriodReport>() {

			@Override
			protected void onPreExecute() {
				reportContainer.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected PeriodReport doInBackground(Void... params) {

				// A filter takes precedence; by now it carries dateRange, set either in onCreate
				// or in onPeriodSelected.
				if (filter != null)
					return new PeriodReport(filter, groupType);
				else
					return new PeriodReport(dateRange, groupType);
			}

			@Override
			protected void onPostExecute(PeriodReport result) {

				// The result is dropped if the fragment has lost its activity, since drawing needs
				// it for colours and inflation.
				if (getActivity() != null) {

					report = result;

					drawChart();
					fillSection(ValueType.Income, R.id.incomeContainer,
							R.id.incomeTotal, R.id.incomeAverageValue,
							R.id.incomeValues);
					fillSection(ValueType.Expense, R.id.expenseContainer,
							R.id.expenseTotal, R.id.expenseAverageValue,
							R.id.expenseValues);
					// Balance is filled last because its visibility check reads the income and
					// expense containers, which the two calls above have just set.
					fillSection(ValueType.Balance, R.id.balanceContainer,
							R.id.balanceTotal, R.id.balanceAverageValue,
							R.id.balanceValues);

					reportContainer.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		}.execute();
	}

	protected void drawChart() {
		ViewGroup chartContainer = (ViewGroup) rootView
				.findViewById(R.id.chartContainer);
		// The old chart is removed so that a reload replaces it rather than stacking a second one.
		chartContainer.removeAllViews();

		final BarChart barChart = report.createBarChart(this.getActivity());
		barChart.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		barChart.setHighlightEnabled(true);
		barChart.setHighlightIndicatorEnabled(true);
		barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			
			@Override
			public void onValueSelected(com.github.mikephil.charting.data.Entry e, int dataSetIndex) {
				
				// Each entry carries its Record. The tapped series is inferred by comparing the
				// bar value first with income, then with the absolute expense, and otherwise it
				// counts as balance, so equal income and expense values resolve to income.
				PeriodReport.Record record = (PeriodReport.Record)e.getData();
				
				if (e.getVal() == record.getIncome().toFloat()) {
					openTransactions(ValueType.Income, record.getRange());
				} else if (e.getVal() == Math.abs(record.getExpense().toFloat())) {
					openTransactions(ValueType.Expense, record.getRange());
				} else {
					openTransactions(ValueType.Balance, record.getRange());
				}
				
				// clear the highlight shortly after opening the transactions
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						barChart.highlightValues((Highlight[])null);
					}
				}, 500);
			}
			
			@Override
			public void onNothingSelected() {
			}
		});

		chartContainer.addView(barChart);
	}

	protected void fillSection(ValueType type, int sectionId, int totalId,
			int averageId, int listId) {

		//hide sections depending on the items returned
		View sectionLayout = rootView.findViewById(sectionId); 
		
		// Only a filtered report hides empty sections, and balance is hidden unless both income
		// and expense are shown; without a filter all three sections always appear.
		if (filter != null) {
			
			if (type == ValueType.Income && report.getIncome().isZero()) {
				sectionLayout.setVisibility(View.GONE);
				return;
			} else if (type == ValueType.Expense && report.getExpense().isZero()) {
				sectionLayout.setVisibility(View.GONE);
				return;
			} else if (type == ValueType.Balance &&
					(rootView.findViewById(R.id.incomeContainer).getVisibility() != View.VISIBLE ||
					 rootView.findViewById(R.id.expenseContainer).getVisibility() != View.VISIBLE)) {
				sectionLayout.setVisibility(View.GONE);
				return;
			}
		}

		TextView totalTextView = (TextView) rootView.findViewById(totalId);
		TextView avgTextView = (TextView) rootView.findViewById(averageId);
		ViewGroup valuesLayout = (ViewGroup) rootView.findViewById(listId);

		valuesLayout.removeAllViews();
		// Totals, averages and per-record values are arrays indexed by the ValueType ordinal, so
		// the order of the enum must match their layout.
		totalTextView.setText(report.getTotals()[type.ordinal()].toString());
		totalTextView.setTextColor(report.getTotals()[type.ordinal()]
				.getBalanceColor(getActivity()));
		avgTextView.setText(report.getAverages()[type.ordinal()].toString());
		avgTextView.setTextColor(report.getAverages()[type.ordinal()]
				.getBalanceColor(getActivity()));

		sectionLayout.setTag(report);
		sectionLayout.setOnClickListener(createClickListener(type,
				report.getDateRange()));

		for (PeriodReport.Record record : report.getRecords()) {
			View item = inflater.inflate(R.layout.report_item, null);
			TextView title = (TextView) item.findViewById(R.id.title);
			TextView value = (TextView) item.findViewById(R.id.value);

			title.setText(record.getLabel());
			value.setText(record.getValues()[type.ordinal()].toString());
			value.setTextColor(record.getValues()[type.ordinal()]
					.getBalanceColor(getActivity()));

			// The lowest and highest records for this type are tinted; if one record is both, the
			// lowest tint applies because it is checked first.
			if (report.getMinRecords() != null
					&& report.getMaxRecords() != null) {
				if (record == report.getMinRecords()[type.ordinal()])
					item.setBackgroundColor(getActivity().getResources()
							.getColor(R.color.negative_balance_background));
				else if (record == report.getMaxRecords()[type.ordinal()])
					item.setBackgroundColor(getActivity().getResources()
							.getColor(R.color.positive_balance_background));
			}

			item.setTag(record);
			// Each row opens transactions for its own period, while the section itself opens the
			// report's whole range.
			item.setOnClickListener(createClickListener(type, record.getRange()));

			valuesLayout.addView(item);
		}
	}

	@Override
	public void onPeriodSelected(DateRange range) {

		// Without a purchase only CURRENT_YEAR and LAST_12MONTHS can be chosen; any other pick
		// puts the spinner back on the current range and starts the purchase flow.
		if (!BillingHelper.isPurchased() && range.getRangeType() != RangeType.CURRENT_YEAR && range.getRangeType() != RangeType.LAST_12MONTHS) {
			PeriodListAdapter adapter = (PeriodListAdapter) periodSpinner
					.getAdapter();
			adapter.setSelectedRange(dateRange);
			BillingHelper.startPurchase(getActivity());
			return;
		}
		
		// Reselecting the current range does nothing, and YEAR grouping never reloads from here.
		if (this.groupType != GroupType.YEAR && !dateRange.equals(range)) {
			// If the spinner's selected item is not this range, only the adapter's selection is
			// moved to it and no reload happens in this call.
			if (periodSpinner.getSelectedItem().equals(range)) {
				// The range is cloned so the fragment holds its own object rather than the
				// spinner's item.
				dateRange = (DateRange) range.clone();

				if (filter != null)
					filter.setDateRange(dateRange);

				// After the reload starts, the activity is told about the new range; it must be a
				// ReportsActivity or the cast throws.
				loadReport();

				((ReportsActivity) getActivity()).onRangeChanged(this, range);
			} else {
				PeriodListAdapter adapter = (PeriodListAdapter) periodSpinner
						.getAdapter();
				adapter.setSelectedRange(range);
			}
		}
	}

	@Override
	public void onTableChanged(String tableName) {
		// Only changes to the transaction table reload the report, and each one starts a fresh
		// background load.
		if (tableName.equals("tran")) {
			loadReport();
		}
	}

	/**
	 * Type and range are captured per listener, so every section and row opens its own
	 * combination.
	 */
	protected View.OnClickListener createClickListener(final ValueType type, final DateRange range) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openTransactions(type, range);
			}
		};
	}
}
