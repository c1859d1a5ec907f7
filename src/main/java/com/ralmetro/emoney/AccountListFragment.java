/*
 * Shows open accounts in a drag-sortable, multi-select list with a total-balance summary. It wires
 * selection into a contextual action mode for delete, edit and view, and drops into a persistent
 * reorder. On attach it registers for database table and row changes and unregisters on detach.
 * Changes to accounts or transactions reload the adapter and the summary, and a change to the
 * activated account clears activation. When items activate on click, the activated account is also
 * marked in the adapter and handed on as a filter for the current date range.
 */
package com.ralmetro.emoney;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.Method;
import com.ralmetro.emoney.db.Database.OnRowChangeListener;
import com.ralmetro.emoney.db.Database.OnTableChangeListener;
import com.ralmetro.emoney.db.DateRange;
import com.ralmetro.emoney.db.Filter;
import com.ralmetro.emoney.db.Money;
import com.ralmetro.emoney.util.BillingHelper;
import com.ralmetro.emoney.util.DeleteAccountDialogFragment;
import com.ralmetro.util.widget.dslv.DragSortListView;
import com.ralmetro.util.widget.dslv.DragSortListView.DropListener;

import java.util.ArrayList;
import java.util.List;

public class AccountListFragment extends SummaryListFragment implements OnRowChangeListener,
	OnTableChangeListener {
	protected AccountListAdapter adapter = null;
	protected TextView totalBalanceView = null;

	/**
	 * Every list access in this class goes through here, so the layout's list must be a
	 * DragSortListView or the cast in getDragSortListView fails.
	 */
	@Override
	public ListView getListView() {
		return getDragSortListView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		totalBalanceView = (TextView) view.findViewById(R.id.total_balance);
		// The multi-choice listener turns drag mode on while the action mode is open. The drop
		// listener then persists any reorder.
		getDragSortListView().setMultiChoiceModeListener(new SelectionModeListener(this));
		getDragSortListView().setDropListener(dropListener);
		getDragSortListView().setDragEnabled(true);
		super.onViewCreated(view, savedInstanceState);
	}

	public DragSortListView getDragSortListView() {
		return (DragSortListView) super.getListView();
	}

	/*
			* Menu methods
			*/

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.accounts, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.action_add_account:
				// Without premium, an account can be added only while fewer than three are open.
				// With three open, the premium dialog is shown instead.
				if (BillingHelper.isPremium() || Database.getAccounts().getOpenAccounts().length < 3)
					AccountActivity.startInsert(getActivity());
				else
					BillingHelper.showPremiumDialog(getActivity(), R.string.message_premium_accounts_limit);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
			* End of menu methods
			*/

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Database.addTableChangeListener(this);
		Database.addRowChangeListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Database.removeTableChangeListener(this);
		Database.removeRowChangeListener(this);
	}

	/**
	 * A new adapter is made because its selectable flag is fixed at construction and follows
	 * activateOnItemClick.
	 */
	@Override
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		super.setActivateOnItemClick(activateOnItemClick);

		adapter = new AccountListAdapter(getActivity(), this.activateOnItemClick);
		setListAdapter(adapter);

		if (this.activateOnItemClick)
			setActivatedPosition(0);
	}

	@Override
	protected void setActivatedPosition(int position) {
		super.setActivatedPosition(position);

		Account account = null;

		// A header position, or INVALID_POSITION (-1), leaves account null, which also clears the
		// adapter's selection. Otherwise one is subtracted to get the adapter index.
		if (position >= getDragSortListView().getHeaderViewsCount()) {
			if (this.filterListener != null && (position - 1 < adapter.getCount())) {
				account = adapter.getItem(position - 1);
				// The date range is cloned, so the listener's filter does not share this
				// fragment's range object.
				Filter filter = new Filter(account.getId(), (DateRange)dateRange.clone());
				this.filterListener.onFilterSelected(filter);
			}
		}

		if (activateOnItemClick) {
			adapter.setSelectedAccount(account);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_list_content, container, false);
	}

	/**
	 * Reloads from the database before updating the summary, so the total matches the rows shown.
	 */
	public void refresh() {
		adapter.loadAccounts();
		updateSummary();
	}

	@Override
	public void updateSummary() {
		super.updateSummary();

		// Total balance
		totalBalanceView.setText(Database.getAccounts().getTotalBalance().toString());
	}

	/**
	 * Returns the first checked account in list order, or null when none is checked.
	 */
	public Account getCheckedAccount() {
		List<Account> checkedAccounts = getCheckedAccounts();
		return checkedAccounts == null || checkedAccounts.size() == 0 ? null :
			checkedAccounts.get(0);
	}

	/**
	 * Checked state is keyed by list position, which includes headers. Positions whose item is not
	 * an Account row give null and are skipped.
	 */
	public List<Account> getCheckedAccounts() {
		ListView list = getDragSortListView();
		int count = list.getCount();
		SparseBooleanArray selected = list.getCheckedItemPositions();
		List<Account> checkedAccounts = new ArrayList<Account>();

		for (int i = 0; i < count; i++)
			if (selected.get(i)) {
				Account account = (Account)list.getItemAtPosition(i);
				if (account != null)
					checkedAccounts.add(account);
			}
		return checkedAccounts;
	}

	public void deleteCheckedAccounts() {
		List<Account> checkedAccounts = getCheckedAccounts();
		for (Account account : checkedAccounts) {
			// Clears activation first when the activated account is about to be deleted, so the
			// adapter does not keep marking it.
			if (adapter.getSelectedAccount() != null && adapter.getSelectedAccount().equals(account))
				setActivatedPosition(ListView.INVALID_POSITION);
			// One dialog is shown per checked account.
			DeleteAccountDialogFragment.show(getActivity(), account);
		}
	}

	public void editCheckedAccount() {
		Account account = getCheckedAccount();
		if (account != null) {
			AccountActivity.startEditOrInsert(getActivity(), account);
		}
	}

	public void viewCheckedAccount() {
		Account account = getCheckedAccount();
		if (account != null) {
			if (activateOnItemClick) {
				// The search starts after the headers and activates the row that holds the
				// account, so the list's activation matches the detail screen being opened.
				for (int j = getDragSortListView().getHeaderViewsCount(); j < getDragSortListView().getCount(); j++) {
					final Object item = getDragSortListView().getItemAtPosition(j);

					if (account.equals(item)) {
						setActivatedPosition(j);
						break;
					}
				}
			}

			AccountDetailActivity.startDetailForAccount(getActivity(), account);
		}
	}

	@Override
	public void onTableChanged(String tableName) {
		// An empty table name causes a refresh just as a change to the account or transaction
		// table does.
		if (tableName.isEmpty() || tableName.equals("account") || tableName.equals("tran")) {
			refresh();
		}
	}

	private DropListener dropListener = new ReorderDropListener(this);

	@Override
	public Account getAccount() {
		return adapter.getSelectedAccount();
	}

	/**
	 * Any change to the activated account's row clears the activation. Rows of other accounts and
	 * other tables are ignored.
	 */
	@Override
	public void onRowChanged(Method method, String tableName, long rowId) {
		if (tableName.equals("account")) {
			if (activateOnItemClick && adapter.getSelectedAccount() != null) {
				Account account = adapter.getSelectedAccount();
				if (account != null && account.getId() == rowId) {
					setActivatedPosition(ListView.INVALID_POSITION);
				}
			}
		}
	}

	private static class ReorderDropListener implements DropListener {
		final AccountListFragment fragment;

		ReorderDropListener(AccountListFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * from and to are adapter indices. The move is saved first, then mirrored in the adapter
		 * by removing the account and adding it back at the target. When the target is past the
		 * end of the shortened list, the account is appended. For example, dropping index 0 onto
		 * index 2 in a three-row list removes it, leaving two rows, and so appends it.
		 */
		public void drop(int from, int to) {
			if (from != to) {
				Account account = this.fragment.adapter.getItem(from);
				Database.getAccounts().move(account, to);
				this.fragment.adapter.remove(account);

				if (to >= this.fragment.adapter.getCount()) {
					this.fragment.adapter.add(account);
				} else {
					this.fragment.adapter.insert(account, to);
				}

				Handler handler = new Handler();
				// The check state is moved in a posted task, so it runs after the list has handled
				// the adapter change from this drop.
				handler.postDelayed(new MoveCheckStateTask(this, from, to), 1);
			}
		}
	}

	private static class MoveCheckStateTask implements Runnable {
		final ReorderDropListener owner;
		final int fromPosition;
		final int toPosition;

		MoveCheckStateTask(ReorderDropListener owner, int fromPosition, int toPosition) {
			this.owner = owner;
			this.fromPosition = fromPosition;
			this.toPosition = toPosition;
		}

		public void run() {
			int headerViews = owner.fragment.getDragSortListView().getHeaderViewsCount();
			// The drop gives adapter indices, while checked state is kept by list position, so
			// both are shifted by the header count.
			owner.fragment.getDragSortListView().moveCheckState(fromPosition + headerViews, headerViews + toPosition);
		}
	}

	private static class SelectionModeListener implements AbsListView.MultiChoiceModeListener {
		final AccountListFragment fragment;

		SelectionModeListener(AccountListFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Recomputes the title and subtitle from every checked account, not just the row that
		 * changed. The loop stops at the end of the list and at the end of the adapter, so footer
		 * rows are never read as accounts.
		 */
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			int listSize = this.fragment.getDragSortListView().getCount();
			Money totalBalance = new Money();
			int countAccounts = 0;

			for (int i = this.fragment.getDragSortListView().getHeaderViewsCount();
				 (i < listSize) && ((i - this.fragment.getDragSortListView().getHeaderViewsCount()) < this.fragment.adapter.getCount());
				 i++) {
				if (this.fragment.getDragSortListView().isItemChecked(i)) {
					Account account = this.fragment.adapter.getItem(i - this.fragment.getDragSortListView().getHeaderViewsCount());
					totalBalance = totalBalance.add(account.getCurrentBalance());
					countAccounts++;
				}
			}

			String title = this.fragment.getResources().getString(R.string.selected_item_count, countAccounts);
			mode.setTitle(title);
			mode.setSubtitle(totalBalance.toString());

			// Show/hide edit view/menu
			mode.getMenu().findItem(R.id.action_edit_account).setVisible(this.fragment.getDragSortListView().getCheckedItemCount() == 1);
			mode.getMenu().findItem(R.id.action_view_account).setVisible(this.fragment.getDragSortListView().getCheckedItemCount() == 1);

			// A row reported with a negative id is unchecked in a posted task rather than during
			// this callback.
			if (id < 0) {
				Handler handler = new Handler();
				handler.postDelayed(new UncheckRowTask(this, position), 1);
			}
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;

			switch (item.getItemId()) {
				case R.id.action_delete:
					this.fragment.deleteCheckedAccounts();
					mode.finish();
					break;
				case R.id.action_edit_account:
					this.fragment.editCheckedAccount();
					mode.finish();
					break;
				case R.id.action_view_account:
					this.fragment.viewCheckedAccount();
					mode.finish();
					break;
				default:
					result = false;
					break;
			}

			return result;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.accounts_context, menu);
			this.fragment.adapter.setDragMode(true);
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			this.fragment.adapter.setDragMode(false);
		}

		/**
		 * Returning true without changing the menu keeps the items that onCreateActionMode
		 * inflated.
		 */
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
	}

	private static class UncheckRowTask implements Runnable {
		final SelectionModeListener owner;
		final int position;

		UncheckRowTask(SelectionModeListener owner, int position) {
			this.owner = owner;
			this.position = position;
		}

		public void run() {
			this.owner.fragment.getDragSortListView().setItemChecked(this.position, false);
		}
	}
}
