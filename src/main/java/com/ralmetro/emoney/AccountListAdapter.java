/*
 * Adapts accounts into list rows that show name, bank, balance, description, icon and a monthly
 * budget bar. Rows come from the database's open accounts or from a given array, and each
 * constructor fixes the row layout. Rows are built in getView, which checks for optional views so
 * one adapter serves several layouts. Selection marking and drag mode are flags set from outside,
 * and each change redraws the list through notifyDataSetChanged. A clickable icon toggles the
 * row's checked state in the owning ListView.
 */
package com.ralmetro.emoney;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Accounts.OrderBy;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.DateRange.RangeType;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.util.widget.HStackedChartView;
import com.ralmetro.util.widget.HStackedChartView.Bar;

import java.util.ArrayList;

public class AccountListAdapter extends ArrayAdapter<Account> {
	/**
	 * Row layout used by getView; the constructors that take a layout id overwrite this default.
	 */
	protected int layoutId = R.layout.account_item;
	/**
	 * When false, setSelectedAccount is ignored and getView never touches the selection indicator.
	 */
	protected boolean selectable = false;
	protected Account selectedAccount = null;
	/**
	 * Account that loadAccounts leaves out of the list; null leaves nothing out.
	 */
	protected Account excludedAccount = null;
	protected boolean dragMode = false;

