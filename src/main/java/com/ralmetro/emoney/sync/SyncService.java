package com.ralmetro.emoney.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets Android run SyncAdapter (intent action android.content.SyncAdapter, meta-data
 * xml/syncadapter) for the authority com.ralmetro.emoney.sync.provider.
 */
public class SyncService extends Service {
    /**
     * One adapter for the whole process; the system may bind several times.
     */
    private static SyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null)
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
