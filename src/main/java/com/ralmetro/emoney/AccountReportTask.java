/*
 * Builds one account's balance report off the UI thread and fills that account's row with it.
 * execute takes the row view and the Account. The background step builds the report over the
 * fragment's current range and grouping and tags the row with it. The UI step then adds an item
 * per record, redraws the chart, and swaps the progress indicator for the report.
 */
package com.ralmetro.emoney;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.report.BalanceReport;
import com.ralmetro.emoney.report.BalanceReport.Record;

class AccountReportTask extends AsyncTask<Object, Void, BalanceReport>
{
	final BalanceReportFragment owner;
	/**
	 * Row view from args[0], kept so the UI step fills the same row the background step tagged.
	 */
	protected View container;
	
	AccountReportTask(BalanceReportFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	protected BalanceReport doInBackground(Object... args)
	{
		return buildAccountReport(args);
	}
	
	@Override
	protected void onPostExecute(BalanceReport report)
	{
		showAccountReport(report);
	}

	/**
	 * Builds report data for selected account, called only once.
	 */
	protected BalanceReport buildAccountReport(Object... args)
	{
		// Arguments must come in this order, row view then Account, as loadAccountReport passes
		// them.
		container = (View)args[0];
		Account account = (Account)args[1];

		BalanceReport report = new BalanceReport(account, owner.dateRange, owner.groupType);
		
		container.setTag(report);
		
		return report;
	}

	/**
	 * Callback to display report after loading it in the background.
	 */
	protected void showAccountReport(BalanceReport report)
	{
		// Skips all view work when the fragment is no longer attached, since colors and the chart
		// need the activity.
		if(owner.getActivity() != null)
		{
			TextView averageValue = (TextView)container.findViewById(R.id.averageValue);										
			averageValue.setText(report.getAverageBalance().toString());
			
			for(Record record : report.getRecords())
			{
				ViewGroup values = (ViewGroup)container.findViewById(R.id.values);
				View item = owner.inflater.inflate(R.layout.report_item, null);
				TextView title = (TextView)item.findViewById(R.id.title);
				TextView value = (TextView)item.findViewById(R.id.value);
				
				title.setText(record.getFullLabel());
				value.setText(record.getBalance().toString());
				
				// Records are compared by identity; the minimum gets the negative background and,
				// if it is a different record, the maximum gets the positive one.
				if(record == report.getMinRecord())
					item.setBackgroundColor(owner.getActivity().getResources().getColor(R.color.negative_balance_background));
				else if(record == report.getMaxRecord())
					item.setBackgroundColor(owner.getActivity().getResources().getColor(R.color.positive_balance_background));
				
				item.setTag(record);
				item.setOnClickListener(owner.createRangeClickListener(record.getRange()));
				
				values.addView(item);
			}
			
			ViewGroup chartContainer = (ViewGroup)container.findViewById(R.id.chartContainer);
			chartContainer.removeAllViews();
			
			View chartView = report.buildLineChart(owner.getActivity());			
			chartView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			chartView.setOnClickListener(owner.createRangeClickListener(report.getDateRange()));

			chartContainer.addView(chartView);
			
			container.findViewById(R.id.progress).setVisibility(View.GONE);
			container.findViewById(R.id.reportContainer).setVisibility(View.VISIBLE);
		}
	}
}
