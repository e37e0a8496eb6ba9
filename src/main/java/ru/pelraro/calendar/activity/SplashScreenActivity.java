/*
 * Picks the first screen at launch by driving a retained LoginFragment through staged loads and
 * reacting to its callbacks. onStart starts a full load. A required-data success leads through
 * installApp to the first load. A first-data success, or an idle fragment with an authorized
 * session, leads to prepareMovingToHome and the primary load. A primary success starts
 * HomeActivity and finishes this screen. The session is re-read on resume and stored on pause, and
 * the static helpers keep the update timer and wipe local data at logout.
 */
package ru.pelraro.calendar.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.io.File;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.enums.PushType;
import ru.pelraro.calendar.fragment.LoginFragment;
import ru.pelraro.calendar.server.ServerApiHelper;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.utils.TimeUpdater;
import ru.pelraro.calendar.utils.container.Container;

/**
 * Activity shows Splash screen and initialize all necessary preferences. It
 * forces client to log in or start application.
 */
public class SplashScreenActivity extends FragmentActivity implements LoginFragment.LoginStateListener {

    /**
     * Tag used to find the retained fragment again after the activity is recreated.
     */
    private static final String TAG_LOGIN = "login";

    private CalendarDatabase mDatabase;
    private CalendarApplication mApp;
    private UserSession mSession;

    private LoginFragment mAuthorizeFragment;

    /**
     * Guards prepareMovingToHome so that it runs only once per instance.
     */
    private boolean isMovedToHome;
    /**
     * Set only on a first-data success and passed to HomeActivity as an extra.
     */
    private boolean justAuthorized;
    /**
     * Set by a back press so that later load callbacks do not go on to the home screen.
     */
    private boolean isUserLeft;

    /**
     * -1 is the stored mark for no time set, which resetLastTimeToUpdate writes; the next call
     * here then records the current time.
     */
    public static void initTimeUpdater(Context context) {
        TimeUpdater timeUpdater = TimeUpdater.getInstance(context.getApplicationContext());
        if (timeUpdater.getTimeToUpdate() == -1) {
            timeUpdater.setNow();
        }
    }

    public static void resetLastTimeToUpdate(Context context) {
        TimeUpdater.getInstance(context.getApplicationContext()).saveLastTime(-1);
    }

    public static boolean isDbOutdated(Context context) {
        return TimeUpdater.getInstance(context.getApplicationContext()).isDatabaseOutdate();
    }

    /**
     * Stops the update service and running tasks, clears notifications, containers and widget
     * state, and clears the database last.
     */
    public static void clearData(CalendarApplication app) {

        // Stop database update service
        app.stopServiceUpdater();

        // Clean GCM information
        cleanGcmData(app);

        // Release data from containers
        Container.getsInstance().clear();

        // Remove all application gcm notifications from the notification area
        removeAppNotifications(app);

        // Stop all running tasks
        AsyncExecutor.stopExecutor();

        // Update widget
        BaseFragmentActivity.updateWidget(app);

        // Clean widget
        Intent intentCleanContainer = new Intent();
        intentCleanContainer.setAction("ru.pelraro.calendar.action.ACTION_CLEAN_WIDGET_CONTAINER");
        app.sendBroadcast(intentCleanContainer);

        // Clear Database
        CalendarDatabase.clearDatabase();
    }

