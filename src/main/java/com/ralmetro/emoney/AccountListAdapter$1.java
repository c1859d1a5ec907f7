package com.ralmetro.emoney;

import android.view.View;
import android.widget.ListView;

/**
 * Toggles the checked state of one list row when its icon is clicked.
 */
class AccountListAdapter$1 implements View.OnClickListener {
    final AccountListAdapter adapter;

    final ListView listView;

    final int position;

    /**
     * position is a list position, already offset by the header count.
     */
    AccountListAdapter$1(AccountListAdapter adapter, ListView listView, int position) {
        this.adapter = adapter;
        this.listView = listView;
        this.position = position;
    }

    public void onClick(View view) {
        this.listView.setItemChecked(this.position, !this.listView.isItemChecked(this.position));
    }
}
