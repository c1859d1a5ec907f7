package com.ralmetro.emoney;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.Toast;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;

class SettingsActivity$AccountsPreferenceFragment$1 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$AccountsPreferenceFragment fragment;

    SettingsActivity$AccountsPreferenceFragment$1(SettingsActivity$AccountsPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Account[] closedAccounts = Database.getAccounts().getAccounts(true);
        if (closedAccounts.length == 0) {
            Toast.makeText(this.fragment.getActivity(), R.string.toast_no_closed_accounts, 1).show();
        } else {
            ListView listView = new ListView(this.fragment.getActivity());
            listView.setAdapter(new AccountListAdapter(this.fragment.getActivity(), R.layout.account_dialog_item, closedAccounts));
            listView.setOnItemClickListener(new SettingsActivity$AccountsPreferenceFragment$1$1(this));
            AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
            builder.setTitle(R.string.pref_title_accounts_reopen);
            builder.setView(listView);
            AlertDialog listDialog = builder.create();
            listView.setTag(listDialog);
            listDialog.show();
        }
        return true;
    }
}
