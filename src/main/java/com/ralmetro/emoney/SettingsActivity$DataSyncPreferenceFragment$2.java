package com.ralmetro.emoney;

import android.os.Environment;
import android.preference.Preference;

import com.ralmetro.util.dlg.file.FileDialog;
import com.ralmetro.util.dlg.file.FileOperation;
import com.ralmetro.util.dlg.file.OnHandleFileListener;

import java.io.File;

class SettingsActivity$DataSyncPreferenceFragment$2 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$DataSyncPreferenceFragment fragment;

    SettingsActivity$DataSyncPreferenceFragment$2(SettingsActivity$DataSyncPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        File backupFolder = Settings.Backup.getBackupFolder();
        if (!backupFolder.exists()) {
            backupFolder = Environment.getExternalStorageDirectory();
        }
        OnHandleFileListener onRestoreFile = new SettingsActivity$DataSyncPreferenceFragment$2$1(this);
        FileDialog fileDialog = new FileDialog(this.fragment.getActivity(), FileOperation.LOAD, onRestoreFile);
        fileDialog.setFilter(new String[]{".db"});
        fileDialog.setCurrentDirectory(backupFolder);
        fileDialog.show();
        return true;
    }
}
