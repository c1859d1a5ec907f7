package com.ralmetro.util.passcodelock;

import android.os.Bundle;

import com.ralmetro.util.R;

/**
 * Sets, turns off or changes the passcode, after the extra "type": 0 asks for a new passcode
 * twice and sets it, 1 asks for the passcode and removes it, 2 asks for the passcode (with the
 * extra "message" as prompt) and then for a new one twice. Ends with RESULT_OK when done; back
 * cancels.
 */
public class PasscodeManagePasswordActivity extends PasscodeActivity {

	public static final int TYPE_SET = 0;
	public static final int TYPE_TURN_OFF = 1;

	// Steps of the dialogue.
	static final int STEP_VERIFY = 0;
	static final int STEP_NEW = 1;
	static final int STEP_REPEAT = 2;

	protected int type;
	protected int step;
	protected String newPasscode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", TYPE_SET);
		if (savedInstanceState != null) {
			step = savedInstanceState.getInt("step");
			newPasscode = savedInstanceState.getString("newPasscode");
		} else {
			step = type == TYPE_SET ? STEP_NEW : STEP_VERIFY;
		}
		showStep();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("step", step);
		outState.putString("newPasscode", newPasscode);
	}

	protected void showStep() {
		switch (step) {
			case STEP_VERIFY:
				String message = getIntent().getStringExtra("message");
				setMessage(message != null ? message : getString(R.string.passcodelock_enter_passcode));
				break;
			case STEP_NEW:
				setMessage(getString(R.string.passcodelock_new_passcode));
				break;
			case STEP_REPEAT:
				setMessage(getString(R.string.passcodelock_repeat_passcode));
				break;
		}
	}

	@Override
	protected void onPasscodeEntered(String passcode) {
		switch (step) {
			case STEP_VERIFY:
				if (!getAppLock().verifyPasscode(passcode)) {
					showError(R.string.passcodelock_wrong_passcode);
					return;
				}
				showError(0);
				if (type == TYPE_TURN_OFF) {
					getAppLock().setPasscode(null);
					setResult(RESULT_OK);
					finish();
					return;
				}
				step = STEP_NEW;
				break;
			case STEP_NEW:
				showError(0);
				newPasscode = passcode;
				step = STEP_REPEAT;
				break;
			case STEP_REPEAT:
				if (!passcode.equals(newPasscode)) {
					// Start the new passcode over.
					newPasscode = null;
					step = STEP_NEW;
					showError(R.string.passcodelock_passcodes_differ);
					break;
				}
				getAppLock().setPasscode(passcode);
				setResult(RESULT_OK);
				finish();
				return;
		}
		showStep();
	}
}
