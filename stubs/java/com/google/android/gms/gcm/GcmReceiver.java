// Stand-in for Play services' GcmReceiver (not served here). Play services delivers a push to
// the app as a com.google.android.c2dm.intent.RECEIVE broadcast; this receiver hands the
// broadcast's extras on to the app's GcmListenerService, i.e. the service of the same package
// whose intent-filter has that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Starts the first service matching the RECEIVE action with a plain startService and holds no wake
 * lock, unlike the library's wakeful receiver.
 */
public class GcmReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Intent service = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
        if (services.isEmpty()) {
            return;
        }
        service.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
