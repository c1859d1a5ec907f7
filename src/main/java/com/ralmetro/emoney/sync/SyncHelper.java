package com.ralmetro.emoney.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.Settings.CloudStorage;
import com.ralmetro.emoney.db.Database;
import com.ralmetro.util.cloud.sync.DatabaseSync;
import com.ralmetro.util.cloud.sync.FileSync;
import com.ralmetro.util.cloud.sync.FileSync.SyncType;

import java.io.IOException;

/**
 * "Sync now" from the settings: syncs the database with its cloud copy while a progress dialog
 * shows, with the same conflict mode and backup rule as SyncAdapter. The sync runs in the
 * background and reports on the activity's UI thread. A conflict to be decided by the user opens
 * SyncConflictActivity, as the conflict notification does.
 */
public class SyncHelper implements FileSync.SyncListener {
    protected Activity activity;
    protected DatabaseSync sync = null;
    protected ProgressDialog progressDialog = null;

    public SyncHelper(Activity activity) {
        this.activity = activity;
    }

    public void syncNow() {
        // Without sync enabled there is no cloud service, and FileSync would do nothing.
        if (!CloudStorage.isSyncEnabled()) {
            Toast.makeText(activity, R.string.toast_sync_disabled, Toast.LENGTH_LONG).show();
            return;
        }
        if (sync == null)
            sync = new DatabaseSync(activity, "emoney.db", "@appdata", this);
        sync.setConflictMode(CloudStorage.getConflictMode());

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.title_sync_now);
        progressDialog.setMessage(activity.getString(R.string.message_syncing));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sync.cancelSync();
            }
        });
        progressDialog.show();
        sync.sync();
    }

    /**
     * Hands the results of the cloud service's account and authorisation screens back to it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sync != null)
            sync.onActivityResult(requestCode, resultCode, data);
    }

    protected void finish(int messageResId) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (messageResId != 0)
            Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSyncUpToDate(FileSync fileSync) {
        finish(R.string.toast_sync_up_to_date);
    }

    @Override
    public void onSyncConflict(FileSync fileSync, long deviceTime, long cloudTime) {
        // In "do nothing" mode the conflict is left as it is, and only the dialog ends.
        if (CloudStorage.getConflictMode() == FileSync.ConflictMode.DoNothing) {
            finish(R.string.toast_sync_conflict_left);
            return;
        }
        finish(0);
        Intent intent = new Intent(activity, SyncConflictActivity.class);
        intent.putExtra("lastModifiedDevice", deviceTime);
        intent.putExtra("lastModifiedCloud", cloudTime);
        activity.startActivity(intent);
    }

    @Override
    public void onSyncingStart(FileSync fileSync, SyncType syncType) {
        if (progressDialog != null)
            progressDialog.setMessage(activity.getString(syncType == SyncType.Upload ? R.string.message_title_uploading : R.string.message_title_downloading));
        // As in SyncAdapter: the local database is backed up before it may be replaced. A failed
        // backup does not stop the sync.
        if ((syncType == SyncType.Download || syncType == SyncType.Merge) && CloudStorage.isSyncBackupEnabled()) {
            try {
                Database.backupToDefaultFile();
            } catch (IOException e) {
                Log.e("SyncHelper", "Backup before sync failed", e);
            }
        }
    }

    @Override
    public void onSyncingProgress(FileSync fileSync, SyncType syncType, long bytesSoFar, long totalSize) {
    }

    /**
     * A downloaded database replaces the open one, so the database is reopened and every screen
     * reloads.
     */
    @Override
    public void onSyncingFinish(FileSync fileSync, SyncType syncType) {
        if (syncType == SyncType.Download)
            Database.closeAndNotify();
        finish(R.string.toast_sync_finished);
    }

    @Override
    public void onSyncingFailed(FileSync fileSync, Exception e) {
        finish(R.string.toast_sync_failed);
    }
}
