package com.ralmetro.emoney;

import android.widget.Toast;

import com.ralmetro.emoney.db.Database;
import com.ralmetro.util.dlg.file.OnHandleFileListener;

import java.io.File;
import java.io.IOException;

class SettingsActivity$DataSyncPreferenceFragment$1$1 implements OnHandleFileListener {
    final SettingsActivity$DataSyncPreferenceFragment$1 clickListener;

    SettingsActivity$DataSyncPreferenceFragment$1$1(SettingsActivity$DataSyncPreferenceFragment$1 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFileHandled(File sel) {
        try {
            Database.backupToFile(sel);
            Toast.makeText(this.clickListener.fragment.getActivity(), this.clickListener.fragment.getActivity().getString(R.string.message_backup_successful, sel.getAbsolutePath()), 1).show();
        } catch (IOException e) {
            Toast.makeText(this.clickListener.fragment.getActivity(), e.getMessage(), 1).show();
        }
    }
}
