/*
 * Stand-in for Google Play Services' GoogleCloudMessaging (not served on Maven Central): the members
 * the app calls. register gives this device a registration token of its own, made from the
 * device's ANDROID_ID, the package and the sender id; no message service is reached.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = device + "/" + mContext.getPackageName() + "/" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString();
    }
}
