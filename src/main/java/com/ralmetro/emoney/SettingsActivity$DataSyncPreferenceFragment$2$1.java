package com.ralmetro.emoney;

import android.widget.Toast;

import com.ralmetro.emoney.db.Database;
import com.ralmetro.util.dlg.file.OnHandleFileListener;

import java.io.File;
import java.io.IOException;

class SettingsActivity$DataSyncPreferenceFragment$2$1 implements OnHandleFileListener {
    final SettingsActivity$DataSyncPreferenceFragment$2 clickListener;

    SettingsActivity$DataSyncPreferenceFragment$2$1(SettingsActivity$DataSyncPreferenceFragment$2 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFileHandled(File sel) {
        try {
            Database.restoreFromFile(sel);
            Toast.makeText(this.clickListener.fragment.getActivity(), this.clickListener.fragment.getActivity().getString(R.string.message_restore_successful, sel.getAbsolutePath()), 1).show();
        } catch (IOException e) {
            Toast.makeText(this.clickListener.fragment.getActivity(), e.getMessage(), 1).show();
        }
    }
}
