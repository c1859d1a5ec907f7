package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;

class SettingsActivity$AccountsPreferenceFragment$1$1 implements AdapterView.OnItemClickListener {
    final SettingsActivity$AccountsPreferenceFragment$1 clickListener;

    SettingsActivity$AccountsPreferenceFragment$1$1(SettingsActivity$AccountsPreferenceFragment$1 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Account[] closedAccounts = Database.getAccounts().getAccounts(true);
        closedAccounts[position].reopen();
        Toast.makeText(this.clickListener.fragment.getActivity(), this.clickListener.fragment.getActivity().getResources().getString(R.string.toast_reopened_account, closedAccounts[position].toString()), 1).show();
        // The list view carries its dialog as tag
        ((AlertDialog) adapterView.getTag()).dismiss();
    }
}
