/*
 * Synchronises the database file with cloud storage when the platform's sync framework calls
 * onPerformSync. A run proceeds only if sync is enabled in settings and the given account matches
 * the configured Google Drive account name. It then builds a DatabaseSync for the database file,
 * sets a conflict mode and syncs at once. The listener backs up the local file before downloads or
 * merges, closes the database after a download, and turns a conflict into a notification that
 * opens SyncConflictActivity with both modification times.
 */
package com.ralmetro.emoney.sync;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.Settings.CloudStorage;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.util.cloud.sync.DatabaseSync;
import com.ralmetro.util.cloud.sync.FileSync;
import com.ralmetro.util.cloud.sync.FileSync.ConflictMode;
import com.ralmetro.util.cloud.sync.FileSync.SyncType;

import java.io.IOException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    ContentResolver resolver;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        resolver = context.getContentResolver();
    }

    /**
     * Runs on the sync adapter's own worker thread, so the blocking syncNow call below does not
     * hold the UI thread.
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i("SyncAdapter", "onPerformSync started");
        if (!CloudStorage.isSyncEnabled()) {
            Log.w("SyncAdapter", "Sync not enabled");
        } else {
            String gdAccountName = CloudStorage.getGoogleDriveAccountName();
            if (account == null) {
                Log.w("SyncAdapter", "Account is null");
            } else if (!gdAccountName.equals(account.name)) {
                Log.w("SyncAdapter", "Account is not valid");
            } else {
                // Most listener callbacks only log their stage; only start, finish and conflict
                // act on anything.
                DatabaseSync sync = new DatabaseSync(getContext(), "emoney.db", "@appdata", new FileSync.SyncListener() {
                    @Override
                    public void onSyncUpToDate(FileSync fs) {
                        Log.i("SyncAdapter", "Database is up to date");
                    }

                    @Override
                    public void onSyncingStart(FileSync fs, SyncType syncType) {
                        Log.i("SyncAdapter", "Syncing started: " + syncType.toString());
                        // The braceless if takes the nested if as its body, so a backup is made
                        // only for Download or Merge and only when sync backups are enabled. An
                        // IOException from the backup is dropped and syncing goes on.
                        if (syncType == SyncType.Download || syncType == SyncType.Merge)
                            // make a backup of the local database file
                            if (CloudStorage.isSyncBackupEnabled()) {
                                try {
                                    Database.backupToDefaultFile();
                                } catch (IOException e) {
                                }
                            }
                    }

                    @Override
                    public void onSyncingProgress(FileSync fs, SyncType syncType, long bytesSoFar, long totalSize) {
                    }

                    @Override
                    public void onSyncingFinish(FileSync fs, SyncType syncType) {
                        Log.i("SyncAdapter", "Syncing finished: " + syncType.toString());
                        // The downloaded file replaced the open database: reopen it and reload every screen
                        if (syncType == SyncType.Download)
                            Database.closeAndNotify();
                    }

                    @Override
                    public void onSyncingFailed(FileSync fs, Exception e) {
                        if (e != null && e.getMessage() != null)
                            Log.e("SyncAdapter", "Syncing failed: " + e.getMessage());
                        else
                            Log.e("SyncAdapter", "Syncing failed");
                    }

                    @Override
                    public void onSyncConflict(FileSync fs, long lastModifiedDevice, long lastModifiedCloud) {
                        Log.e("SyncAdapter", "Sync conflict");
                        showConflictNotification(lastModifiedDevice, lastModifiedCloud);
                    }
                });
                // conflict mode
                FileSync.ConflictMode conflictMode = CloudStorage.getConflictMode();
                // A conflictMode int in the bundle overrides the setting and is read as an ordinal
                // of ConflictMode, so it must lie within that enum's range.
                if (bundle.containsKey("conflictMode"))
                    conflictMode = ConflictMode.values()[bundle.getInt("conflictMode")];
                sync.setConflictMode(conflictMode);
                Log.i("SyncAdapter", "Using conflict mode: " + conflictMode.toString());
                // sync database now
                sync.syncNow();
            }
        }
    }

    /**
     * Shows a notification for the conflict that needs user interaction.
     * @param lastModifiedDevice last modified date of device file
     * @param lastModifiedCloud last modified date in cloud
     */
    void showConflictNotification(long lastModifiedDevice, long lastModifiedCloud) {
        // Auto-cancel removes the notification once tapped, and only-alert-once keeps repeated
        // posts of it from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext())
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_conflict_notification)
                .setContentTitle(getContext().getString(R.string.title_conflict_notification))
                .setContentText(getContext().getString(R.string.description_conflict_notification));

        Intent intent = new Intent(getContext(), SyncConflictActivity.class);
        intent.putExtra("lastModifiedDevice", lastModifiedDevice);
        intent.putExtra("lastModifiedCloud", lastModifiedCloud);
        // NEW_TASK is needed because the activity is started from outside any activity; CLEAR_TASK
        // gives it a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent so the extras carry the latest
        // pair of times; the notification is then posted with fixed id 1, so a new conflict
        // replaces the one already shown.
        builder.setContentIntent(PendingIntent.getActivity(this.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Get an instance of the Notification manager
        NotificationManager mNotifyMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Build the notification and issue it with notification manager.
        mNotifyMgr.notify(1, builder.build());
    }
}
