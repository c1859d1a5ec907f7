/*
 * Password prompt assembled on demand. The constructor inflates the layout and applies title,
 * message and flags, and show() builds an AlertDialog around that view and attaches the
 * validation. The OK handler requires a non-empty password and a matching repeat entry when the
 * repeat field is visible. When a listener is set, it also needs checkPassword to approve the
 * password before it calls onPasswordSet and dismisses. Both text fields route the keyboard DONE
 * key into that same OK handler.
 */
package com.ralmetro.util.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetro.util.R;

/**
 * Standard password dialog.
 */
public class PasswordDialog {

	/**
	 * checkPassword is consulted first, and onPasswordSet is only called for a password it
	 * accepted.
	 */
	public static interface OnPasswordDialogListener {
		// Password was entered.
		public void onPasswordSet(String password);
		// Password check. Returns true if okay, false otherwise.
		public boolean checkPassword(String password);
	}

	protected Context context;
	protected String title;
	protected View root;
	protected OnPasswordDialogListener listener;
	
	EditText password, passwordRepeat;
	View repeatContainer;

	String defaultPassword = null;
	
	/**
	 * flags goes to setFlags; for example 1 or 3 shows the repeat field, while 0 or 2 hides it.
	 */
	public PasswordDialog(Context ctx, String title, String msg, int flags) {
		context = ctx;

		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.dialog_input_password, null);
		
		password = (EditText) root.findViewById(R.id.password);
		passwordRepeat = (EditText) root.findViewById(R.id.passwordRepeat);
		repeatContainer = root.findViewById(R.id.repeatPasswordContainer);

		setTitle(title);
		setMessage(msg);
		setFlags(flags);
	}
	public PasswordDialog(Context ctx) {
		this(ctx, null, null, 0);
	}
	public PasswordDialog(Context ctx, int flags) {
		this(ctx, null, null, flags);
	}
	
	public void setTitle(int resId) {
		setTitle(context.getString(resId));
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(int resId) {
		setMessage(context.getString(resId));
	}
	/**
	 * Unlike InputDialog, only null hides the message; an empty string leaves the row visible with
	 * no text.
	 */
	public void setMessage(String msg) {
		TextView message = (TextView) root.findViewById(R.id.message);
		if (msg == null) 
			message.setVisibility(View.GONE);
		else {
			message.setText(msg);
			message.setVisibility(View.VISIBLE);
		}
	}
	// Bit 1 of the flags shows the repeat password field.
	public void setFlags(int flags) {
		repeatContainer.setVisibility((flags & 1) != 0 ? View.VISIBLE : View.GONE );
	}

	public void setListener(OnPasswordDialogListener listener) {
		this.listener = listener;
	}
	
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_dialog_password);
		// A null title falls back to the generic password string.
		builder.setTitle(title == null ? context.getString(R.string.password) : title);
		builder.setView(root);

		// Empty listeners to override below.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        
        final AlertDialog dialog = builder.create();
		// The dialog must be shown before getButton is called, since the buttons exist only once
		// it is created. The click listener set afterwards replaces the builder's auto-dismissing
		// handler, so the dialog stays open on invalid input.
		dialog.show();
        
        // OK Button - Validate the password and close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String pwd = password.getText().toString();
				if (!pwd.isEmpty()) {
					if (repeatContainer.getVisibility() == View.VISIBLE) {
						String pwrd = passwordRepeat.getText().toString();
						// A mismatch clears both fields so both are retyped, and returns without
						// consulting the listener.
						if (!pwrd.equals(pwd)) {
							Toast.makeText(context, R.string.password_differents, Toast.LENGTH_LONG).show();
							password.setText("");
							passwordRepeat.setText("");
							return;
						}
					}
					// Without a listener, any non-empty entry that passed the repeat check simply
					// closes the dialog.
					if (listener != null) {
						// A rejected password clears only the first field; the repeat entry is
						// kept.
						if (!listener.checkPassword(pwd)) {
							password.setText("");
							Toast.makeText(context, R.string.toast_invalid_password, Toast.LENGTH_LONG).show();
						} else {
							listener.onPasswordSet(pwd);
							dialog.dismiss();
						}
					} else
						dialog.dismiss();
				}
			}
		});

		// Completion on DONE action. With the repeat field shown, only completes when both entries match.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String pwd = password.getText().toString();
					if (repeatContainer.getVisibility() == View.VISIBLE) {
						String pwrd = passwordRepeat.getText().toString();
						if (!pwd.isEmpty() && pwrd.equals(pwd)) {
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}
					} else {
						if (!pwd.isEmpty()) {
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}				
					}
				}
				// When the checks fail, returning false leaves DONE unconsumed, so the keyboard's
				// default handling applies.
				return false;
			}
		});

        // Completion on DONE for repeat field.
        passwordRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Only the first field is checked here; a mismatch with the repeat entry is
					// caught by the OK handler, which clears both fields.
					if (!password.getText().toString().isEmpty()) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
						return true;
					}
				}
				return false;
			}
		});

	}

}
