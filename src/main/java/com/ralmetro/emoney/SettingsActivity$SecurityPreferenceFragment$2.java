package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.emoney.db.PrivateDatabase;

class SettingsActivity$SecurityPreferenceFragment$2 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$SecurityPreferenceFragment fragment;

    SettingsActivity$SecurityPreferenceFragment$2(SettingsActivity$SecurityPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        PrivateDatabase.removeStoredKey();
        PrivateDatabase.changePasswordDialog(this.fragment.getActivity());
        return true;
    }
}
