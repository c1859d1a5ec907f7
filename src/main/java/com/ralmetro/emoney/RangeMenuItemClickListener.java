/*
 * Runs the chosen popup action on the fragment reached through the range listener, returning false
 * for unknown items.
 */
package com.ralmetro.emoney;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.ralmetro.emoney.ReportsActivity.ReportType;

class RangeMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
{
	final RangeClickListener owner;
	
	RangeMenuItemClickListener(RangeClickListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		boolean handled = true;
		
		switch(item.getItemId())
		{					
			case R.id.action_view_transactions:
				owner.owner.openTransactions(owner.range);
				break;
			case R.id.action_view_report_by_period:
				// By-period always opens the main report's full range, not the clicked range;
				// by-category uses the clicked one.
				owner.owner.openReport(ReportType.BY_PERIOD, owner.owner.report.getDateRange());
				break;
			case R.id.action_view_report_by_category:
				owner.owner.openReport(ReportType.BY_CATEGORY, owner.range);
				break;
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
	
}
