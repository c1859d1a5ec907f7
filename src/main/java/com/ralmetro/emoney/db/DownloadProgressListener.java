/*
 * Reports a cloud download into a temporary file and restores the database from it once the file
 * info arrives. The MD5 of the temporary file must match the value from fileInfo.getId(), ignoring
 * case; a mismatch or a missing value shows a corrupt-file toast instead of restoring. A failure
 * shows the exception message, dismisses the dialog and deletes the temporary file.
 */
package com.ralmetro.emoney.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.ralmetro.emoney.R;
import com.ralmetro.util.cloud.drive.FileInfo;
import com.ralmetro.util.cloud.drive.OnFileTransferProgressListener;
import com.ralmetro.util.storage.Storage;

import java.io.File;

final class DownloadProgressListener implements OnFileTransferProgressListener
{
	final Context context;
	final ProgressDialog dialog;
	final File tempFile;
	final File targetFile;

	DownloadProgressListener(Context context, ProgressDialog dialog, File tempFile,
		File targetFile)
	{
		this.context = context;
		this.dialog = dialog;
		this.tempFile = tempFile;
		this.targetFile = targetFile;
	}

	@Override
	public void onCompleted(String localId, String remoteId)
	{
		dialog.show();
	}

	@Override
	public void onFailed(String localId, String remoteId, Exception ex)
	{
		Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		dialog.dismiss();
		tempFile.delete();
	}

	@Override
	public void onFileInfo(FileInfo fileInfo)
	{
		String md5 = Storage.md5(tempFile);
		String remoteMd5 = fileInfo.getId();
		if (md5 == null || remoteMd5 == null
			|| !md5.equalsIgnoreCase(remoteMd5))
		{
			Toast.makeText(context, R.string.toast_error_file_corrupt,
				Toast.LENGTH_LONG).show();
		}
		else
		{
			try
			{
				Database.restoreFromFile(tempFile);
				// The temporary file is deleted only after a successful restore; after a checksum
				// mismatch or a restore error it stays in the cache directory.
				tempFile.delete();
				Toast.makeText(context, context.getString(R.string.message_restore_successful,
					targetFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
			}
			catch (Exception e)
			{
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		dialog.dismiss();
	}

	@Override
	public void onProgress(long transferred, long total)
	{
		// Percentage from byte counts, e.g. 512 of 2048 gives 25; multiplying before dividing
		// keeps integer division from rounding every value below the total down to 0.
		dialog.setProgress((int) (100 * transferred / total));
	}
}
