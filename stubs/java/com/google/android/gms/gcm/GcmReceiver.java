/*
 * Stand-in for Google Play Services' GcmReceiver (not served on Maven Central), the receiver a
 * manifest declares for GCM: a delivered message arrives as a com.google.android.c2dm.intent.RECEIVE
 * broadcast, and the receiver hands that intent on to the app's service whose intent filter takes
 * the same action (here GCMIntentService).
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ResolveInfo service = context.getPackageManager().resolveService(
                new Intent(intent.getAction()).setPackage(context.getPackageName()), 0);
        if (service != null) {
            context.startService(new Intent(intent).setClassName(context, service.serviceInfo.name));
        }
    }
}
