/*
 * Toggles an account row in the balance report: a visible expand icon means the row is collapsed,
 * so a click expands it.
 */
package com.ralmetro.emoney;

import android.view.View;

class AccountClickListener implements View.OnClickListener
{
	final BalanceReportFragment owner;
	
	AccountClickListener(BalanceReportFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		View collapseView = v.findViewById(R.id.expand);
    	
    	if(collapseView.getVisibility() == View.VISIBLE)
    		owner.expandAccount(v);
    	else
    		owner.collapseAccount(v);
	}
	
}
