package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.ralmetro.util.passcodelock.AppLockManager;

@TargetApi(14)
public class SettingsActivity$SecurityPreferenceFragment extends PreferenceFragment {
    Preference.OnPreferenceChangeListener passcodeChangeListener;
    private Preference.OnPreferenceClickListener passcodeClickListener;
    private Preference changePasscodePref;
    private SwitchPreference passcodeSwitch;

    public SettingsActivity$SecurityPreferenceFragment() {
        this.passcodeSwitch = null;
        this.changePasscodePref = null;
        this.passcodeChangeListener = new SettingsActivity$SecurityPreferenceFragment$3(this);
        this.passcodeClickListener = new SettingsActivity$SecurityPreferenceFragment$4(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_security);
        SettingsActivity.currentFragment = this;
        setupSecurityPreferences();
    }

    public void setupSecurityPreferences() {
        this.passcodeSwitch = (SwitchPreference) findPreference("passcode.enable");
        this.changePasscodePref = findPreference("passcode.change");
        if (AppLockManager.getInstance().getAppLock().isPasscodeSet()) {
            this.passcodeSwitch.setChecked(true);
        } else {
            this.passcodeSwitch.setChecked(false);
            this.changePasscodePref.setEnabled(false);
        }
        this.passcodeSwitch.setOnPreferenceChangeListener(this.passcodeChangeListener);
        this.changePasscodePref.setOnPreferenceClickListener(this.passcodeClickListener);
        Preference changeMasterPassword = findPreference("protecteddata.change_master_password");
        if (changeMasterPassword != null) {
            changeMasterPassword.setOnPreferenceClickListener(new SettingsActivity$SecurityPreferenceFragment$1(this));
        }
        Preference resetMasterPassword = findPreference("protecteddata.reset_master_password");
        if (resetMasterPassword != null) {
            resetMasterPassword.setOnPreferenceClickListener(new SettingsActivity$SecurityPreferenceFragment$2(this));
        }
    }

    @Override
    public void onResume() {
        getActivity().setTitle(R.string.pref_header_security);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
            case 2:
                if (resultCode == -1) {
                    Toast.makeText(getActivity(), getString(R.string.passcode_set), 0).show();
                    break;
                }
                break;
        }
        refreshPasscodeState();
    }

    private void refreshPasscodeState() {
        if (AppLockManager.getInstance().getAppLock().isPasscodeSet()) {
            this.passcodeSwitch.setChecked(true);
            this.changePasscodePref.setEnabled(true);
            return;
        }
        this.passcodeSwitch.setChecked(false);
        this.changePasscodePref.setEnabled(false);
    }
}
