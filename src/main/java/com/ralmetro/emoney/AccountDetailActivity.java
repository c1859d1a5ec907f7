package com.ralmetro.emoney;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.ralmetro.emoney.db.Account;

public class AccountDetailActivity extends ActionBarActivity {
	/**
	 * Show account details. If the context is a {@code MainActivity} with a
	 * right-hand container, the account is displayed in-place there.
	 * Otherwise, an {@code AccountDetailActivity} is launched to show the details.
	 * 
	 * @param context the activity context from where the detail activity is
	 * to be launched
	 */
	public static void startDetailById(Context context, long accountId) {
		// Two-pane layout: a MainActivity with a right container shows the detail in place instead
		// of starting an activity.
		if (context instanceof MainActivity &&
				((MainActivity) context).findViewById(R.id.right_container) != null) {
			((MainActivity) context).showAccountDetail(Account.findById(accountId));
		} else {
			Intent detailIntent = new Intent(context, AccountDetailActivity.class);
			detailIntent.putExtra("account_id", accountId);
			context.startActivity(detailIntent);
		}
	}

	public static void startDetailForAccount(Context context, Account account) {
		if (account != null)
			startDetailById(context, account.getId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would duplicate it.
		if (savedInstanceState == null) {
			// The id is 0 when the extra is missing.
			long accountId = getIntent().getLongExtra("account_id", 0);
			AccountDetailFragment fragment = AccountDetailFragment.newInstance(accountId);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.account_detail_container, fragment)
					.commit();
		}
	}
}
