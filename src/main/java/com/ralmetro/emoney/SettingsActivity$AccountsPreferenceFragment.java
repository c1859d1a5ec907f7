/*
 * Shows the account settings, where the one wired action lets the user reopen closed accounts. A
 * click on the reopen entry loads the closed accounts from Database. With none it shows a toast;
 * otherwise it lists them in a ListView inside an AlertDialog. ReopenItemClickListener then
 * reopens the tapped account, reports it and dismisses the dialog, which it finds through the
 * list's tag.
 */
package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralmetro.emoney.db.Account;
import com.ralmetro.emoney.db.Database;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity$AccountsPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_accounts);
        SettingsActivity.currentFragment = this;
        setupAccountsPreferences();
    }

    public void setupAccountsPreferences() {
        Preference btnReopenAcc = getPreferenceScreen().findPreference("accounts.reopen");
        if (btnReopenAcc != null) {
            btnReopenAcc.setOnPreferenceClickListener(new ReopenClickListener(this));
        }
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_header_accounts);
        super.onResume();
    }

    private static class ReopenClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$AccountsPreferenceFragment fragment;

        ReopenClickListener(SettingsActivity$AccountsPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Account[] closedAccounts = Database.getAccounts().getAccounts(true);
            // An empty result only shows a toast, and no dialog is built.
            if (closedAccounts.length == 0) {
                Toast.makeText(this.fragment.getActivity(), R.string.toast_no_closed_accounts, Toast.LENGTH_LONG).show();
            } else {
                ListView listView = new ListView(this.fragment.getActivity());
                // Rows use R.layout.account_dialog_item and follow the array order, so a list
                // position is also an index into closedAccounts.
                listView.setAdapter(new AccountListAdapter(this.fragment.getActivity(), R.layout.account_dialog_item, closedAccounts));
                listView.setOnItemClickListener(new ReopenItemClickListener(this));
                AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
                builder.setTitle(R.string.pref_title_accounts_reopen);
                builder.setView(listView);
                AlertDialog listDialog = builder.create();
                // The dialog is stored as the list's tag because the item listener only receives
                // the AdapterView and needs it to dismiss the dialog.
                listView.setTag(listDialog);
                listDialog.show();
            }
            return true;
        }
    }

    private static class ReopenItemClickListener implements AdapterView.OnItemClickListener {
        final ReopenClickListener clickListener;

        ReopenItemClickListener(ReopenClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Reloads the closed accounts instead of reusing the dialog's array and indexes the
            // new array by position, so the tapped row matches only while the order is unchanged
            // since the dialog opened.
            Account[] closedAccounts = Database.getAccounts().getAccounts(true);
            closedAccounts[position].reopen();
            // The toast text is toast_reopened_account formatted with the account's toString.
            Toast.makeText(this.clickListener.fragment.getActivity(), this.clickListener.fragment.getActivity().getResources().getString(R.string.toast_reopened_account, closedAccounts[position].toString()), Toast.LENGTH_LONG).show();
            // The list view carries its dialog as tag
            ((AlertDialog) adapterView.getTag()).dismiss();
        }
    }
}
