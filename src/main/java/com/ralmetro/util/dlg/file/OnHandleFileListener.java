package com.ralmetro.util.dlg.file;

import java.io.File;

/**
 * Implemented by objects that need to be notified about the result of a file
 * dialog.
 */
public interface OnHandleFileListener {

	/**
	 * Called when the user has chosen a file.
	 * @param file The chosen file.
	 */
	public void onFileHandled(File file);
}
