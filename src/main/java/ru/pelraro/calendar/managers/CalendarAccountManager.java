package ru.pelraro.calendar.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.SettingsActivity;
import ru.pelraro.calendar.activity.SplashScreenActivity;
import ru.pelraro.calendar.app.CalendarApplication;

/**
 * Actions of the sidebar's account items: settings, help, feedback and the full sync.
 */
public final class CalendarAccountManager {

    /**
     * HomeActivity refreshes the shown preview when this request returns.
     */
    private static final int REQUEST_SETTINGS = 1011;

    private CalendarAccountManager() {
    }

    public static void settings(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), REQUEST_SETTINGS);
    }

    public static void help(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url__help)));
        startExternal(activity, intent);
    }

    public static void feedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.email__feedback)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.label__feedback_subject,
                activity.getString(R.string.app_name), CalendarApplication.getVersionName()));
        startExternal(activity, intent);
    }

    /**
     * The same full reload as after a failed data check: the "reload" flag is set and the splash
     * screen clears the tables, loads all data again and opens Home.
     */
    public static void syncAll(Activity activity) {
        CalendarApplication app = (CalendarApplication) activity.getApplication();
        app.getPreference().saveBoolean("reload", true);
        activity.finish();
        Intent intent = new Intent(activity.getApplicationContext(), SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private static void startExternal(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.err__no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }
}
