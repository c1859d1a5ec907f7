/*
 * Single-line text prompt built on AlertDialog. The constructor inflates the input layout and
 * wires the keyboard DONE key to the OK button, and the setters configure message, hint, text and
 * input type. onCreate installs OK and Cancel before the platform builds the dialog. Once the
 * dialog is shown, OK is re-wired so that it passes the entered text and the tag to the listener,
 * and closes the dialog only when the text is non-empty.
 */
package com.ralmetro.util.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmetro.util.R;

public class InputDialog extends AlertDialog {

	public interface OnInputDialogListener {
		public void onInputConfirmed(InputDialog dialog, String tag, String input);
	}

	protected OnInputDialogListener listener = null;
	protected Context context;
	protected View view;
	protected TextView message;
	protected EditText input;
	protected String tag;

	public InputDialog(Context context) {
		super(context);

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_input, null);
		input = (EditText) view.findViewById(R.id.input);
		message = (TextView) view.findViewById(R.id.message);

		// The message row starts hidden and only appears once setMessage receives a non-empty
		// string.
		message.setVisibility(View.GONE);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// DONE behaves like tapping OK, so the same empty-input check and listener call
				// apply; returning false leaves the key event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					getButton(BUTTON_POSITIVE).performClick();
				return false;
			}
		});

		setView(view);
		setIcon(R.drawable.ic_input_dialog);
	}

	public void setListener(OnInputDialogListener listener) {
		this.listener = listener;
	}

	public void setListener(OnInputDialogListener listener, String tag) {
		this.listener = listener;
		this.tag = tag;
	}

	/**
	 * A resource id of 0 means "no message" and hides the row instead of looking up a string.
	 */
	public void setMessage(int id) {
		setMessage(id == 0 ? null : context.getString(id));
	}

	public void setMessage(String message) {
		if (message != null && !message.isEmpty()) {
			this.message.setVisibility(View.VISIBLE);
			this.message.setText(message);
		} else
			this.message.setVisibility(View.GONE);
	}

	/**
	 * Id 0 clears any existing hint rather than resolving a resource.
	 */
	public void setHint(int id) {
		if (id == 0)
			this.input.setHint(null);
		else
			this.input.setHint(id);
	}

	public void setText(String text) {
		this.input.setText(text);
	}

	public String getText() {
		return this.input.getText().toString();
	}

	public void setInputType(int type) {
		this.input.setInputType(type);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Buttons are added before super.onCreate so they are part of the dialog it builds. These
		// empty handlers stand in until onShow replaces OK's click listener, while Cancel keeps
		// the default dismiss-on-click.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Override onClick for the OK button. Avoids closing the dialog box while the input is empty.
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String value = input.getText().toString();

						if (!value.isEmpty()) {
							if (listener != null)
								listener.onInputConfirmed(InputDialog.this, tag, value);
							dismiss();
						}
					}
				});
			}
		});

		super.onCreate(savedInstanceState);

		// Focus is requested after super.onCreate, when the view set in the constructor is
		// attached to the dialog.
		this.input.requestFocus();
	}

}
