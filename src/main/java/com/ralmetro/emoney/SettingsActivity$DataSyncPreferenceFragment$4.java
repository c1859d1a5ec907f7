package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.util.dlg.file.FileDialog;
import com.ralmetro.util.dlg.file.FileOperation;
import com.ralmetro.util.dlg.file.OnHandleFileListener;
import com.ralmetro.util.storage.Storage;

import java.io.File;

class SettingsActivity$DataSyncPreferenceFragment$4 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$DataSyncPreferenceFragment fragment;

    SettingsActivity$DataSyncPreferenceFragment$4(SettingsActivity$DataSyncPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (SettingsActivity.driveService == null) {
            SettingsActivity.driveService = Settings.CloudStorage.getDriveService(this.fragment.getActivity());
            // Builds the Drive client for the chosen account
            SettingsActivity.driveService.setAuthFlags(0);
        }
        Storage gdrive = new Storage(SettingsActivity.driveService);
        File faFolder = gdrive.getFolder(SettingsActivity.driveService, Settings.CloudStorage.getCloudStorageFolder().toString());
        OnHandleFileListener onRestoreFile = new SettingsActivity$DataSyncPreferenceFragment$4$1(this);
        FileDialog fileDialog = new FileDialog(this.fragment.getActivity(), FileOperation.LOAD, onRestoreFile);
        fileDialog.setStorage(gdrive);
        fileDialog.setFilter(new String[]{".db"});
        fileDialog.setCurrentDirectory(faFolder);
        fileDialog.show();
        return true;
    }
}
