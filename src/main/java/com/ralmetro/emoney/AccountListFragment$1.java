package com.ralmetro.emoney;

import android.os.Handler;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.util.widget.dslv.DragSortListView.DropListener;

class AccountListFragment$1 implements DropListener {
    final AccountListFragment fragment;

    AccountListFragment$1(AccountListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Persists the move first, then mirrors it in the adapter. A target at or past the end
     * appends.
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

            // Needs a looper thread. The check-state move runs on a later pass of the message loop
            // rather than inside the drop callback.
            Handler handler = new Handler();
            handler.postDelayed(new AccountListFragment$1$1(this, from, to), 1);
        }
    }
}
