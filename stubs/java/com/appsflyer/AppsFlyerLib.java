/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib), not served with the static
 * getAppsFlyerUID(Context) this code calls. Plain stand-in: no install tracking; the id is one
 * random id per installation, kept in the app's preferences.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AppsFlyerLib {

    private static final String PREFS = "appsflyer_stand_in";
    private static final String KEY_UID = "uid";

    private AppsFlyerLib() {
    }

    public static synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
            prefs.edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }
}
