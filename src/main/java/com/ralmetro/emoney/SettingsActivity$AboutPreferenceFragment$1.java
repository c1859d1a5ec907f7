package com.ralmetro.emoney;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class SettingsActivity$AboutPreferenceFragment$1 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$AboutPreferenceFragment fragment;

    SettingsActivity$AboutPreferenceFragment$1(SettingsActivity$AboutPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        this.fragment.getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse((String) preference.getSummary())));
        return true;
    }
}
