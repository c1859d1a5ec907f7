/*
 * Rebuilds the fragment's whole balance report in the background from its current dateRange and
 * groupType, hiding the report behind the progress bar meanwhile.
 */
package com.ralmetro.emoney;

import android.os.AsyncTask;
import android.view.View;

import com.ralmetro.emoney.report.BalanceReport;

class LoadReportTask extends AsyncTask<Void, Void, BalanceReport>
{
	final BalanceReportFragment owner;
	
	LoadReportTask(BalanceReportFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	protected void onPreExecute()
	{		
		owner.reportContainer.setVisibility(View.GONE);
		owner.progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected BalanceReport doInBackground(Void... params)
	{
		return buildReport(params);
	}
	
	@Override
	protected void onPostExecute(BalanceReport report)
	{
		showLoadedReport(report);
	}
	
	/**
	 * Builds report data for display in background.
	 */
	protected BalanceReport buildReport(Void... params)
	{
		return new BalanceReport(owner.dateRange, owner.groupType);
	}

	/**
	 * Callback to display report after loading it in the background.
	 */
	protected void showLoadedReport(BalanceReport report)
	{
		// A fragment detached before the build finishes drops the result and keeps its previous
		// report.
		if(owner.getActivity() != null)
		{
			owner.report = report;
			owner.showReport();
			// The report becomes visible only after showReport has filled it.
			owner.reportContainer.setVisibility(View.VISIBLE);
			owner.progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
