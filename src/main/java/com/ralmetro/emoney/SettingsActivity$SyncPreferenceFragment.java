/*
 * Settings screen behind the sync switch, built on SwitchPreferenceFragment, which takes its
 * preference store and key from getSharedPreferences and getSwitchKey. setupSyncPreferences shows
 * the last sync time on the sync-now entry and wires that entry to a SyncHelper created on first
 * click; the same helper receives activity results. Turning sync on with no stored Drive account
 * runs the account entry's click listener.
 */
package com.ralmetro.emoney;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.format.DateUtils;

import com.ralmetro.emoney.sync.SyncHelper;
import com.ralmetro.util.pref.SwitchPreferenceFragment;

public class SettingsActivity$SyncPreferenceFragment extends SwitchPreferenceFragment {
    /**
     * Null until the first sync-now click; onActivityResult forwards results to it only after it
     * exists.
     */
    protected SyncHelper syncHelper;

    @Override
    public SharedPreferences getSharedPreferences() {
        return Settings.getPreferences();
    }

    @Override
    public String getSwitchKey() {
        return "sync.enable";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_sync);
        SettingsActivity.currentFragment = this;
        setupSyncPreferences();
    }

    public void setupSyncPreferences() {
        Preference btnSyncNow = getPreferenceScreen().findPreference("sync_now");
        if (btnSyncNow != null) {
            // 0 means no sync time was stored, and the summary from the XML is kept.
            long syncTime = Settings.getPreferences().getLong("sync.last_sync_time", 0);
            if (syncTime != 0) {
                // The summary is the last-sync label followed by the date and the time, each
                // formatted by DateUtils for the device and joined with spaces.
                btnSyncNow.setSummary(getString(R.string.pref_title_last_sync) + " " + (DateUtils.formatDateTime(getActivity(), syncTime, DateUtils.FORMAT_SHOW_DATE) + " " + DateUtils.formatDateTime(getActivity(), syncTime, DateUtils.FORMAT_SHOW_TIME)));
            }
            btnSyncNow.setOnPreferenceClickListener(new SyncNowClickListener(this));
        }
        Preference btnEnableSync = getPreferenceScreen().findPreference("sync.enable");
        if (btnEnableSync != null) {
            btnEnableSync.setOnPreferenceChangeListener(new EnableSyncChangeListener(this));
        }
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_title_enable_sync);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.syncHelper != null) {
            this.syncHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static class SyncNowClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$SyncPreferenceFragment fragment;

        SyncNowClickListener(SettingsActivity$SyncPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (this.fragment.syncHelper == null) {
                // Created once per fragment and reused by later clicks.
                this.fragment.syncHelper = new SyncHelper(this.fragment.getActivity());
            }
            this.fragment.syncHelper.syncNow();
            return true;
        }
    }

    private static class EnableSyncChangeListener implements Preference.OnPreferenceChangeListener {
        final SettingsActivity$SyncPreferenceFragment fragment;

        EnableSyncChangeListener(SettingsActivity$SyncPreferenceFragment fragment) {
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
                        // Runs the account entry's own click listener as though the user had
                        // tapped it.
                        btnCloudAccountName.getOnPreferenceClickListener().onPreferenceClick(btnCloudAccountName);
                    }
                }
            }
            // Always accepts the change; SettingsActivity may still switch sync back off when the
            // user is not premium.
            return true;
        }
    }
}
