package com.ralmetro.emoney;

/**
 * Unchecks one list row on a later pass of the message loop.
 */
class AccountListFragment$2$1 implements Runnable {
    final AccountListFragment$2 owner;
    final int position;

    AccountListFragment$2$1(AccountListFragment$2 owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    public void run() {
        this.owner.fragment.getDragSortListView().setItemChecked(this.position, false);
    }
}
