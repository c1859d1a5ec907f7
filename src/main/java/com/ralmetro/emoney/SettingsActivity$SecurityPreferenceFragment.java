/*
 * Manages the passcode lock and the master password of the private database.
 * setupSecurityPreferences matches the passcode switch and the change-passcode entry to
 * AppLockManager's state, then attaches the listeners. Flipping the switch does not change it
 * directly: PasscodeSwitchListener starts PasscodeManagePasswordActivity for a result, and
 * onActivityResult re-reads the lock through refreshPasscodeState. The master-password entries
 * open PrivateDatabase's password dialog, and reset first removes the stored key.
 */
package com.ralmetro.emoney;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.ralmetro.emoney.db.PrivateDatabase;
import com.ralmetro.util.passcodelock.AppLockManager;
import com.ralmetro.util.passcodelock.PasscodeManagePasswordActivity;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SettingsActivity$SecurityPreferenceFragment extends PreferenceFragment {
    /**
     * Both listeners are built once in the constructor and attached in setupSecurityPreferences.
     */
    Preference.OnPreferenceChangeListener passcodeChangeListener;
    private Preference.OnPreferenceClickListener passcodeClickListener;
    /**
     * This field and the next are cached by setupSecurityPreferences so refreshPasscodeState can
     * update them after a passcode screen returns; both are null until then.
     */
    private Preference changePasscodePref;
    private SwitchPreference passcodeSwitch;

    public SettingsActivity$SecurityPreferenceFragment() {
        this.passcodeSwitch = null;
        this.changePasscodePref = null;
        this.passcodeChangeListener = new PasscodeSwitchListener(this);
        this.passcodeClickListener = new ChangePasscodeClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_security);
        SettingsActivity.currentFragment = this;
        setupSecurityPreferences();
    }

    public void setupSecurityPreferences() {
        // Unlike the master-password entries, these two are used without null checks, so
        // R.xml.pref_security has to define both keys, with passcode.enable as a SwitchPreference.
        this.passcodeSwitch = (SwitchPreference) findPreference("passcode.enable");
        this.changePasscodePref = findPreference("passcode.change");
        // When a passcode exists, change-passcode keeps its enabled state from the XML; when none
        // exists, it is disabled.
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
            changeMasterPassword.setOnPreferenceClickListener(new ChangeMasterPasswordClickListener(this));
        }
        Preference resetMasterPassword = findPreference("protecteddata.reset_master_password");
        if (resetMasterPassword != null) {
            resetMasterPassword.setOnPreferenceClickListener(new ResetMasterPasswordClickListener(this));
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
        // Request codes 0 and 2 with RESULT_OK show the passcode_set toast; any other code or
        // result shows nothing.
        switch (requestCode) {
            case 0:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), getString(R.string.passcode_set), Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
        }
        // Runs for every result, cancels included, so the switch and the change entry follow the
        // lock's actual state.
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

    private static class ChangeMasterPasswordClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$SecurityPreferenceFragment fragment;

        ChangeMasterPasswordClickListener(SettingsActivity$SecurityPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens PrivateDatabase's password dialog from the hosting activity.
            PrivateDatabase.changePasswordDialog(this.fragment.getActivity());
            return true;
        }
    }

    private static class ResetMasterPasswordClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$SecurityPreferenceFragment fragment;

        ResetMasterPasswordClickListener(SettingsActivity$SecurityPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Drops the stored key before opening the same dialog that the change-password entry
            // uses.
            PrivateDatabase.removeStoredKey();
            PrivateDatabase.changePasswordDialog(this.fragment.getActivity());
            return true;
        }
    }

    private static class PasscodeSwitchListener implements Preference.OnPreferenceChangeListener {
        final SettingsActivity$SecurityPreferenceFragment fragment;

        PasscodeSwitchListener(SettingsActivity$SecurityPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean newSwitchValue = ((Boolean) newValue).booleanValue();
            boolean returnResult = false;
            // Only a real change of state opens the passcode screen; the switch is updated on its result
            if (newSwitchValue != AppLockManager.getInstance().getAppLock().isPasscodeSet()) {
                int switchValue;
                // The current lock state picks the mode: TYPE_TURN_OFF when a passcode is set,
                // TYPE_SET when it is not.
                if (AppLockManager.getInstance().getAppLock().isPasscodeSet()) {
                    switchValue = PasscodeManagePasswordActivity.TYPE_TURN_OFF;
                } else {
                    switchValue = PasscodeManagePasswordActivity.TYPE_SET;
                }
                Intent passcodeIntent = new Intent(this.fragment.getActivity(), PasscodeManagePasswordActivity.class);
                passcodeIntent.putExtra("type", switchValue);
                // The mode value doubles as the request code, so onActivityResult can tell which
                // mode returned.
                this.fragment.startActivityForResult(passcodeIntent, switchValue);
            } else {
                // A value equal to the current lock state is accepted without opening any screen.
                returnResult = true;
            }
            return returnResult;
        }
    }

    private static class ChangePasscodeClickListener implements Preference.OnPreferenceClickListener {
        final SettingsActivity$SecurityPreferenceFragment fragment;

        ChangePasscodeClickListener(SettingsActivity$SecurityPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent passcodeIntent = new Intent(this.fragment.getActivity(), PasscodeManagePasswordActivity.class);
            // Type 2 with a prompt for the old passcode; request code 2 makes onActivityResult
            // show the passcode_set toast on success.
            passcodeIntent.putExtra("type", 2);
            passcodeIntent.putExtra("message", this.fragment.getString(R.string.passcode_enter_old_passcode));
            this.fragment.startActivityForResult(passcodeIntent, 2);
            // Returns false, so the click is reported as not handled.
            return false;
        }
    }
}
