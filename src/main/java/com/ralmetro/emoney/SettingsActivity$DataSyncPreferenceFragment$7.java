package com.ralmetro.emoney;

import android.preference.Preference;

import com.ralmetro.emoney.db.Database.ExportFileType;
import com.ralmetro.emoney.export.ExportActivity;

class SettingsActivity$DataSyncPreferenceFragment$7 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$DataSyncPreferenceFragment fragment;

    SettingsActivity$DataSyncPreferenceFragment$7(SettingsActivity$DataSyncPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ExportActivity.start(this.fragment.getActivity(), ExportFileType.XML, null, null);
        return true;
    }
}
