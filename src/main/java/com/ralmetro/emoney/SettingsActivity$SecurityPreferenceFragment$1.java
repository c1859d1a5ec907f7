package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.emoney.db.PrivateDatabase;

class SettingsActivity$SecurityPreferenceFragment$1 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$SecurityPreferenceFragment fragment;

    SettingsActivity$SecurityPreferenceFragment$1(SettingsActivity$SecurityPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        PrivateDatabase.changePasswordDialog(this.fragment.getActivity());
        return true;
    }
}
