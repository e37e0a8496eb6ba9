/*
 * Derives a device identifier by joining the Android ID, the IMEI, the build serial and the first
 * Google account name, then hashing the joined text with MD5.digest_hex. Each source reader
 * catches any Throwable, logs it and returns an empty string, so one unreadable source drops out
 * of the input without stopping the whole id.
 */
package ru.pelraro.deviceinfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.NoSuchAlgorithmException;

import ru.pelraro.util.log.Log;
import ru.pelraro.utils.MD5;

@Log.LogConfig(logTag = "GoogleAuthStrategy", logLevel = Log.Level.V)
public class DeviceId {

    private static final Log LOG = Log.getLog(DeviceId.class);

    public String getDeviceId(Context context) {
        String aId = getAndroidId(context);
        String imei = getIMEI(context);
        String bSerial = getBuildSerial();
        String account = getGoogleAccountPrimary(context);
        String deviceId;
        try {
            // The order of the parts is part of the result, so reordering them changes every id; a
            // source that returns null is joined as the text null.
            deviceId = MD5.digest_hex(aId + imei + bSerial + account);
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            // Fallback when the digest algorithm is missing, so callers still get a string rather
            // than an exception.
            deviceId = "INVALID_DEVICE_ID";
        }
        return deviceId;
    }

    public String getAndroidId(Context context) {
        String androidId;
        try {
            androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            LOG.e(e.getMessage(), e);
            androidId = "";
        }
        return androidId;
    }

    public String getGoogleAccountPrimary(Context context) {
        String result;
        try {
            AccountManager aManager = AccountManager.get(context.getApplicationContext());
            // Only the first account of type com.google is used; with none, this part is empty.
            Account[] accounts = aManager.getAccountsByType("com.google");
            if (accounts.length > 0) {
                result = accounts[0].name;
            } else {
                result = "";
            }
        } catch (Throwable e) {
            LOG.e(e.getMessage(), e);
            result = "";
        }

        return result;
    }

    public String getIMEI(Context context) {
        String deviceId;
        try {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tManager.getDeviceId();
        } catch (Throwable e) {
            LOG.e(e.getMessage(), e);
            deviceId = "";
        }
        return deviceId;
    }

    public String getBuildSerial() {
        // Build.SERIAL exists only from API 9, so older systems contribute this fixed text
        // instead.
        return Build.VERSION.SDK_INT >= 9 ? Build.SERIAL : "sdk < 9";
    }

}