	public AccountListAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId, new ArrayList<Account>());
		layoutId = layoutResourceId;
		this.loadAccounts();
	}

	public AccountListAdapter(Context context, int layoutResourceId, Account exceptAccount) {
		super(context, layoutResourceId, new ArrayList<Account>());
		excludedAccount = exceptAccount;
		layoutId = layoutResourceId;
		this.loadAccounts();
	}

	/**
	 * Unlike the other constructors, this one shows exactly the given accounts and never reads the
	 * database, so a later loadAccounts call would replace them.
	 */
	public AccountListAdapter(Context context, int layoutResourceId, Account[] accounts) {
		super(context, layoutResourceId, new ArrayList<Account>());
		layoutId = layoutResourceId;
		this.addAll(accounts);
	}

	public AccountListAdapter(Context context, boolean selectable) {
		super(context, R.layout.account_item, new ArrayList<Account>());
		this.selectable = selectable;
		this.loadAccounts();
	}

	/**
	 * Rebuilds the list from the database's open accounts, skipping accounts whose name is empty
	 * and the excluded account.
	 */
	public void loadAccounts() {
		this.clear();
		for (Account account : Database.getAccounts().getOpenAccounts()) {
			if (!account.getName().isEmpty() && !account.equals(excludedAccount))
				add(account);
		}
	}

	/**
	 * The redraw lets getView move the indicator to the new row, or hide it everywhere when the
	 * account is null.
	 */
	public void setSelectedAccount(Account account) {
		if (selectable) {
			selectedAccount = account;
			this.notifyDataSetChanged();
		}
	}

	public Account getSelectedAccount() {
		return selectedAccount;
	}

	/**
	 * Redraws only when the flag actually changes, since the drag handle's visibility is decided
	 * in getView.
	 */
	public void setDragMode(boolean dragMode) {
		if (this.dragMode != dragMode) {
			this.dragMode = dragMode;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A recycled row is reused as is, so every view below must have its visibility set again
		// on each call, or it keeps the state of the account it last showed.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutId, null);
		}

		final Account account = getItem(position);

		// The row id is the account id cast to int, so ids beyond the int range wrap.
		row.setId((int) account.getId());

		final ImageView iconView = (ImageView) row.findViewById(R.id.icon);
		TextView nameView = (TextView) row.findViewById(R.id.name);
		TextView bankView = (TextView) row.findViewById(R.id.bank);
		TextView descriptionView = (TextView) row.findViewById(R.id.description);
		TextView balanceView = (TextView) row.findViewById(R.id.balance);
		TextView balanceDefaultCurrencyView = (TextView) row.findViewById(R.id.balanceDefaultCurrency);
		View dragView = row.findViewById(R.id.drag);

		nameView.setText(account.getName());
		bankView.setText(account.getBankName());

		// Balance, description, drag and budget views are optional and exist only in some layouts.
		// This block assumes the converted-balance view is present whenever the balance view is.
		if (balanceView != null) {
			Money balance = account.getCurrentBalance();
			balanceView.setText(balance.toString());

			// The second line appears only for foreign-currency accounts and shows the balance
			// converted to the default currency.
			if (!balance.getCurrency().equals(Database.getCurrencies().getDefault())) {
				balanceDefaultCurrencyView.setVisibility(View.VISIBLE);
				balanceDefaultCurrencyView.setText(balance.toDefaultCurrency().toString());
			} else
				balanceDefaultCurrencyView.setVisibility(View.GONE);
		}

		if (descriptionView != null) {
			descriptionView.setText(account.getDescription());

			if (account.getDescription() == null || account.getDescription().isEmpty() ||
					!Settings.Accounts.isShowDescription())
				descriptionView.setVisibility(View.GONE);
			else
				descriptionView.setVisibility(View.VISIBLE);
		}

		if (account.getBankName() == null || account.getBankName().isEmpty())
			bankView.setVisibility(View.GONE);
		else
			bankView.setVisibility(View.VISIBLE);

		// An account with neither a color nor an icon gets no icon space at all.
		if (account.getColor() == 0 && account.getIcon() == 0) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setBackgroundColor(account.getColor());
			iconView.setImageResource(account.getIcon());
			iconView.setVisibility(View.VISIBLE);
		}

		// The listener needs the ListView position, which counts header rows. With one header,
		// adapter position 2 toggles list position 3. Here parent is assumed to be a ListView.
		if (iconView.isClickable()) {
			final ListView listView = (ListView) parent;
			final int listPosition = listView.getHeaderViewsCount() + position;
			iconView.setOnClickListener(new ToggleCheckedListener(this, listView, listPosition));
		}

		// Show selected account
		if (selectable) {
			View selectionView = row.findViewById(R.id.selectedIndicator);

			// INVISIBLE rather than GONE keeps the indicator's space, so rows stay aligned whether
			// or not they are selected.
			if (account.equals(selectedAccount)) {
				selectionView.setVisibility(View.VISIBLE);
				selectionView.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_maintheme));
			} else
				selectionView.setVisibility(View.INVISIBLE);
		}

		// The handle shows only in drag mode and only when accounts use the custom order, since
		// any other order would undo a manual move.
		if (dragView != null) {
			dragView.setVisibility(dragMode && Settings.Accounts.getOrderBy() == OrderBy.CUSTOM ?
					View.VISIBLE : View.GONE);
		}

		View budgetContainerView = row.findViewById(R.id.budgetContainer);

		if (budgetContainerView != null) {
			// A missing or zero budget hides the whole bar, which also keeps totalValue from being
			// zero in the percentage below.
			if (account.getMonthlyBudget() == null || account.getMonthlyBudget().isZero()) {
				budgetContainerView.setVisibility(View.GONE);
			} else {
				budgetContainerView.setVisibility(View.VISIBLE);
				HStackedChartView barChartView = (HStackedChartView) row.findViewById(R.id.budgetBar);
				TextView valueView = (TextView) row.findViewById(R.id.budgetValue);
				TextView totalView = (TextView) row.findViewById(R.id.budgetTotal);

				totalView.setText(account.getMonthlyBudget().toString());

				Filter filter = new Filter(RangeType.CURRENT_MONTH);

				// The transfers setting only changes the flag value passed to the filter for this
				// month's transactions.
				if (Settings.Accounts.MonthlyBudget.isIncludeTransfers())
					filter.setFlags(6);
				else
					filter.setFlags(2);

				// The month's expenses sum to 0 or less; negate() would keep them negative.
				Money expenses = account.getTransactions(filter).sumAll().abs();

				valueView.setText(expenses.toString());

				double currentValue = expenses.toDouble();
				double totalValue = account.getMonthlyBudget().toDouble();

				barChartView.clearBars();

				int alerts [] =  {
						Settings.Accounts.MonthlyBudget.getAlert1Threshold(),
						Settings.Accounts.MonthlyBudget.getAlert2Threshold()
				};

				// Within budget, the spent share takes its color from the two alert thresholds and
				// the rest fills the bar. With a budget of 200, expenses of 150 and thresholds of
				// 70 and 90, the bar is 75% warning color and 25% remaining.
				if (currentValue <= totalValue) {
					float percentage = (float)((currentValue / totalValue) * 100);
					float remaining = 100 - percentage;

					if (percentage < alerts[0]) {
						barChartView.addBar(new Bar(
								getContext().getResources().getColor(R.color.positive_budget_bar), percentage)
						);
					} else if (percentage >= alerts[0] && percentage < alerts[1]) {
						barChartView.addBar(new Bar(
								getContext().getResources().getColor(R.color.warning_budget_bar), percentage)
						);
					} else {
						barChartView.addBar(new Bar(
								getContext().getResources().getColor(R.color.negative_budget_bar), percentage)
						);
					}
					barChartView.addBar(new Bar(
							getContext().getResources().getColor(R.color.positive_remaining_budget_bar), remaining));
				} else {
					// Over budget, the bar is scaled to the expenses instead. With expenses of 250
					// and a budget of 200, it shows 80% over-budget color for the budget and 20%
					// for the excess.
					float percentage = (float)((totalValue / currentValue) * 100);

					barChartView.addBar(new Bar(
							getContext().getResources().getColor(R.color.negative_budget_bar), percentage));
					barChartView.addBar(new Bar(
							getContext().getResources().getColor(R.color.negative_remaining_budget_bar), 100 - percentage));
				}
			}
		}

		return row;
	}

	/**
	 * Drop-down rows use the same layout and binding as the closed view.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	/**
	 * Ids come from the accounts, so a ListView's id-based state and callbacks carry account ids.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	private static class ToggleCheckedListener implements View.OnClickListener {
		final AccountListAdapter adapter;

		final ListView listView;

		final int position;

		ToggleCheckedListener(AccountListAdapter adapter, ListView listView, int position) {
			this.adapter = adapter;
			this.listView = listView;
			this.position = position;
		}

		/**
		 * Flips the checked state in the ListView itself, which the list's choice mode then
		 * reports to its listener.
		 */
		public void onClick(View view) {
			this.listView.setItemChecked(this.position, !this.listView.isItemChecked(this.position));
		}
	}
}
