package com.ralmetro.emoney.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

	AlertDialog.Builder builder = null;
	
	/**
	 * Keeps the caller's builder; each onCreateDialog creates a new dialog from it.
	 */
	public static MessageDialogFragment newInstance(AlertDialog.Builder builder) {
		MessageDialogFragment f = new MessageDialogFragment();
		f.builder = builder;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system: the caller's builder and its listeners are gone, so it closes
		if (builder == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return builder.create();
	}
}
