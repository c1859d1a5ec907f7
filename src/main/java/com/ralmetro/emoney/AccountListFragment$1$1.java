package com.ralmetro.emoney;

/**
 * Carries a row's checked state from its old to its new place after a drop.
 */
class AccountListFragment$1$1 implements Runnable {
    final AccountListFragment$1 owner;
    final int fromPosition;
    final int toPosition;

    AccountListFragment$1$1(AccountListFragment$1 owner, int fromPosition, int toPosition) {
        this.owner = owner;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
    }

    public void run() {
        int headerViews = owner.fragment.getDragSortListView().getHeaderViewsCount();
        // Adapter positions become list positions by adding the header count.
        owner.fragment.getDragSortListView().moveCheckState(fromPosition + headerViews, headerViews + toPosition);
    }
}
