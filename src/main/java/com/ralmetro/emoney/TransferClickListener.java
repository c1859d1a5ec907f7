/*
 * Starts adding a transfer for the owner fragment's account: a recurring transfer when the given
 * fragment is a RecurringTransactionListFragment, otherwise a single transaction.
 */
package com.ralmetro.emoney;

import android.support.v4.app.Fragment;
import android.view.View;

import com.ralmetro.emoney.db.Category.Type;

class TransferClickListener implements View.OnClickListener
{
	/**
	 * Supplies the activity and the account, which may be null.
	 */
	final BaseListFragment owner;
	final Fragment fragment;
	
	TransferClickListener(BaseListFragment owner, Fragment fragment)
	{
		this.owner = owner;
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v)
	{
		if(fragment instanceof RecurringTransactionListFragment)
			RecurringTransactionActivity.startInserting(owner.getActivity(), owner.getAccount(), Type.Transfer);
		else
			TransactionActivity.startInsert(owner.getActivity(), owner.getAccount(), Type.Transfer);
	}
	
}
