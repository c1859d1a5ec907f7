package com.ralmetro.emoney;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetro.emoney.db.Account;

/**
 * The credit cards of one account, page two of AccountActivity. Each row's menu edits or deletes
 * its card, the add button opens CreditCardActivity for a new one; the adapter follows the
 * database changes while the view exists.
 */
public class CreditCardListFragment extends ListFragment {
	protected Account account = null;
	protected CreditCardListAdapter adapter = null;

	/**
	 * The account is passed by id in the "account_id" argument and read back in onCreate.
	 */
	public static CreditCardListFragment newInstance(Account account) {
		CreditCardListFragment fragment = new CreditCardListFragment();
		Bundle args = new Bundle();
		args.putLong("account_id", account.getId());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = Account.findById(getArguments().getLong("account_id"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_credit_card_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new CreditCardListAdapter(getActivity(), account);
		adapter.setListening(true);
		setListAdapter(adapter);

		view.findViewById(R.id.actionAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreditCardActivity.startInsert(getActivity(), account);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Paired with setListening(true) in onViewCreated.
		adapter.setListening(false);
		super.onDestroyView();
	}
}
