/*
 * Reads device state through Android system services: the SDK level, whether an active network is
 * connected, the focused view's soft keyboard, the display width in pixels and the installed
 * version code. Each method takes the Context or Activity it needs and keeps no state, so the
 * calls need no particular order.
 */
package ru.pelraro.calendar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * OS version, network, keyboard and display helpers.
 */
public final class OSSystemHelper {
    /**
     * Read once when the class loads; compare it with OsVersion.getIntVersion(), e.g. OS_VERSION
     * >= 11 for OS_3_0.
     */
    public static final int OS_VERSION = Build.VERSION.SDK_INT;

    public enum OsVersion {
        OS_3_0(11);

        private final int mIntVersion;

        OsVersion(int intVersion) {
            mIntVersion = intVersion;
        }

        public int getIntVersion() {
            return mIntVersion;
        }
    }

    private OSSystemHelper() {
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service there is nothing to ask, so this reports no connection
        // rather than dereferencing null.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False both when no network is active and when the active one is not yet connected.
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so the call is
        // skipped.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * NameNotFoundException from getPackageInfo is passed on to the caller rather than handled
     * here.
     */
    public static int getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
