/*
 * Shows a balance report for a chosen period and grouping, with a chart, per-period rows, and one
 * expandable row per open account. onCreateView reads the grouping and range from its arguments,
 * builds the period spinner and starts LoadReportTask, whose result lands in report and is drawn
 * by showReport, showChart and showAccounts. Expanding an account row starts an AccountReportTask
 * for that account, and chart or row clicks open a popup through RangeClickListener. Transaction
 * table changes and spinner selections both reload using the shared dateRange and groupType
 * fields.
 */
package com.ralmetro.emoney;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.emoney.ReportsActivity.ReportType;
import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.OnTableChangeListener;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.DateRange.GroupType;
import com.ralmetro.emoney.db.DateRange.RangeType;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Transactions;
import com.ralmetro.emoney.report.BalanceReport;
import com.ralmetro.emoney.report.BalanceReport.Record;
import com.ralmetro.emoney.util.BillingHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BalanceReportFragment extends Fragment implements PeriodListAdapter.OnPeriodSelectedListener, OnTableChangeListener {	
	protected View rootView;
	/**
	 * Kept from onCreateView so the report tasks and showReport can inflate item rows.
	 */
	protected LayoutInflater inflater;
	protected ProgressBar progressBar;
	protected View reportContainer;
	protected Spinner periodSpinner;
	
	protected GroupType groupType;
	protected DateRange dateRange;
	/**
	 * Set only by LoadReportTask once a report is built; null until the first load finishes.
	 */
	protected BalanceReport report = null;
		
	public BalanceReportFragment()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Registered here and removed in onDestroy, so table changes reload the report for the
		// fragment's whole lifetime.
		Database.addTableChangeListener(this);					
	}
	
	@Override
	public void onDestroy()
	{
		Database.removeTableChangeListener(this);
		
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_report_balance, container, false);
				
		periodSpinner = (Spinner)rootView.findViewById(R.id.period);
		reportContainer = rootView.findViewById(R.id.reportContainer);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progress);								
		reportContainer.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		// The grouping arrives as an enum ordinal in the group_type argument; an absent key reads
		// as 0, the first GroupType.
		groupType = GroupType.values()[getArguments().getInt("group_type")];		
		if(savedInstanceState == null && getArguments().containsKey("savedInstanceState"))
			savedInstanceState = getArguments().getBundle("savedInstanceState");
		
		// Yearly grouping always covers all time; otherwise the date_range bundle is used, falling
		// back to the last twelve months.
		if(groupType == GroupType.YEAR)
			dateRange = new DateRange(RangeType.ALL_TIME);
		else if(getArguments().containsKey("date_range"))
			dateRange = new DateRange(getArguments().getBundle("date_range"));
		else
			dateRange = new DateRange(RangeType.LAST_12MONTHS); 
		
		// Yearly reports offer no period choice, so the spinner is hidden and the report loads
		// straight away.
		if(groupType == GroupType.YEAR)
		{
			periodSpinner.setVisibility(View.GONE);
			loadReport();
		}
		else
		{		
			periodSpinner.setVisibility(View.VISIBLE);

			List<DateRange> periodList = new ArrayList<DateRange>();
			periodList.add(new DateRange(RangeType.LAST_12MONTHS));
			periodList.add(new DateRange(RangeType.CURRENT_YEAR));
			periodList.add(new DateRange(RangeType.LAST_YEAR));
			Calendar earliest = Transactions.earliestDate();
			Calendar latest = Transactions.latestDate();
			// Named years start two below the latest transaction's year and go down to the
			// earliest; with latest year Y and earliest Y-4 this adds Y-2, Y-3 and Y-4.
			for(int year = latest.get(Calendar.YEAR) - 2; year >= earliest.get(Calendar.YEAR); year--)
				periodList.add(new DateRange(year));

			// The current dateRange is passed so the spinner starts on it; later selections come
			// back through onPeriodSelected.
			PeriodListAdapter.bindSpinnerWithItems(getActivity(), periodSpinner, periodList, dateRange, R.layout.report_period_spinner_item, this);
			
			loadReport();
		}
		
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	public void openTransactions(DateRange range)
	{
		Filter filter = new Filter(range);
		
    	Intent intent = new Intent(getActivity(), TransactionListActivity.class);
    	intent.putExtra("filter", filter.toBundle());
    	startActivity(intent);
	}
	
	public void openReport(ReportType reportType, DateRange range)
	{
		Filter filter = new Filter(range);
		
    	// Report type is sent as its enum ordinal and the range as a Filter bundle under filter,
    	// the same extra openTransactions uses.
    	Intent intent = new Intent(getActivity(), ReportsActivity.class);
    	intent.putExtra("report_type", reportType.ordinal());
    	intent.putExtra("filter", filter.toBundle());
    	startActivity(intent);
	}
	
	public void loadReport()
	{
		new LoadReportTask(this).execute();
	}
	
	/**
	 * Callback to display report after loading it in the background.
	 */
	protected void showReport()
	{
		View valuesContainer = rootView.findViewById(R.id.valuesContainer);
		TextView total = (TextView)rootView.findViewById(R.id.total); 
    	TextView averageValue = (TextView)rootView.findViewById(R.id.averageValue);
		ViewGroup values = (ViewGroup)rootView.findViewById(R.id.values);
		
		// Old rows are cleared first because every reload rebuilds them into the same container.
		values.removeAllViews();
		
		showChart();
		
		total.setText(report.getStartBalance().toString());
    	averageValue.setText(report.getAverageBalance().toString());		
    	valuesContainer.setTag(report);
    	// The summary block and the chart both get the report's own range object, which
    	// RangeClickListener checks to offer the by-period view.
    	valuesContainer.setOnClickListener(createRangeClickListener(report.getDateRange()));
		for(Record record : report.getRecords())
		{
			View item = inflater.inflate(R.layout.report_item, null);
			TextView title = (TextView)item.findViewById(R.id.title);
			TextView value = (TextView)item.findViewById(R.id.value);
			
			title.setText(record.getFullLabel());
			value.setText(record.getBalance().toString());
			
			// Identity comparison: the minimum record is tinted negative and the maximum positive;
			// if both are the same record, the negative tint is used.
			if(record == report.getMinRecord())
				item.setBackgroundColor(getActivity().getResources().getColor(R.color.negative_balance_background));
			else if(record == report.getMaxRecord())
				item.setBackgroundColor(getActivity().getResources().getColor(R.color.positive_balance_background));
			
			item.setTag(record);
			item.setOnClickListener(createRangeClickListener(record.getRange()));
			
			values.addView(item);
		}
		
		showAccounts();
	}
	
	protected void showChart()
	{
		ViewGroup container = (ViewGroup)rootView.findViewById(R.id.chartContainer);
		container.removeAllViews();
		
		View chartView = report.buildLineChart(getActivity());		
		chartView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		chartView.setOnClickListener(createRangeClickListener(report.getDateRange()));

		container.addView(chartView);
	}
	
	protected void showAccounts()
	{
		// Only open accounts are listed, and each balance is read at the end of the current range.
		Account[] accounts = Database.getAccounts().getOpenAccounts();
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup container = (ViewGroup)reportContainer.findViewById(R.id.accountsContainer);
		
		container.removeAllViews();
		
		for(Account account : accounts)															
		{
			View itemView = inflater.inflate(R.layout.report_balance_account, container, false);
			ImageView icon = (ImageView)itemView.findViewById(R.id.icon);
			TextView name = (TextView)itemView.findViewById(R.id.name);
			TextView bank = (TextView)itemView.findViewById(R.id.bank);
			TextView balance = (TextView)itemView.findViewById(R.id.balance);
			
			name.setText(account.getName());
			if(account.getBankName() != null && !account.getBankName().isEmpty())
				bank.setText(account.getBankName());
			else
				bank.setVisibility(View.GONE);
			balance.setText(account.getBalanceAt(dateRange.getEnd()).toString());
			
			// An account with neither a color nor an icon set (both 0) shows no icon.
			if(account.getColor() == 0 && account.getIcon() == 0)
				icon.setVisibility(View.GONE);
			else
			{
				icon.setBackgroundColor(account.getColor());
				icon.setImageResource(account.getIcon());
				icon.setVisibility(View.VISIBLE);
			}
			
			// The tag carries the Account so expandAccount can start that account's report.
			itemView.setTag(account);
			itemView.setOnClickListener(new AccountClickListener(this));
			
			container.addView(itemView);
		}
	}
	
	protected void expandAccount(View accountView)
	{
		View expand = accountView.findViewById(R.id.expand);
		View collapse = accountView.findViewById(R.id.collapse);
		View expandContainer = accountView.findViewById(R.id.expandContainer);
		
		// AccountClickListener reads expand's visibility as the row state, so these views must
		// change together.
		expand.setVisibility(View.INVISIBLE);
		collapse.setVisibility(View.VISIBLE);
		expandContainer.setVisibility(View.VISIBLE);
		
		// Each expand rebuilds the account report; a row without an Account tag just opens.
		if(accountView.getTag() instanceof Account)
			loadAccountReport(accountView, (Account)accountView.getTag());
	}

	protected void collapseAccount(View accountView)
	{
		View expand = accountView.findViewById(R.id.expand);
		View collapse = accountView.findViewById(R.id.collapse);
		View expandContainer = accountView.findViewById(R.id.expandContainer);
		
		expand.setVisibility(View.VISIBLE);
    	collapse.setVisibility(View.INVISIBLE);
    	expandContainer.setVisibility(View.GONE);
	}
	
	protected void loadAccountReport(View accountView, Account account)
	{
		// Progress stays visible until AccountReportTask's UI step hides it and reveals the
		// report.
		accountView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		accountView.findViewById(R.id.reportContainer).setVisibility(View.GONE);
		
		new AccountReportTask(this).execute(accountView, account);
	}

	@Override
	public void onPeriodSelected(DateRange dateRange)
	{
		// Without premium, only range types whose ordinals lie between CURRENT_MONTH and
		// CURRENT_YEAR are allowed; any other choice puts the spinner back on the current range
		// and offers an upgrade.
		if(!BillingHelper.isPremium() &&
			(dateRange.getRangeType().ordinal() < RangeType.CURRENT_MONTH.ordinal() || dateRange.getRangeType().ordinal() > RangeType.CURRENT_YEAR.ordinal()))
		{
			((PeriodListAdapter)periodSpinner.getAdapter()).setSelectedRange(this.dateRange);
			BillingHelper.showUpgradeDialog(getActivity());
		}
		else if(groupType != GroupType.YEAR && !this.dateRange.equals(dateRange))
		{
			// The range is applied only when the spinner already shows it; otherwise the adapter
			// is first moved to that range.
			if(periodSpinner.getSelectedItem().equals(dateRange))
			{
				this.dateRange = dateRange;
				// After reloading, the host is told of the new range; the host must be a
				// ReportsActivity or the cast fails.
				loadReport();
				
				((ReportsActivity)getActivity()).onRangeChanged(this, dateRange);
			}
			else
				((PeriodListAdapter)periodSpinner.getAdapter()).setSelectedRange(dateRange);
		}
	}

	@Override
	public void onTableChanged(String table)
	{
		// Only changes to the tran table trigger a reload.
		if(table.equals("tran"))
			loadReport();
	}
	
	protected View.OnClickListener createRangeClickListener(DateRange range)
	{
		return new RangeClickListener(this, range);
	}	
}
