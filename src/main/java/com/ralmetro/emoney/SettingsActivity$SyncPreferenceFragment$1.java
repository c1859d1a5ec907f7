package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.emoney.sync.SyncHelper;

class SettingsActivity$SyncPreferenceFragment$1 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$SyncPreferenceFragment fragment;

    SettingsActivity$SyncPreferenceFragment$1(SettingsActivity$SyncPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (this.fragment.syncHelper == null) {
            this.fragment.syncHelper = new SyncHelper(this.fragment.getActivity());
        }
        this.fragment.syncHelper.syncNow();
        return true;
    }
}
