package com.ralmetro.emoney;

import android.preference.Preference;

class SettingsActivity$AboutPreferenceFragment$4 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$AboutPreferenceFragment fragment;

    SettingsActivity$AboutPreferenceFragment$4(SettingsActivity$AboutPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        eMoneyApp.openPlayStoreListing(this.fragment.getActivity());
        return true;
    }
}
