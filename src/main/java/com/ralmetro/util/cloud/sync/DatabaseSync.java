/*
 * Points FileSync at the app's database file named databaseName, so the database is synced like
 * any other local file.
 */
package com.ralmetro.util.cloud.sync;

import android.content.Context;

public class DatabaseSync extends FileSync {
	
	public DatabaseSync(Context context, String databaseName, String parentRemoteFolder, FileSync.SyncListener listener) {
		super(context, context.getDatabasePath(databaseName).getAbsolutePath(), parentRemoteFolder, listener);
	}

}
