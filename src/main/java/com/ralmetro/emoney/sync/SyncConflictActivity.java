/*
 * Hosts the sync conflict dialog opened from the conflict notification, and turns the user's
 * choice into a new sync request that forces one side to win.
 */
package com.ralmetro.emoney.sync;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.eMoneyApp;
import com.ralmetro.util.cloud.sync.FileSync.ConflictMode;
import com.ralmetro.util.cloud.sync.FileSync.SyncType;

/**
 * An activity for showing a conflict resolver dialog.
 */
public class SyncConflictActivity extends FragmentActivity implements SyncConflictDialogFragment.OnSyncConflictListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_conflict);
        Log.d("SyncConflictActivity", "onCreate");
    }

    @Override
    protected void onResume() {
        Log.d("SyncConflictActivity", "onResume");
        // The dialog is shown on every resume, with both times taken from the launching intent;
        // each defaults to 0 when missing.
        SyncConflictDialogFragment.show(this, getIntent().getLongExtra("lastModifiedDevice", 0),
                                        getIntent().getLongExtra("lastModifiedCloud", 0),
                                        this);
        super.onResume();
    }

    @Override
    public void onConflictResolved(SyncType syncType) {
        // Download maps to UseCloud and Upload maps to UseDevice; any other sync type requests no
        // sync.
        switch (syncType) {
            case Download :
                eMoneyApp.requestSync(ConflictMode.UseCloud); // just download cloud file
                break;
            case Upload :
                eMoneyApp.requestSync(ConflictMode.UseDevice); // just upload device file
                break;
            default:
                break;
        }
    }
}
