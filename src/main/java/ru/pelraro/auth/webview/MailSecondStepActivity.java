package ru.pelraro.auth.webview;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the "tsa" cookie the mail server sets once the second sign-in step is passed, so that
 * later sign-ins on this device send it and skip the step.
 */
public class MailSecondStepActivity {

    private static final String PREF_TSA_COOKIE = "tsa_cookie";

    public static String getTsaCookie(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TSA_COOKIE, null);
    }

    public static void setTsaCookie(Context context, String cookie) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_TSA_COOKIE, cookie).apply();
    }
}
