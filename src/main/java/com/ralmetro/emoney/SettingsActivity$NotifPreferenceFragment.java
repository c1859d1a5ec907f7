/*
 * Shows the notification settings from R.xml.pref_notif, records itself in
 * SettingsActivity.currentFragment when created, and sets the activity title on every resume.
 */
package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity$NotifPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notif);
        SettingsActivity.currentFragment = this;
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_header_notifications);
        super.onResume();
    }
}
