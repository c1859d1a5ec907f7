/*
 * Reports a cloud backup upload through a progress dialog and toasts. Progress is shown as a
 * percentage, completion shows the dialog, and failure shows the exception message and dismisses
 * it. The file info callback shows the success message with the target path and dismisses the
 * dialog. Every UI call is wrapped so that any exception it throws is swallowed instead of
 * reaching the transfer code.
 */
package com.ralmetro.emoney.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.ralmetro.emoney.R;
import com.ralmetro.util.cloud.drive.FileInfo;
import com.ralmetro.util.cloud.drive.OnFileTransferProgressListener;

import java.io.File;

final class UploadProgressListener implements OnFileTransferProgressListener
{
	final Context context;
	final ProgressDialog dialog;
	final File file;

	UploadProgressListener(Context context, ProgressDialog dialog, File file)
	{
		this.context = context;
		this.dialog = dialog;
		this.file = file;
	}

	@Override
	public void onCompleted(String localId, String remoteId)
	{
		try
		{
			dialog.show();
		}
		catch (@SuppressWarnings("unused") Exception e)
		{
			// Errors while updating the UI are ignored
		}
	}

	@Override
	public void onFailed(String localId, String remoteId, Exception ex)
	{
		try
		{
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}
		catch (@SuppressWarnings("unused") Exception e)
		{
			// Errors while updating the UI are ignored
		}
	}

	@Override
	public void onFileInfo(FileInfo fileInfo)
	{
		try
		{
			Toast.makeText(context, context.getString(R.string.message_backup_successful,
				file.getAbsolutePath()), Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}
		catch (@SuppressWarnings("unused") Exception e)
		{
			// Errors while updating the UI are ignored
		}
	}

	@Override
	public void onProgress(long transferred, long total)
	{
		try
		{
			// Same percentage as in the download listener: 30 of 120 bytes gives 25.
			dialog.setProgress((int)(100 * transferred / total));
		}
		catch (@SuppressWarnings("unused") Exception e)
		{
			// Errors while updating the UI are ignored
		}
	}
}
