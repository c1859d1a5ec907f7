package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.util.dlg.file.FileDialog;
import com.ralmetro.util.dlg.file.FileOperation;
import com.ralmetro.util.dlg.file.OnHandleFileListener;

import java.io.File;

class SettingsActivity$DataSyncPreferenceFragment$1 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$DataSyncPreferenceFragment fragment;

    SettingsActivity$DataSyncPreferenceFragment$1(SettingsActivity$DataSyncPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        File defaultBackupFile = Settings.Backup.createBackupFile();
        defaultBackupFile.getParentFile().mkdir();
        OnHandleFileListener onBackupFile = new SettingsActivity$DataSyncPreferenceFragment$1$1(this);
        FileDialog fileDialog = new FileDialog(this.fragment.getActivity(), FileOperation.SAVE, onBackupFile);
        fileDialog.setFilter(new String[]{".db"});
        fileDialog.setCurrentDirectory(defaultBackupFile.getParentFile().getAbsoluteFile());
        fileDialog.setFileName(defaultBackupFile.getName());
        fileDialog.show();
        return true;
    }
}
