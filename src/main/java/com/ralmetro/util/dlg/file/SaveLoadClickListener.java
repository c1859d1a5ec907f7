/*
 * Handles the dialog's save or load button. It checks that the name is not empty, resolves the
 * chosen file and checks it for the operation. If the file passes, it goes to the dialog's
 * listener and the dialog is dismissed. Cloud files skip the local checks.
 */
package com.ralmetro.util.dlg.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.ralmetro.util.R;
import com.ralmetro.util.storage.Storage;

import java.io.File;

public class SaveLoadClickListener implements DialogInterface.OnClickListener {

	private final FileDialog dialog;
	private final FileOperation operation;
	private final Context context;

	public SaveLoadClickListener(FileOperation operation, FileDialog dialog, Context context){
		this.operation = operation;
		this.dialog = dialog;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {

		if(checkFileName(dialog.getFileName())){
			File fileResult = dialog.getSelectedFile();

			int errorMessage = 0;
			// A local save is refused only when the file exists but can't be written, so a new
			// file passes; a local load needs an existing, readable file.
			if(!Storage.isCloud(fileResult)){
				switch(operation){
				case SAVE:
					if(fileResult.exists() && !fileResult.canWrite()){
						errorMessage = R.string.cannotSaveFileMessage;
					}
					break;
				case LOAD:
					if(!fileResult.exists()){
						errorMessage = R.string.missingFile;
					}else if(!fileResult.canRead()){
						errorMessage = R.string.accessDenied;
					}
					break;
				}
			}
			// Zero means no check failed; a failing check shows its message instead of calling the
			// listener.
			if(errorMessage != 0){
				Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}else{
				dialog.listener.onFileHandled(fileResult);
				dialog.dismiss();
			}
		}
	}

	boolean checkFileName(String fileName){

		boolean res = false;
		// An empty name shows an information dialog and returns false, so onClick stops there.
		if(fileName.length() == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.information);
			builder.setMessage(R.string.fileNameFirstMessage);
			builder.setNeutralButton(R.string.okButtonText, null);
			builder.show();
		}else{
			res = true;
		}
		return res;
	}
}
