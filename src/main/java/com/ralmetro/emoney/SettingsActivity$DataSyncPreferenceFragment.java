/*
 * Runs the backup, restore, cloud storage and export settings. setupDataSyncPreferences wires each
 * entry by key, disables the cloud entries when the device has no com.google accounts, and ends
 * with updateCloudStorageState. That method enables the entries by whether a Drive account name is
 * stored. The fragment listens on the app's shared preferences, so choosing an account updates the
 * summary and that state. Local backup and restore open a FileDialog on the file system. The cloud
 * versions open the same dialog on a Storage backed by SettingsActivity.driveService, a static
 * client created on first use. Each dialog calls a listener that runs the Database operation and
 * toasts any IOException message.
 */
package com.ralmetro.emoney;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.ralmetro.emoney.db.Database;
import com.ralmetro.emoney.db.Database.ExportFileType;
import com.ralmetro.emoney.export.ExportActivity;
import com.ralmetro.util.dlg.file.FileDialog;
import com.ralmetro.util.dlg.file.FileOperation;
import com.ralmetro.util.dlg.file.OnHandleFileListener;
import com.ralmetro.util.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity$DataSyncPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_data_sync);
        // Registered here and unregistered in onDestroy; this registration is what lets a newly
        // chosen Drive account refresh this screen.
        Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
        SettingsActivity.currentFragment = this;
        setupDataSyncPreferences();
    }

    public void setupDataSyncPreferences() {
        Preference btnCreateBackup = getPreferenceScreen().findPreference("create_backup");
        if (btnCreateBackup != null) {
            btnCreateBackup.setOnPreferenceClickListener(new CreateBackupClickListener(this));
        }
        Preference btnRestoreBackup = getPreferenceScreen().findPreference("restore_backup");
        if (btnRestoreBackup != null) {
            btnRestoreBackup.setOnPreferenceClickListener(new RestoreBackupClickListener(this));
        }
        // Cloud storage options need a Google account on the device
        Account[] googleAccounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
        Preference btnCreateCloudBackup = getPreferenceScreen().findPreference("create_backup_cloudstorage");
        if (btnCreateCloudBackup != null) {
            if (googleAccounts == null || googleAccounts.length == 0) {
                btnCreateCloudBackup.setEnabled(false);
            }
            btnCreateCloudBackup.setOnPreferenceClickListener(new CreateCloudBackupClickListener(this));
        }
        Preference btnRestoreCloudBackup = getPreferenceScreen().findPreference("restore_backup_cloudstorage");
        if (btnRestoreCloudBackup != null) {
            if (googleAccounts == null || googleAccounts.length == 0) {
                btnRestoreCloudBackup.setEnabled(false);
            }
            btnRestoreCloudBackup.setOnPreferenceClickListener(new RestoreCloudBackupClickListener(this));
        }
        Preference btnGoogleDriveAccountName = getPreferenceScreen().findPreference("googledrive.account_name");
        if (btnGoogleDriveAccountName != null) {
            if (googleAccounts == null || googleAccounts.length == 0) {
                btnGoogleDriveAccountName.setEnabled(false);
            }
            // Shows the stored Drive account name; onSharedPreferenceChanged keeps it current
            // afterwards.
            btnGoogleDriveAccountName.setSummary(Settings.CloudStorage.getGoogleDriveAccountName());
            btnGoogleDriveAccountName.setOnPreferenceClickListener(new DriveAccountClickListener(this));
        }
        Preference btnBackupFolder = getPreferenceScreen().findPreference("backup_folder");
        if (btnBackupFolder != null) {
            btnBackupFolder.setDefaultValue(Settings.Backup.defaultFolder);
        }
        Preference btnEnableSync = getPreferenceScreen().findPreference("sync.enable");
        // This check and the next run only when the entry exists and no Google account was found;
        // otherwise the entries keep their XML state until updateCloudStorageState.
        if (btnEnableSync != null && (googleAccounts == null || googleAccounts.length == 0)) {
            btnEnableSync.setEnabled(false);
        }
        Preference btnCloudStorageFolder = getPreferenceScreen().findPreference("cloudstorage_folder");
        if (btnCloudStorageFolder != null && (googleAccounts == null || googleAccounts.length == 0)) {
            btnCloudStorageFolder.setEnabled(false);
        }
        Preference btnExportCsv = getPreferenceScreen().findPreference("export_csv");
        if (btnExportCsv != null) {
            btnExportCsv.setOnPreferenceClickListener(new ExportCsvClickListener(this));
        }
        Preference btnExportXml = getPreferenceScreen().findPreference("export_xml");
        if (btnExportXml != null) {
            btnExportXml.setOnPreferenceClickListener(new ExportXmlClickListener(this));
        }
        // Runs last, so for sync.enable, cloudstorage_folder and the two cloud backup entries, the
        // stored account name decides the final enabled state and overrides the Google-account
        // checks above.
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
        // Only the Drive account key is handled: the new value becomes the summary and may enable
        // or disable the cloud entries.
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
        // Null and empty names both count as no account; for example, "" disables all four
        // entries.
        boolean accountNameAvailable = accountName != null && !accountName.isEmpty();
        // These lookups are not null-checked, so all four keys have to exist in
        // R.xml.pref_data_sync.
        findPreference("sync.enable").setEnabled(accountNameAvailable);
        findPreference("cloudstorage_folder").setEnabled(accountNameAvailable);
        findPreference("create_backup_cloudstorage").setEnabled(accountNameAvailable);
        findPreference("restore_backup_cloudstorage").setEnabled(accountNameAvailable);
    }

    private static class CreateBackupClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$DataSyncPreferenceFragment fragment;

        CreateBackupClickListener(SettingsActivity$DataSyncPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Settings.Backup supplies a suggested file; only its folder and name are used, to
            // preset the dialog.
            File defaultBackupFile = Settings.Backup.createBackupFile();
            // Creates the backup folder so the dialog can open inside it; the result of mkdir is
            // not checked, and a folder that already exists is left as it is.
            defaultBackupFile.getParentFile().mkdir();
            OnHandleFileListener onBackupFile = new BackupFileListener(this);
            FileDialog fileDialog = new FileDialog(this.fragment.getActivity(), FileOperation.SAVE, onBackupFile);
            fileDialog.setFilter(new String[]{".db"});
            fileDialog.setCurrentDirectory(defaultBackupFile.getParentFile().getAbsoluteFile());
            fileDialog.setFileName(defaultBackupFile.getName());
            fileDialog.show();
            return true;
        }
    }

    private static class BackupFileListener implements OnHandleFileListener {
        final CreateBackupClickListener clickListener;

        BackupFileListener(CreateBackupClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onFileHandled(File sel) {
            try {
                // Copies the database to the chosen file. Success shows the file's absolute path;
                // failure shows the exception message.
                Database.backupToFile(sel);
                Toast.makeText(this.clickListener.fragment.getActivity(), this.clickListener.fragment.getActivity().getString(R.string.message_backup_successful, sel.getAbsolutePath()), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(this.clickListener.fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class RestoreBackupClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$DataSyncPreferenceFragment fragment;

        RestoreBackupClickListener(SettingsActivity$DataSyncPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            File backupFolder = Settings.Backup.getBackupFolder();
            // Falls back to the external storage root when the configured backup folder does not
            // exist.
            if (!backupFolder.exists()) {
                backupFolder = Environment.getExternalStorageDirectory();
            }
            OnHandleFileListener onRestoreFile = new RestoreFileListener(this);
            FileDialog fileDialog = new FileDialog(this.fragment.getActivity(), FileOperation.LOAD, onRestoreFile);
            fileDialog.setFilter(new String[]{".db"});
            fileDialog.setCurrentDirectory(backupFolder);
            fileDialog.show();
            return true;
        }
    }

    private static class RestoreFileListener implements OnHandleFileListener {
        final RestoreBackupClickListener clickListener;

        RestoreFileListener(RestoreBackupClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onFileHandled(File sel) {
            try {
                // Replaces the database from the selected file; an IOException is reported only as
                // a toast.
                Database.restoreFromFile(sel);
                Toast.makeText(this.clickListener.fragment.getActivity(), this.clickListener.fragment.getActivity().getString(R.string.message_restore_successful, sel.getAbsolutePath()), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(this.clickListener.fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class CreateCloudBackupClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$DataSyncPreferenceFragment fragment;

        CreateCloudBackupClickListener(SettingsActivity$DataSyncPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Read once, so every part of the suggested name comes from the same moment.
            Calendar dateNow = Calendar.getInstance();
            // driveService is built only if no earlier action created one. It is then shared
            // through the static field until SettingsActivity.onDestroy clears it.
            if (SettingsActivity.driveService == null) {
                SettingsActivity.driveService = Settings.CloudStorage.getDriveService(this.fragment.getActivity());
                // Builds the Drive client for the chosen account
                SettingsActivity.driveService.setAuthFlags(0);
            }
            // As for sync: a backup saved under an existing name replaces the older file.
            SettingsActivity.driveService.setUploadFlags(1);
            // Storage wraps the Drive client; setStorage below makes the dialog browse through it
            // instead of the local file system.
            Storage gdrive = new Storage(SettingsActivity.driveService);
            // The configured cloud folder's path string is resolved to a File through the Drive
            // client.
            File cloudFolder = gdrive.getFolder(SettingsActivity.driveService, Settings.CloudStorage.getCloudStorageFolder().toString());
            // Default file name: backup-yyyyMMdd-HHmm.db
            File defaultBackupFile = gdrive.getFile(cloudFolder, "backup-" + String.format("%1$d%2$02d%3$02d-%4$02d%5$02d", dateNow.get(Calendar.YEAR), dateNow.get(Calendar.MONTH) + 1, dateNow.get(Calendar.DAY_OF_MONTH), dateNow.get(Calendar.HOUR_OF_DAY), dateNow.get(Calendar.MINUTE)) + ".db");
            OnHandleFileListener onBackupFile = new CloudBackupFileListener(this);
            FileDialog fileDialog = new FileDialog(this.fragment.getActivity(), FileOperation.SAVE, onBackupFile);
            fileDialog.setStorage(gdrive);
            fileDialog.setFilter(new String[]{".db"});
            fileDialog.setCurrentDirectory(cloudFolder);
            // The preset name uses MONTH + 1 because Calendar months start at 0, and it pads each
            // field to two digits; for example, MONTH 2, hour 9 and minute 7 give 03 and 0907.
            fileDialog.setFileName(defaultBackupFile.getName());
            fileDialog.show();
            return true;
        }
    }

    private static class CloudBackupFileListener implements OnHandleFileListener {
        final CreateCloudBackupClickListener clickListener;

        CloudBackupFileListener(CreateCloudBackupClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onFileHandled(File cloudBackupFile) {
            try {
                // Unlike the local backup, no success toast is shown here; only an IOException
                // produces a message.
                Database.backup(this.clickListener.fragment.getActivity(), cloudBackupFile);
            } catch (IOException e) {
                Toast.makeText(this.clickListener.fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class RestoreCloudBackupClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$DataSyncPreferenceFragment fragment;

        RestoreCloudBackupClickListener(SettingsActivity$DataSyncPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (SettingsActivity.driveService == null) {
                SettingsActivity.driveService = Settings.CloudStorage.getDriveService(this.fragment.getActivity());
                // Builds the Drive client for the chosen account
                SettingsActivity.driveService.setAuthFlags(0);
            }
            // Same Storage and folder setup as the cloud backup, but the dialog loads instead of
            // saving and gets no preset file name.
            Storage gdrive = new Storage(SettingsActivity.driveService);
            File cloudFolder = gdrive.getFolder(SettingsActivity.driveService, Settings.CloudStorage.getCloudStorageFolder().toString());
            OnHandleFileListener onRestoreFile = new CloudRestoreFileListener(this);
            FileDialog fileDialog = new FileDialog(this.fragment.getActivity(), FileOperation.LOAD, onRestoreFile);
            fileDialog.setStorage(gdrive);
            fileDialog.setFilter(new String[]{".db"});
            fileDialog.setCurrentDirectory(cloudFolder);
            fileDialog.show();
            return true;
        }
    }

    private static class CloudRestoreFileListener implements OnHandleFileListener {
        final RestoreCloudBackupClickListener clickListener;

        CloudRestoreFileListener(RestoreCloudBackupClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onFileHandled(File cloudBackupFile) {
            try {
                // Restores from the chosen Drive file; failures show the exception message.
                Database.restore(this.clickListener.fragment.getActivity(), cloudBackupFile);
            } catch (IOException e) {
                Toast.makeText(this.clickListener.fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class DriveAccountClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$DataSyncPreferenceFragment fragment;

        DriveAccountClickListener(SettingsActivity$DataSyncPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (SettingsActivity.driveService == null) {
                // Creates the shared client if needed; results of activities the client starts
                // reach it through SettingsActivity.onActivityResult while driveService is set.
                SettingsActivity.driveService = Settings.CloudStorage.getDriveService(this.fragment.getActivity());
            }
            SettingsActivity.driveService.setAuthFlags(1);
            return true;
        }
    }

    private static class ExportCsvClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$DataSyncPreferenceFragment fragment;

        ExportCsvClickListener(SettingsActivity$DataSyncPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens ExportActivity for CSV with both extra arguments null; the XML listener below
            // differs only in the file type.
            ExportActivity.start(this.fragment.getActivity(), ExportFileType.CSV, null, null);
            return true;
        }
    }

    private static class ExportXmlClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$DataSyncPreferenceFragment fragment;

        ExportXmlClickListener(SettingsActivity$DataSyncPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            ExportActivity.start(this.fragment.getActivity(), ExportFileType.XML, null, null);
            return true;
        }
    }
}
