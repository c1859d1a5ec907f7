/*
 * Cancels the drive service's transfers for the file when the upload dialog is cancelled; a file
 * with no drive service is ignored.
 */
package com.ralmetro.emoney.db;

import android.content.DialogInterface;

import com.ralmetro.util.cloud.drive.DriveService;
import com.ralmetro.util.storage.Storage;

import java.io.File;

final class UploadCancelListener implements DialogInterface.OnCancelListener
{
	final File file;

	UploadCancelListener(File file)
	{
		this.file = file;
	}

	@Override
	public void onCancel(DialogInterface dlg)
	{
		DriveService driveService = Storage.serviceOf(file);
		if (driveService != null)
			driveService.cancelTransfers(true);
	}
}
