package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.util.dlg.file.FileDialog;
import com.ralmetro.util.dlg.file.FileOperation;
import com.ralmetro.util.dlg.file.OnHandleFileListener;
import com.ralmetro.util.storage.Storage;

import java.io.File;
import java.util.Calendar;

class SettingsActivity$DataSyncPreferenceFragment$3 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$DataSyncPreferenceFragment fragment;

    SettingsActivity$DataSyncPreferenceFragment$3(SettingsActivity$DataSyncPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Calendar dateNow = Calendar.getInstance();
        if (SettingsActivity.driveService == null) {
            SettingsActivity.driveService = Settings.CloudStorage.getDriveService(this.fragment.getActivity());
            // Builds the Drive client for the chosen account
            SettingsActivity.driveService.setAuthFlags(0);
        }
        // As for sync: a backup saved under an existing name replaces the older file.
        SettingsActivity.driveService.setUploadFlags(1);
        Storage gdrive = new Storage(SettingsActivity.driveService);
        File faFolder = gdrive.getFolder(SettingsActivity.driveService, Settings.CloudStorage.getCloudStorageFolder().toString());
        // Default file name: backup-yyyyMMdd-HHmm.db
        File defaultBackupFile = gdrive.getFile(faFolder, "backup-" + String.format("%1$d%2$02d%3$02d-%4$02d%5$02d", dateNow.get(1), dateNow.get(2) + 1, dateNow.get(5), dateNow.get(11), dateNow.get(12)) + ".db");
        OnHandleFileListener onBackupFile = new SettingsActivity$DataSyncPreferenceFragment$3$1(this);
        FileDialog fileDialog = new FileDialog(this.fragment.getActivity(), FileOperation.SAVE, onBackupFile);
        fileDialog.setStorage(gdrive);
        fileDialog.setFilter(new String[]{".db"});
        fileDialog.setCurrentDirectory(faFolder);
        fileDialog.setFileName(defaultBackupFile.getName());
        fileDialog.show();
        return true;
    }
}
