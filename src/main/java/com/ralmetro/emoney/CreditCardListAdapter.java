package com.ralmetro.emoney;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.CreditCard;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.Method;
import com.ralmetro.emoney.db.Database.OnRowChangeListener;
import com.ralmetro.emoney.db.PrivateDatabase;
import com.ralmetro.emoney.db.PrivateDatabase.OnPasswordEnteredListener;

import java.util.ArrayList;

/**
 * Shows credit cards and keeps the list in step with row changes while listening.
 */
public class CreditCardListAdapter extends ArrayAdapter<CreditCard> implements OnRowChangeListener, OnPasswordEnteredListener {

	/**
	 * Read when each row is built, so a change affects only rows drawn afterwards.
	 */
	protected boolean menuVisible = true;

	public CreditCardListAdapter(Context context, Account account) {
		super(context, R.layout.credit_card_item, new ArrayList<CreditCard>());
		this.account = account;
		// A null account shows every card. Otherwise only that account's cards are shown.
		addAll((account == null ? Database.getCreditCards().getAll() : account.getCreditCards()));
	}

	/**
	 * Call with false when finished, so the adapter stops receiving database and password
	 * callbacks.
	 */
	public void setListening(boolean listen) {
		if (listen) {
			Database.addRowChangeListener(this);
			PrivateDatabase.addPasswordListener(this);
		} else {
			Database.removeRowChangeListener(this);
			PrivateDatabase.removePasswordListener(this);
		}
	}

	public void setMenuVisible(boolean on) {
		menuVisible = on;
	}

	private Account account;

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		if (view == null) {
			view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.credit_card_item, null);
		}
		CreditCard creditCard = getItem(position);
		// A new holder is built on every call, so recycled views are always rebound to the card at
		// this position.
		CreditCardListAdapter$CreditCardView holder = new CreditCardListAdapter$CreditCardView(this, view, creditCard);
		view.setTag(holder);
		return view;
	}

	@Override
	public void onRowChanged(Method method, String table, long id) {
		if (table.equals("credit_card")) {
			CreditCard creditCard = CreditCard.findById(id);
			switch (method) {
				// Matches by id only, because a deleted card can no longer be found. Only the
				// first match is removed.
				case DELETE:
					for (int index = 0; index < getCount(); ++index) {
						CreditCard item = getItem(index);
						if (item.getId() == id) {
							remove(item);
							break;
						}
					}
					break;
				// Added only when the card belongs to this adapter's account, or when the adapter
				// shows all cards.
				case INSERT:
					if (creditCard != null && (account == null || account.equals(creditCard.getAccount()))) {
						add(creditCard);
					}
					break;
				case UPDATE:
					if (creditCard != null && (account == null || account.equals(creditCard.getAccount()))) {
						// The list keeps its existing instances. This call only redraws the rows.
						notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	}

    @Override
    public void onPasswordEntered() {
        // Redraws every row after the password has been entered.
        notifyDataSetChanged();

    }
}
