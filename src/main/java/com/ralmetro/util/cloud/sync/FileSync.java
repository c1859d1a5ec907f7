/*
 * Keeps one local file in step with a same-named file in a remote folder, through a DriveService
 * chosen by the default shared preferences. sync() runs performSync on an AsyncTask and syncNow()
 * runs it on the calling thread. performSync compares the MD5 checksum, modification times and the
 * last-sync time and checksum kept in preferences, then uploads, downloads, reports up-to-date or
 * passes a conflict to applyConflictMode. Transfer callbacks store the new sync state, and
 * outcomes reach the SyncListener through notify methods that post to the UI thread when the
 * context is an Activity. Changing the sync preferences rebuilds the service, and cancelSync stops
 * a task started by sync().
 */
package com.ralmetro.util.cloud.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralmetro.util.cloud.drive.DriveService;
import com.ralmetro.util.cloud.drive.FileInfo;
import com.ralmetro.util.cloud.drive.OnAuthenticateListener;
import com.ralmetro.util.cloud.drive.OnFileTransferProgressListener;
import com.ralmetro.util.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class FileSync implements OnSharedPreferenceChangeListener, OnAuthenticateListener {
	
	/**
	 * Upload and Download each force one transfer direction in performSync; Merge sends the file
	 * straight to conflict handling.
	 */
	public enum SyncType {
		Upload,
		Download,
		Merge,
	}
	
	/**
	 * Chooses what applyConflictMode does when both copies changed: ask the listener, force a
	 * direction, pick by time, or skip.
	 */
	public enum ConflictMode {
		Prompt,
		UseDevice,
		UseCloud,
		UseNewer,
		DoNothing
	}
	
	/**
	 * When the context is an Activity, these callbacks run on its UI thread; otherwise they run on
	 * the thread where the event arose.
	 */
	public interface SyncListener {
		public void onSyncUpToDate(FileSync fileSync);
		public void onSyncConflict(FileSync fileSync, long deviceTime, long cloudTime);
		public void onSyncingStart(FileSync fileSync, SyncType syncType);
		public void onSyncingProgress(FileSync fileSync, SyncType syncType, long bytesSoFar, long totalSize);
		public void onSyncingFailed(FileSync fileSync, Exception e);
		public void onSyncingFinish(FileSync fileSync, SyncType syncType);
	}
	
	protected Context context = null;
	protected SyncListener listener = null;
	protected File localFile = null;
	protected File remoteFile = null;
	protected DriveService driveService = null;
	protected SharedPreferences preferences = null;
	protected boolean forceSync = false;
	protected ConflictMode conflictMode = ConflictMode.Prompt;
	/**
	 * Stays null until startSyncTask runs; startTransfer uses it to choose between a new
	 * background task and the current thread, and performSync reads its cancelled flag.
	 */
	AsyncTask<Void, Void, Void> syncTask = null;
	
	/**
	 * The remote path is the parent folder plus the local file's name, so the same name is used on
	 * both sides.
	 */
	public FileSync(Context context, String localFilePath, String parentRemoteFolder, SyncListener listener) {
		boolean forceSync = false;
		
		this.context = context;
		
		localFile = new File(localFilePath);
		remoteFile = new File(parentRemoteFolder + File.separator + localFile.getName());
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		this.listener = listener;
		
		// A non-Activity context turns on forceSync, which selects the other auth flag value in
		// configureService.
		if (!(context instanceof Activity)) {
			forceSync = true;
		}
		configureService(forceSync);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Undoes the listener registration made in the constructor.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these two keys change which service is built, so only they trigger a rebuild; a
		// rebuild after construction always uses forceSync.
		if (key.equals("sync.enable") || key.equals("sync.service_type")) {
			configureService(true);
		}
	}
	
	/**
	 * Hands the result of the service's sign-in screen back to the service.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (driveService != null) {
			driveService.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * With sync disabled, driveService becomes null; uploadFile, downloadFile and startSyncTask
	 * then do nothing.
	 */
	protected void configureService(boolean forceSync) {
		this.forceSync = forceSync;
		
		if (preferences.getBoolean("sync.enable", false)) {
			driveService = DriveService.create(preferences.getString("sync.service_type", "gdrive"), context);
			if (driveService != null) {
				driveService.setUploadFlags(1);
				driveService.setAuthListener(this);
				driveService.setAuthFlags(this.forceSync ? 2 : 0);
			}
		} else {
			driveService = null;
		}
	}
	
	public void setConflictMode(ConflictMode mode) {
		conflictMode = mode;
	}
	
	@Override
	public void onAuthenticated() {
	}
	
	@Override
	public void onAuthenticationFailed() {
		// Reads the account name from driveService, so this callback relies on the service that
		// was configured.
		notifySyncingFailed(new Exception("Authentication failed on " + driveService.getAccountName()));
	}
	
	public void uploadFile() {
		if (driveService != null) {
			Log.d("FileSync", "Uploading file " + localFile + " -> " + remoteFile);
			
			try {
				driveService.uploadFile(localFile.getAbsolutePath(), remoteFile.getPath(), null, new OnFileTransferProgressListener() {

					@Override
					public void onFailed(String localPath, String remotePath, Exception e) {
						notifySyncingFailed(e);
					}

					@Override
					public void onCompleted(String localPath, String remotePath) {
						// The listener's start callback fires when the service reports the
						// transfer completed; the finish callback comes afterwards from
						// onFileInfo.
						notifySyncingStart(SyncType.Upload);
					}

					@Override
					public void onProgress(long progress, long size) {
						notifySyncingProgress(SyncType.Upload, progress, size);
					}

					@Override
					public void onFileInfo(FileInfo remoteFileInfo) {
						// Truncates to whole seconds, as getRemoteTime does, so later comparisons
						// match. For example, 12345678 ms becomes 12345000.
						long syncTime = (remoteFileInfo.getModified().getTime() / 1000) * 1000;
						
						Editor editor = preferences.edit();
						editor.putLong("sync.last_sync_time", syncTime);
						editor.putString("sync.last_sync_checksum", remoteFileInfo.getId());
						editor.commit();
						
						// Giving the local file the remote time makes the next performSync see
						// equal local and remote times, which are not after each other, so it
						// reports up to date.
						localFile.setLastModified(syncTime);
						
						Log.d("FileSync", "Upload terminated");
						Log.d("FileSync", "Remote checksum: " + remoteFileInfo.getId());
						Log.d("FileSync", "Remote time: " + remoteFileInfo.getModified().toLocaleString());
						
						notifySyncingFinish(SyncType.Upload);
					}
					
				});
				
			} catch (Exception e) {
				notifySyncingFailed(e);
			}
		}
	}
	
	public void downloadFile() {
		if (driveService != null) {
			Log.d("FileSync", "Downloading file " + remoteFile + " -> " + localFile);
			
			try {
				// Downloads into a temporary cache file first, so a failed or corrupt transfer
				// never overwrites the local file.
				final File file = File.createTempFile("sync", null, context.getCacheDir());
				
				if (file != null) {
					driveService.downloadFile(file.getAbsolutePath(), remoteFile.getPath(), new OnFileTransferProgressListener() {

						@Override
						public void onFailed(String localPath, String remotePath, Exception e) {
							notifySyncingFailed(e);
							// The temporary file is removed on failure here and after onFileInfo,
							// whichever way the checksum test goes.
							file.delete();
						}

						@Override
						public void onCompleted(String localPath, String remotePath) {
							notifySyncingStart(SyncType.Download);
						}

						@Override
						public void onProgress(long progress, long size) {
							notifySyncingProgress(SyncType.Download, progress, size);
						}

						@Override
						public void onFileInfo(FileInfo remoteFileInfo) {
							// The remote file's id is used as its MD5 checksum, here and in
							// performSync.
							String localChecksum = Storage.md5(file);
							String remoteChecksum = remoteFileInfo.getId();
							
							Log.d("FileSync", "Local Checksum: " + localChecksum);
							Log.d("FileSync", "Remote Checksum: " + remoteChecksum);
							
							// Only replace the local file if the downloaded copy is intact
							if (localChecksum.equalsIgnoreCase(remoteChecksum)) {
								try {
									Storage.copy(file, localFile);
									
									// After the copy, the stored sync time is the local file's new
									// modification time, so the local file counts as changed only
									// once it is written after this point.
									long lastModified = localFile.lastModified();
									
									Editor editor = preferences.edit();
									editor.putLong("sync.last_sync_time", lastModified);
									editor.putString("sync.last_sync_checksum", remoteChecksum);
									editor.commit();
									
									notifySyncingFinish(SyncType.Download);
									
								} catch (IOException e) {
									notifySyncingFailed(e);
								}
							} else {
								Log.e("FileSync", "Checksums do not match!!!");
								
								notifySyncingFailed(new Exception("Downloaded file is corrupted!"));
							}
							
							file.delete();
						}

					});
				}
			} catch (Exception e) {
				notifySyncingFailed(e);
			}
		}
	}
	
	public void mergeFiles() {
		// Zero times send the decision straight to the conflict mode; under UseNewer, 0 >= 0
		// chooses upload.
		onSyncConflict(0, 0);
	}

	public void onSyncConflict(long deviceTime, long cloudTime) {
		handleConflict(deviceTime, cloudTime);
    }
	
	public Date getLastSyncTime() {
		long syncTime = preferences.getLong("sync.last_sync_time", 0);
		
		return syncTime == 0 ? null : new Date(syncTime);
	}
	
	public String getLastSyncChecksum() {
		return preferences.getString("sync.last_sync_checksum", null);
	}
	
	/**
	 * Returns null when the file is missing or reports a modification time of 0.
	 */
	public Date getLocalModifiedTime() {
		long deviceTime = 0;
		
		if (deviceTime == 0 && localFile.exists()) {
			deviceTime = localFile.lastModified();
		}
		
		return deviceTime == 0 ? null : new Date(deviceTime);
	}
	
	/**
	 * Truncates to whole seconds to match the seconds-based times stored by uploadFile; returns
	 * null when there is no remote file.
	 */
	protected static Date getRemoteTime(FileInfo fileInfo) {
		Date remoteTime = null;
		
		if (fileInfo != null) {
			// Truncate to whole seconds
			remoteTime = fileInfo.getModified();
			long modifiedTime = remoteTime.getTime();
			modifiedTime /= 1000;
			modifiedTime *= 1000;
			
			remoteTime.setTime(modifiedTime);
		}
		
		return remoteTime;
	}
	
	public FileInfo getRemoteFileInfo() throws IOException {
		// Returns null when the parent folder cannot be selected; driveService must be set.
		return driveService.setCurrentPath(remoteFile.getParent()) ? driveService.getFileInfo(remoteFile.getName()) : null;
	}
	
	void notifySyncingStart(final SyncType syncType) {
		if (listener != null) {
			if (context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("FileSync", "onSyncingStart");
						listener.onSyncingStart(FileSync.this, syncType);
					}
				});
			} else {
				Log.d("FileSync", "onSyncingStart");
				listener.onSyncingStart(this, syncType);
			}
		}
	}
	
	void notifySyncingFinish(final SyncType syncType) {
		if (listener != null) {
			if (context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("FileSync", "onSyncingFinish");
						listener.onSyncingFinish(FileSync.this, syncType);
					}
				});
			} else {
				Log.d("FileSync", "onSyncingFinish");
				listener.onSyncingFinish(this, syncType);
			}
		}
	}
	
	void notifySyncingProgress(final SyncType syncType, final long bytesSoFar, final long totalSize) {
		if (listener != null) {
			if (context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("FileSync", "onSyncingProgress: " + bytesSoFar + " / " + totalSize);
						listener.onSyncingProgress(FileSync.this, syncType, bytesSoFar, totalSize);
					}
				});
			} else {
				Log.d("FileSync", "onSyncingProgress: " + bytesSoFar + " / " + totalSize);
				listener.onSyncingProgress(this, syncType, bytesSoFar, totalSize);
			}
		}
	}
	
	/**
	 * Accepts a null exception, which performSync passes when the remote folder cannot be
	 * selected; only the log line differs.
	 */
	void notifySyncingFailed(final Exception e) {
		if (listener != null) {
			if (context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (e == null || e.getMessage() == null) {
							Log.e("FileSync", "onSyncingFailed");
						} else {
							Log.e("FileSync", "onSyncingFailed: " + e.getMessage());
						}
						
						listener.onSyncingFailed(FileSync.this, e);
					}
				});
			} else {
				if (e == null || e.getMessage() == null) {
					Log.e("FileSync", "onSyncingFailed");
				} else {
					Log.e("FileSync", "onSyncingFailed: " + e.getMessage());
				}
				
				listener.onSyncingFailed(this, e);
			}
		}
	}
	
	void applyConflictMode(final long deviceTime, final long cloudTime) {
		// DoNothing makes no transfer. Only a sync started from a screen (an Activity context, as
		// "Sync now") is told of the conflict, so that it can end; the background sync hears
		// nothing.
		switch (conflictMode) {
		case DoNothing:
			if (!(context instanceof Activity))
				break;
			// falls through: the screen's listener is told as in Prompt mode
		case Prompt:
			if (listener != null) {
				if (context instanceof Activity) {
					((Activity)context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.d("FileSync", "onSyncingConflict");
							listener.onSyncConflict(FileSync.this, deviceTime, cloudTime);
						}
					});
				} else {
					Log.d("FileSync", "onSyncingConflict");
					listener.onSyncConflict(this, deviceTime, cloudTime);
				}
			}
			break;
		case UseDevice:
			startTransfer(SyncType.Upload);
			break;
		case UseCloud:
			startTransfer(SyncType.Download);
			break;
		case UseNewer:
			// A tie goes to upload: equal times keep the device copy.
			if (deviceTime >= cloudTime) {
				startTransfer(SyncType.Upload);
			} else {
				startTransfer(SyncType.Download);
			}
			break;
		}
	}
	
	void notifySyncingUpToDate() {
		if (listener != null) {
			if (context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("FileSync", "onSyncingUpToDate");
						listener.onSyncUpToDate(FileSync.this);
					}
				});
			} else {
				Log.d("FileSync", "onSyncingUpToDate");
				listener.onSyncUpToDate(this);
			}
		}
	}
	
	/**
	 * Runs the automatic decision (a null type) on a background task.
	 */
	public void sync() {
		startSyncTask(null);
	}
	
	/**
	 * Each call makes a new AsyncTask, replacing the one that cancelSync and performSync see.
	 */
	protected void startSyncTask(final SyncType syncType) {
		if (driveService != null) {
			syncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					performSync(syncType);
					
					return null;
				}
				
			};
			
			syncTask.execute();
		}
	}
	
	/**
	 * Runs the whole sync, including transfers, on the calling thread and leaves syncTask as it
	 * is.
	 */
	public void syncNow() {
		performSync(null);
	}
	
	/**
	 * A null syncOption decides the direction automatically; any other value forces the matching
	 * action. Exceptions end as onSyncingFailed.
	 */
	public void performSync(SyncType syncOption) {
		Log.d("FileSync", "Syncing started");
		
		try {
			if (driveService.setCurrentPath(remoteFile.getParent())) {
				// A task cancelled before it reaches this point starts no transfer.
				if (syncTask == null || !syncTask.isCancelled()) {
					if (syncOption == SyncType.Download) {
						downloadFile();
					} else if (syncOption == SyncType.Upload) {
						uploadFile();
					} else if (syncOption == SyncType.Merge) {
						mergeFiles();
					} else {
						FileInfo fileInfo = getRemoteFileInfo();
						String lastSyncChecksum = getLastSyncChecksum();
						Date remoteTime = getRemoteTime(fileInfo);
						Date localTime = getLocalModifiedTime();
						Date lastSyncTime = getLastSyncTime();
						String localChecksum, remoteChecksum = null;
						
						if (remoteTime == null) {
							Log.d("FileSync", "Remote Time: null");
						} else {
							Log.d("FileSync", "Remote Time: " + remoteTime.toLocaleString());
						}
						
						if (localTime == null) {
							Log.d("FileSync", "Local Time: null");
						} else {
							Log.d("FileSync", "Local Time: " + localTime.toLocaleString());
						}
						
						if (lastSyncTime == null) {
							Log.d("FileSync", "Last Sync Time: null");
						} else {
							Log.d("FileSync", "Last Sync Time: " + lastSyncTime.toLocaleString());
						}
						
						Log.d("FileSync", "Last Sync Checksum: " + lastSyncChecksum);
						
						if (fileInfo != null) {
							localChecksum = Storage.md5(localFile);
							remoteChecksum = fileInfo.getId();
							
							Log.d("FileSync", "Local Checksum: " + localChecksum);
							Log.d("FileSync", "Remote Checksum: " + remoteChecksum);
							
							// Identical contents end the sync before any time comparison, whatever
							// the times say.
							if (localChecksum.equalsIgnoreCase(remoteChecksum)) {
								Log.d("FileSync", "Checksums are equals");
								notifySyncingUpToDate();
								return;
							}
						}
						
						// Decide the direction from local, remote and last sync times
						if (syncTask == null || !syncTask.isCancelled()) {
							// Only one side exists: copy it to the other. When neither exists, no
							// listener callback is made.
							if (localTime == null && remoteTime != null) {
								downloadFile();
							} else if (localTime != null && remoteTime == null) {
								uploadFile();
							} else if (localTime != null && remoteTime != null) {
								// Both sides exist but were never synced, so there is no base to
								// tell which one changed.
								if (lastSyncTime == null) {
									onSyncConflict(localTime.getTime(), remoteTime.getTime());
								} else {
									// The local copy changed since the last sync. It uploads only
									// if the remote checksum still equals the one saved at the
									// last sync. For example, with local 200, remote 100, last
									// sync 150 and unchanged remote checksum, it uploads; if the
									// remote checksum differs, it is a conflict.
									if (localTime.after(remoteTime) && localTime.after(lastSyncTime)) {
										if (lastSyncChecksum != null && remoteChecksum != null && lastSyncChecksum.equalsIgnoreCase(remoteChecksum)) {
											uploadFile();
										} else {
											onSyncConflict(localTime.getTime(), remoteTime.getTime());
										}
									} else if (remoteTime.after(localTime)) {
										// Remote is newer; if the local copy also changed after
										// the last sync, both sides changed.
										if (localTime.after(lastSyncTime)) {
											onSyncConflict(localTime.getTime(), remoteTime.getTime());
										} else {
											downloadFile();
										}
									} else {
										// Reached when neither copy is newer, or when the local
										// copy is newer than remote but not later than the last
										// sync.
										notifySyncingUpToDate();
									}
								}
							}
						}
					}
				}
			} else {
				notifySyncingFailed(null);
			}
		} catch (Exception e) {
			notifySyncingFailed(e);
		}
	}
	
	public void cancelSync() {
		if (syncTask != null) {
			// Does not interrupt the running work; performSync only checks the cancelled flag
			// before starting transfers. Calls made without a task do nothing here.
			syncTask.cancel(false);
			
			if (driveService != null) {
				driveService.cancelTransfers(false);
			}
		}
	}
	
	public void handleConflict(long deviceTime, long cloudTime) {
		applyConflictMode(deviceTime, cloudTime);
	}
	
	/**
	 * Merge is not handled here, so passing it starts nothing.
	 */
	public void startTransfer(SyncType transferType) {
		switch (transferType) {
		case Upload:
			// A sync begun by sync() keeps its transfer off the calling thread; one begun by
			// syncNow() runs it on the current thread.
			if (syncTask != null) {
				startSyncTask(SyncType.Upload);
			} else {
				performSync(SyncType.Upload);
			}
			break;
		case Download:
			if (syncTask != null) {
				startSyncTask(SyncType.Download);
			} else {
				performSync(SyncType.Download);
			}
			break;
		}
	}

}
