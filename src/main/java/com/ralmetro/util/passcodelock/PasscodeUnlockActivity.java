package com.ralmetro.util.passcodelock;

import android.os.Bundle;

import com.ralmetro.util.R;

/**
 * Asked for when the app comes back while a passcode is set: the right passcode unlocks the app
 * and closes this screen, a wrong one is refused. Back leaves the app locked.
 */
public class PasscodeUnlockActivity extends PasscodeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMessage(getString(R.string.passcodelock_enter_passcode));
	}

	@Override
	protected void onPasscodeEntered(String passcode) {
		if (getAppLock().verifyPasscode(passcode)) {
			getAppLock().unlock();
			finish();
		} else {
			showError(R.string.passcodelock_wrong_passcode);
		}
	}

	@Override
	public void onBackPressed() {
		// Without the passcode there is no way back into the app: it goes to the background.
		moveTaskToBack(true);
	}
}
