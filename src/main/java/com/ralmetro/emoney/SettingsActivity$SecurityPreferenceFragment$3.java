package com.ralmetro.emoney;

import android.content.Intent;
import android.preference.Preference;

import com.ralmetro.util.passcodelock.AppLockManager;
import com.ralmetro.util.passcodelock.PasscodeManagePasswordActivity;

class SettingsActivity$SecurityPreferenceFragment$3 implements Preference.OnPreferenceChangeListener {
    final SettingsActivity$SecurityPreferenceFragment fragment;

    SettingsActivity$SecurityPreferenceFragment$3(SettingsActivity$SecurityPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean newSwitchValue = ((Boolean) newValue).booleanValue();
        boolean returnResult = false;
        // Only a real change of state opens the passcode screen; the switch is updated on its result
        if (newSwitchValue != AppLockManager.getInstance().getAppLock().isPasscodeSet()) {
            int switchValue;
            if (AppLockManager.getInstance().getAppLock().isPasscodeSet()) {
                switchValue = 1;
            } else {
                switchValue = 0;
            }
            Intent passcodeIntent = new Intent(this.fragment.getActivity(), PasscodeManagePasswordActivity.class);
            passcodeIntent.putExtra("type", switchValue);
            this.fragment.startActivityForResult(passcodeIntent, switchValue);
        } else {
            returnResult = true;
        }
        return returnResult;
    }
}