    /**
     * Walks directories recursively and deletes each non-directory entry; directories themselves
     * are not deleted.
     */
    private static void deleteFiles(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (String child : children) {
                deleteFiles(new File(file, child));
            }
        } else {
            file.delete();
        }
    }

    private static void cleanGcmData(CalendarApplication app) {
        app.getPreference().saveBoolean("was_device_registered_on_server", false);
        app.getPreference().saveString("registration_id", null);
    }

    private static void removeAppNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the group notification of these three push types is cancelled.
        manager.cancel(PushType.CALENDAR_SHARING.getGroupNotificationId());
        manager.cancel(PushType.EVENT_SHARING.getGroupNotificationId());
        manager.cancel(PushType.EVENT_NOTIFY.getGroupNotificationId());
    }

    /**
     * The logout request runs off the main thread only when a cookie exists, and its result is not
     * used.
     */
    public static void tryInvalidateCookieOnServer(final UserSession session) {
        if (!TextUtils.isEmpty(session.getCookie())) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    new ServerApiHelper().logout(session);
                    return null;
                }
            }.execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_splash);
        mApp = (CalendarApplication) getApplication();
        mDatabase = CalendarApplication.openDatabase();
        mSession = UserSession.restore(this);
        initLoginFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start of the activity asks the fragment to load again.
        mAuthorizeFragment.loadAllTasks(mApp, true, mSession, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so that changes stored elsewhere while paused are picked up;
        // onPause writes it back.
        mSession = UserSession.restore(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSession.store(this);
    }

    private void initLoginFragment() {
        mAuthorizeFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);
        if (mAuthorizeFragment == null) {
            mAuthorizeFragment = new LoginFragment();
            // Retained, so it survives recreation; the listener is set again each time because the
            // new activity instance must receive the callbacks.
            mAuthorizeFragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().add(mAuthorizeFragment, TAG_LOGIN).commit();
        }
        mAuthorizeFragment.setLoginStateListener(this);
    }

    @Override
    public void onDataLoading() {
    }

    @Override
    public void onDataRequiredSuccess() {
        installApp();
    }

    @Override
    public void onDataFirstSuccess() {
        justAuthorized = true;
        prepareMovingToHome();
    }

    @Override
    public void onDataPrimarySuccess() {
        moveToHome();
    }

    @Override
    public void onDataFailed(Exception e) {
        // Drops the stored token, reports the error with a message and closes the splash screen.
        mSession = UserSession.clearToken(this);

        CalendarApplication.CrashReporter.handleCaughtException(this, e, null,
                R.string.err__get_load_data);
        finish();
    }

    @Override
    public void onIdle() {
        mSession = UserSession.restore(this);
        boolean logout = getIntent()
                .getBooleanExtra("biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED", false);
        if (logout) {
            // A freshly restored copy is handed to the background logout because mSession is
            // cleared on the next lines.
            tryInvalidateCookieOnServer(UserSession.restore(this));
            mSession.clearSession();
            mSession.store(this);
            mSession.logout(this);
            clearData(mApp);
        } else if (mSession.isAuthorized()) {
            prepareMovingToHome();
        }
    }

    /**
     * Passes the widget bundle from the launching intent on, together with whether the user has
     * just logged in, and starts the time updater only after HomeActivity is launched.
     */
    private void moveToHome() {
        Intent intentArgs = getIntent();
        Bundle args = null;
        if (null != intentArgs) {
            args = intentArgs.getBundleExtra("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE");
        }
        finish();
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.JUST_AUTHORIZED", justAuthorized);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", args);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        initTimeUpdater(this);
    }

    private void installApp() {
        // "reload" is a one-shot flag. When it is set it is cleared and the outdated-database
        // check is skipped. Otherwise an outdated database stops the updater and resets the last
        // update time, so initTimeUpdater records a new time later. The first load starts in both
        // cases.
        boolean reload = mApp.getPreference().loadBoolean("reload", false);
        if (reload) {
            mApp.getPreference().saveBoolean("reload", false);
        } else if (isDbOutdated(this)) {
            mApp.stopServiceUpdater();
            resetLastTimeToUpdate(this);
        }
        mAuthorizeFragment.loadFirstTasks(mApp, mSession);
    }

    private void prepareMovingToHome() {
        if (!isMovedToHome && !isUserLeft) {
            isMovedToHome = true;

            // Prepare database
            mDatabase.clearDeletedCalendars();
            mDatabase.clearDeletedEvents();
            mDatabase.clearDeletedTodo();

            mAuthorizeFragment.loadPrimaryTasks(mApp, mSession);
        }
    }

    @Override
    public void onBackPressed() {
        // Clears and stores an empty session, and marks the user as gone so that pending callbacks
        // do not move to the home screen.
        isUserLeft = true;
        UserSession session = UserSession.restore(this);
        session.clearSession();
        session.store(this);
        mSession = session;
        super.onBackPressed();
    }
}
