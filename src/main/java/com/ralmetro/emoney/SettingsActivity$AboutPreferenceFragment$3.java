package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.util.app.ChangelogActivity;

class SettingsActivity$AboutPreferenceFragment$3 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$AboutPreferenceFragment fragment;

    SettingsActivity$AboutPreferenceFragment$3(SettingsActivity$AboutPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ChangelogActivity.launch(this.fragment.getActivity(), R.xml.changelog);
        return true;
    }
}
