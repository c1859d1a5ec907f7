/*
 * Backs up the app's default shared preferences and its SQLite database file through the Android
 * backup framework. Preferences and the database file are registered under separate helper keys in
 * onCreate. The database is closed before each backup and restore, so the helpers copy the file
 * while no connection holds it open.
 */
package com.ralmetro.emoney;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ralmetro.emoney.db.Database;

import java.io.IOException;

public class BackupAgent extends BackupAgentHelper {
	@Override
	public void onCreate() {
		Log.d("BackupAgent", "Created");

		String prefsKey = "prefs";
		SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this, "com.ralmetro.emoney_preferences");
		addHelper(prefsKey, prefsHelper);

		String dbKey = "files";
		String directory = getFilesDir().getAbsolutePath();
		Log.d("BackupAgent", "Directory: " + directory);
		// FileBackupHelper takes paths relative to the files directory, so this points at the
		// sibling databases directory.
		String databaseFile = "../databases/emoney.db";
		Log.d("BackupAgent", "File: " + databaseFile);
		FileBackupHelper databaseHelper = new FileBackupHelper(this, databaseFile);
		addHelper(dbKey, databaseHelper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Database.close();
		Log.d("BackupAgent", "Backing up data");
		super.onBackup(oldState, data, newState);
		Log.d("BackupAgent", "Backed up data");
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		// Closing first keeps an open connection from sitting on a database file that the restore
		// is about to replace.
		Database.close();
		Log.d("BackupAgent", "Restoring data");
		super.onRestore(data, appVersionCode, newState);
		Log.d("BackupAgent", "Restored data");
	}
}
