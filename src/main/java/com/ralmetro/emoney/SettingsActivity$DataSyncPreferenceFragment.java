package com.ralmetro.emoney;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(11)
public class SettingsActivity$DataSyncPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_data_sync);
        Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
        SettingsActivity.currentFragment = this;
        setupDataSyncPreferences();
    }

    public void setupDataSyncPreferences() {
        Preference btnCreateBackup = getPreferenceScreen().findPreference("create_backup");
        if (btnCreateBackup != null) {
            btnCreateBackup.setOnPreferenceClickListener(new SettingsActivity$DataSyncPreferenceFragment$1(this));
        }
        Preference btnRestoreBackup = getPreferenceScreen().findPreference("restore_backup");
        if (btnRestoreBackup != null) {
            btnRestoreBackup.setOnPreferenceClickListener(new SettingsActivity$DataSyncPreferenceFragment$2(this));
        }
        // Cloud storage options need a Google account on the device
        Account[] googleAccounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
        Preference btnCreateCloudBackup = getPreferenceScreen().findPreference("create_backup_cloudstorage");
        if (btnCreateCloudBackup != null) {
            if (googleAccounts == null || googleAccounts.length == 0) {
                btnCreateCloudBackup.setEnabled(false);
            }
            btnCreateCloudBackup.setOnPreferenceClickListener(new SettingsActivity$DataSyncPreferenceFragment$3(this));
        }
        Preference btnRestoreCloudBackup = getPreferenceScreen().findPreference("restore_backup_cloudstorage");
        if (btnRestoreCloudBackup != null) {
            if (googleAccounts == null || googleAccounts.length == 0) {
                btnRestoreCloudBackup.setEnabled(false);
            }
            btnRestoreCloudBackup.setOnPreferenceClickListener(new SettingsActivity$DataSyncPreferenceFragment$4(this));
        }
        Preference btnGoogleDriveAccountName = getPreferenceScreen().findPreference("googledrive.account_name");
        if (btnGoogleDriveAccountName != null) {
            if (googleAccounts == null || googleAccounts.length == 0) {
                btnGoogleDriveAccountName.setEnabled(false);
            }
            btnGoogleDriveAccountName.setSummary(Settings.CloudStorage.getGoogleDriveAccountName());
            btnGoogleDriveAccountName.setOnPreferenceClickListener(new SettingsActivity$DataSyncPreferenceFragment$5(this));
        }
        Preference btnBackupFolder = getPreferenceScreen().findPreference("backup_folder");
        if (btnBackupFolder != null) {
            btnBackupFolder.setDefaultValue(Settings.Backup.defaultFolder);
        }
        Preference btnEnableSync = getPreferenceScreen().findPreference("sync.enable");
        if (btnEnableSync != null && (googleAccounts == null || googleAccounts.length == 0)) {
            btnEnableSync.setEnabled(false);
        }
        Preference btnCloudStorageFolder = getPreferenceScreen().findPreference("cloudstorage_folder");
        if (btnCloudStorageFolder != null && (googleAccounts == null || googleAccounts.length == 0)) {
            btnCloudStorageFolder.setEnabled(false);
        }
        Preference btnExportCsv = getPreferenceScreen().findPreference("export_csv");
        if (btnExportCsv != null) {
            btnExportCsv.setOnPreferenceClickListener(new SettingsActivity$DataSyncPreferenceFragment$6(this));
        }
        Preference btnExportXml = getPreferenceScreen().findPreference("export_xml");
        if (btnExportXml != null) {
            btnExportXml.setOnPreferenceClickListener(new SettingsActivity$DataSyncPreferenceFragment$7(this));
        }
        updateCloudStorageState();
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_header_data_sync);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("googledrive.account_name")) {
            Preference btnGoogleDriveAccountName = findPreference(key);
            if (btnGoogleDriveAccountName != null) {
                btnGoogleDriveAccountName.setSummary(sharedPreferences.getString(key, null));
            }
            updateCloudStorageState();
        }
    }

    protected void updateCloudStorageState() {
        String accountName = Settings.CloudStorage.getGoogleDriveAccountName();
        boolean accountNameAvailable = accountName != null && !accountName.isEmpty();
        findPreference("sync.enable").setEnabled(accountNameAvailable);
        findPreference("cloudstorage_folder").setEnabled(accountNameAvailable);
        findPreference("create_backup_cloudstorage").setEnabled(accountNameAvailable);
        findPreference("restore_backup_cloudstorage").setEnabled(accountNameAvailable);
    }
}
