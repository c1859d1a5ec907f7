package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(11)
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
            btnReopenAcc.setOnPreferenceClickListener(new SettingsActivity$AccountsPreferenceFragment$1(this));
        }
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_header_accounts);
        super.onResume();
    }
}
