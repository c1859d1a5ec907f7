package com.ralmetro.emoney;

import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Money;

/**
 * Multi-select mode. The title shows the count and the subtitle the summed balance. Drag handles
 * show while the mode is active.
 */
class AccountListFragment$2 implements AbsListView.MultiChoiceModeListener {
    final AccountListFragment fragment;

    AccountListFragment$2(AccountListFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        int listSize = this.fragment.getDragSortListView().getCount();
        Money totalBalance = new Money();
        int countAccounts = 0;

        // Bounded by both list size and adapter count, so only rows that map to an adapter index
        // (i minus headers) are summed.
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

        // Rows with a negative id, such as headers, are unchecked again instead of staying
        // checked.
        if (id < 0) {
            Handler handler = new Handler();
            handler.postDelayed(new AccountListFragment$2$1(this, position), 1);
        }
    }

    /**
     * Every handled action ends the mode. Unknown items return false.
     */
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
        // Drag mode stays on only while the action mode lives.
        this.fragment.adapter.setDragMode(true);
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        this.fragment.adapter.setDragMode(false);
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }
}
