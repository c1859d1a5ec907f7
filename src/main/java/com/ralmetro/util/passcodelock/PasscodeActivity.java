package com.ralmetro.util.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmetro.util.R;

/**
 * Screen that reads a passcode of PASSCODE_LENGTH digits: a message, the digits field and an
 * error line. onPasscodeEntered gets each complete entry, and the field is emptied for the next.
 */
abstract class PasscodeActivity extends Activity {

	static final int PASSCODE_LENGTH = 4;

	protected TextView messageView;
	protected TextView errorView;
	protected EditText passcodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_keyboard);
		messageView = (TextView) findViewById(R.id.passcodelock_message);
		errorView = (TextView) findViewById(R.id.passcodelock_error);
		passcodeView = (EditText) findViewById(R.id.passcodelock_input);
		passcodeView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == PASSCODE_LENGTH) {
					String passcode = s.toString();
					s.clear();
					onPasscodeEntered(passcode);
				}
			}
		});
	}

	protected AppLock getAppLock() {
		return AppLockManager.getInstance().getAppLock();
	}

	protected abstract void onPasscodeEntered(String passcode);

	protected void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	/**
	 * Shows errorResId under the field, or hides the error line when it is 0.
	 */
	protected void showError(int errorResId) {
		if (errorResId == 0) {
			errorView.setVisibility(View.INVISIBLE);
		} else {
			errorView.setText(errorResId);
			errorView.setVisibility(View.VISIBLE);
		}
	}
}
