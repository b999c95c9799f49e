/*
 * Hands the binder of a single process-wide StatusSyncAdapter to clients that bind. The adapter is
 * built once under a static lock in onCreate, which Android runs before onBind.
 */
package com.alrafen.alrafen.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.StatusSyncAdapter;

public class SyncService extends Service
{
    private static final Object LOCK = new Object();
    private static StatusSyncAdapter syncAdapter = null;

    @Override
    public void onCreate()
    {
        synchronized (LOCK)
        {
            if(syncAdapter == null)
                syncAdapter = new StatusSyncAdapter(getApplicationContext(), false);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }
}
