/*
 * Opens a popup menu titled with the clicked range, offering actions on that range.
 */
package com.ralmetro.emoney;

import android.view.View;

import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.util.widget.PopupMenuDialog;

class RangeClickListener implements View.OnClickListener
{
	final DateRange range;
	final BalanceReportFragment owner;
	
	RangeClickListener(BalanceReportFragment owner, DateRange range)
	{
		this.owner = owner;
		this.range = range;
	}
	
	@Override
	public void onClick(View v)
	{
		PopupMenuDialog menu = new PopupMenuDialog(owner.getActivity());

		menu.setDialogTitle(range.describe(owner.getActivity()));
		menu.inflate(R.menu.context_report_balance_item);
		
		// Compared by reference, so the by-period entry stays only for listeners built with the
		// main report's own range object, such as the chart and summary block.
		if(range != owner.report.getDateRange())
			menu.getMenu().findItem(R.id.action_view_report_by_period).setVisible(false);

		menu.setOnMenuItemClickListener(new RangeMenuItemClickListener(this));
		menu.show();		
	}
	
}
