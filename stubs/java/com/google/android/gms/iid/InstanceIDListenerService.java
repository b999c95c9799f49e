// Stand-in for Play services' InstanceIDListenerService (not served here). Play services starts
// it (action com.google.android.gms.iid.InstanceID) when the app's tokens must be renewed; each
// start voids the tokens InstanceID keeps, so that it issues new ones, and calls onTokenRefresh().
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSharedPreferences("com.google.android.gms.iid", MODE_PRIVATE).edit().clear().commit();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
