package com.ralmetro.emoney;

import android.preference.Preference;

class SettingsActivity$DataSyncPreferenceFragment$5 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$DataSyncPreferenceFragment fragment;

    SettingsActivity$DataSyncPreferenceFragment$5(SettingsActivity$DataSyncPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (SettingsActivity.driveService == null) {
            SettingsActivity.driveService = Settings.CloudStorage.getDriveService(this.fragment.getActivity());
        }
        SettingsActivity.driveService.setAuthFlags(1);
        return true;
    }
}
