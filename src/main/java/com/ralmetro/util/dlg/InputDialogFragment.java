/*
 * Wraps InputDialog in a support DialogFragment so the prompt can be recreated by the fragment
 * manager. newInstance packs the tag, title, message, hint and input type into arguments, and
 * onCreateDialog rebuilds the dialog from them. The typed text is carried across recreation
 * through the "input" key of the saved state.
 */
package com.ralmetro.util.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralmetro.util.dlg.InputDialog.OnInputDialogListener;

public class InputDialogFragment extends DialogFragment {

	protected InputDialog dialog;

	public static InputDialogFragment newInstance(String tag, int title, int message, int hint, int inputType) {
		InputDialogFragment f = new InputDialogFragment();

		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("message", message);
		args.putInt("hint", hint);
		args.putString("tag", tag);
		args.putInt("inputType", inputType);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new InputDialog(getActivity());

		dialog.setTitle(getArguments().getInt("title"));
		dialog.setMessage(getArguments().getInt("message"));
		dialog.setHint(getArguments().getInt("hint"));
		dialog.setInputType(getArguments().getInt("inputType"));

		// The hosting activity receives the result only if it implements the listener; the tag
		// argument lets it tell several prompts apart.
		if (getActivity() instanceof OnInputDialogListener)
			dialog.setListener((OnInputDialogListener) getActivity(), getArguments().getString("tag"));

		if ((savedInstanceState != null) && savedInstanceState.containsKey("input"))
			dialog.setText(savedInstanceState.getString("input"));

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// dialog is still null on a first attach, because onCreateDialog runs later. When it
			// is set and the host does not implement the listener, the failed cast is rethrown
			// with the activity named.
			if (dialog != null)
				dialog.setListener((OnInputDialogListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnInputDialogListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("input", dialog.getText());

		super.onSaveInstanceState(outState);
	}

}
