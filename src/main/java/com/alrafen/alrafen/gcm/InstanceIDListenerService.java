package com.alrafen.alrafen.gcm;

import android.content.Intent;

/**
 * This class will be called whenever the Google Play Services instance ID service decides it's
 * time for your app to fetch a new token (basically a security key). Its job is simply to start
 * RegistrationIntentService, which collects the key.
 */
public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Token fetching is handed to an IntentService, which does the network call on its worker
        // thread.
        startService(intent);
    }
}
