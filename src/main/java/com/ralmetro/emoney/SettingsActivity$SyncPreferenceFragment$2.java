package com.ralmetro.emoney;

import android.preference.Preference;

class SettingsActivity$SyncPreferenceFragment$2 implements Preference.OnPreferenceChangeListener {
    final SettingsActivity$SyncPreferenceFragment fragment;

    SettingsActivity$SyncPreferenceFragment$2(SettingsActivity$SyncPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Ask for the Google Drive account when sync is turned on without one
        if (((Boolean) newValue).booleanValue()) {
            String accountName = Settings.CloudStorage.getGoogleDriveAccountName();
            if (accountName == null || accountName.isEmpty()) {
                Preference btnCloudAccountName = this.fragment.getPreferenceScreen().findPreference("googledrive.account_name");
                if (btnCloudAccountName != null) {
                    btnCloudAccountName.getOnPreferenceClickListener().onPreferenceClick(btnCloudAccountName);
                }
            }
        }
        return true;
    }
}
