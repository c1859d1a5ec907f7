package com.ralmetro.emoney;

import android.content.Intent;
import android.preference.Preference;

import com.ralmetro.util.passcodelock.PasscodeManagePasswordActivity;

class SettingsActivity$SecurityPreferenceFragment$4 implements Preference.OnPreferenceClickListener {
    final SettingsActivity$SecurityPreferenceFragment fragment;

    SettingsActivity$SecurityPreferenceFragment$4(SettingsActivity$SecurityPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent passcodeIntent = new Intent(this.fragment.getActivity(), PasscodeManagePasswordActivity.class);
        passcodeIntent.putExtra("type", 2);
        passcodeIntent.putExtra("message", this.fragment.getString(R.string.passcode_enter_old_passcode));
        this.fragment.startActivityForResult(passcodeIntent, 2);
        return false;
    }
}
