package com.ralmetro.emoney;

import android.widget.Toast;

import com.ralmetro.emoney.db.Database;
import com.ralmetro.util.dlg.file.OnHandleFileListener;

import java.io.File;
import java.io.IOException;

class SettingsActivity$DataSyncPreferenceFragment$4$1 implements OnHandleFileListener {
    final SettingsActivity$DataSyncPreferenceFragment$4 clickListener;

    SettingsActivity$DataSyncPreferenceFragment$4$1(SettingsActivity$DataSyncPreferenceFragment$4 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFileHandled(File cloudBackupFile) {
        try {
            Database.restore(this.clickListener.fragment.getActivity(), cloudBackupFile);
        } catch (IOException e) {
            Toast.makeText(this.clickListener.fragment.getActivity(), e.getMessage(), 1).show();
        }
    }
}
