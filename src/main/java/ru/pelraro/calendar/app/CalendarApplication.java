/*
 * Configures shared libraries at startup and runs a repeating background update loop. onCreate
 * sets up logging, analytics, version info, network and bitmap cache limits, plural resources, and
 * a receiver that lets a widget broadcast start the loop. launchServiceUpdater posts an Updater at
 * once, and each Updater run schedules the next one 60 seconds later and then starts
 * UpdaterIntentService. The loop continues until stopServiceUpdater or cleanAppResources removes
 * pending runs. A lazily built enum singleton provides the shared database using the application
 * context stored in onCreate, and CrashReporter routes runtime errors by development stage.
 */
package ru.pelraro.calendar.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.flurry.android.FlurryAgent;
import com.seppius.i18n.plurals.PluralResources;

import java.lang.ref.WeakReference;

import org.apache.http.conn.ssl.SSLSocketFactory;

import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.activity.BaseFragmentActivity;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.service.UpdaterIntentService;
import ru.pelraro.calendar.utils.C;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.log.L;

public class CalendarApplication extends Application {
    /**
     * Delay in milliseconds between Updater runs, that is 60 seconds.
     */
    private static final int DELAY = 60000;

    /**
     * Set in onCreate and read when the database singleton is first built.
     */
    private static WeakReference<Context> sWeakContext;
    private static C.DevStage sDevStage;
    private static int VERSION_CODE;
    private static String VERSION_NAME;
    private Intent mUpdateServiceIntent;
    /**
     * Sent to the update service with each request; set by useActivity and reset in
     * cleanAppResources.
     */
    private boolean wasActivityCreated;
    /**
     * Guards launchServiceUpdater so only one update loop is scheduled at a time.
     */
    private boolean isIntentServiceActivated;
    private Handler mHandler;
    private Updater mUpdater;
    /**
     * Counts scheduled Updater posts and is used only for logging.
     */
    private int mCounter;
    private PrefUtil mPref;
    /**
     * Stays null if PluralResources construction throws in onCreate.
     */
    public static PluralResources mPluralResources;
    private WidgetUpdateReceiver mWidgetUpdateReceiver;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.init();
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "FLURRY_API_KEY");

        mCounter = 0;
        long startTime = System.currentTimeMillis();
        // One intent is reused for every service start and stop, so extras put on it later persist
        // across requests.
        mUpdateServiceIntent = new Intent(this.getApplicationContext(), UpdaterIntentService.class);
        mUpdateServiceIntent.putExtra("ru.pelraro.calendar.service.ARG", "ru.pelraro.calendar.service.ARG");

        mHandler = new Handler();

        mPref = PrefUtil.getInstance(this.getApplicationContext());

        sWeakContext = new WeakReference<>(getApplicationContext());

        WeakReference<CalendarApplication> sWeakApplication = new WeakReference<CalendarApplication>(this);
        // Updater and the widget receiver share one weak reference to this application.
        mUpdater = new Updater(sWeakApplication);
        try {
            // If the package lookup fails, VERSION_NAME stays null and VERSION_CODE stays 0.
            VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            VERSION_CODE = OSSystemHelper.getAppVersion(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // The stage is fixed to RELEASE here, so after startup needShowLogs returns false and
        // CrashReporter reports exceptions instead of rethrowing them.
        sDevStage = C.DevStage.RELEASE;
        L.verbose("App. VersionStage : [%s], VersionName : [%s], VersionCode : [%d], ApiUrl : [%s]", sDevStage,
                VERSION_NAME, VERSION_CODE, sDevStage.getApiUrl());

        AjaxCallback.setNetworkLimit(6);
        AjaxCallback.setSSF(SSLSocketFactory.getSocketFactory());
        BitmapAjaxCallback.setIconCacheLimit(30);
        BitmapAjaxCallback.setCacheLimit(30);
        BitmapAjaxCallback.setPixelLimit(2304);
        // 2e6 is a double, cast here to the int 2000000.
        BitmapAjaxCallback.setMaxPixelLimit((int) 2e6);

        try {
            mPluralResources = new PluralResources(getResources());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        mWidgetUpdateReceiver = new WidgetUpdateReceiver(sWeakApplication);
        // Registering in onCreate lets a widget start the update loop without any activity.
        registerReceiver(mWidgetUpdateReceiver,
                new IntentFilter("ru.pelraro.calendar.action.ACTION_RUN_UPDATING_SERVICE_FROM_WIDGET"));

        L.verbose("Performance. {CalendarApplication}. onCreate. Time : [%d]", (System.currentTimeMillis() - startTime));
    }

    public void useActivity() {
        // The flag reaches the service on the next request.
        wasActivityCreated = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // cleanAppResources unregisters the widget receiver, so it is registered again here to
        // keep widget broadcasts arriving after a low-memory cleanup.
        cleanAppResources();
        registerReceiver(mWidgetUpdateReceiver,
                new IntentFilter("ru.pelraro.calendar.action.ACTION_RUN_UPDATING_SERVICE_FROM_WIDGET"));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        cleanAppResources();
    }

    public PrefUtil getPreference() {
        return mPref;
    }

    public void launchServiceUpdater() {
        L.verbose("IntentService. launchServiceUpdater was invoked!");
        // A second launch while the loop is active is ignored; the flag is cleared by
        // stopServiceUpdater and cleanAppResources.
        if (!isIntentServiceActivated) {
            L.verbose("IntentService. launchServiceUpdater. LAUNCH!");
            isIntentServiceActivated = true;
            // The first run is posted with no delay, and later runs are scheduled by Updater
            // itself.
            sendRequestToUpdate(true);
        }
    }

    public void stopServiceUpdater() {
        L.verbose("IntentService. stopServiceUpdater");
        isIntentServiceActivated = false;
        stopService(mUpdateServiceIntent);
        // Pending Updater posts are removed as well; otherwise the next run would reschedule the
        // loop and start the service again.
        clearUpdaterRequests();
    }

    private void requestService() {
        L.verbose("IntentService. requestService");
        // The extra is refreshed on each request so the service sees the current flag.
        mUpdateServiceIntent.putExtra("ru.pelraro.calendar.service.WAS_ACTIVITY_CREATED", wasActivityCreated);
        startService(mUpdateServiceIntent);
    }

    private void sendRequestToUpdate(boolean isOneTime) {
        mCounter++;
        // true posts the Updater immediately, false posts it after DELAY.
        if (isOneTime) {
            L.verbose("IntentService. sendRequestToUpdate. NOW!");
            mHandler.post(mUpdater);
        } else {
            L.verbose("IntentService. sendRequestToUpdate. AFTER 60 secs!");
            mHandler.postDelayed(mUpdater, DELAY);
        }
        L.verbose("IntentService. sendRequestToUpdate. Counter : [%d]", mCounter);
    }

    private void clearUpdaterRequests() {
        L.verbose("IntentService. clearUpdaterRequests");
        // The null check covers a call made before onCreate has created the handler.
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdater);
        }
    }

    /**
     * Built on the first call, which requires onCreate to have stored the context because the enum
     * constructor dereferences sWeakContext.
     */
    public static CalendarDatabase openDatabase() {
        return Database.DB.getInstance();
    }

    /**
     * Enum singleton: DB is built once, on first access, so the database is opened a single time.
     */
    private enum Database {
        DB;
        private CalendarDatabase mDatabase;

        Database() {
            mDatabase = new CalendarDatabase(sWeakContext.get());
            mDatabase.openDatabase();
            // Extra database features are enabled only on OS version 3.0 or later.
            if (OSSystemHelper.OS_VERSION >= OSSystemHelper.OsVersion.OS_3_0.getIntVersion()) {
                mDatabase.useAllFeaturesApi11();
            }
        }

        public CalendarDatabase getInstance() {
            return mDatabase;
        }
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static int getVersionAppCode() {
        return VERSION_CODE;
    }

    public static UnauthorizedException getUnauthorizedException() {
        return new UnauthorizedException();
    }

    public static C.DevStage getDevelopmentStage() {
        return sDevStage;
    }

    public static boolean needShowLogs() {
        // True only when a stage is set and it is none of RELEASE, BETA or ALPHA.
        return (sDevStage != null)
                && (!C.DevStage.RELEASE.equals(sDevStage))
                && (!C.DevStage.BETA.equals(sDevStage))
                && (!C.DevStage.ALPHA.equals(sDevStage));
    }

    public static class CrashReporter {
        /**
         * Static helpers only; the constructor throws so the class cannot be instantiated, even by
         * reflection.
         */
        private CrashReporter() {
            throw new AssertionError("You cannot invoke constructor!");
        }

        public static void throwRuntimeException(RuntimeException cause) {
            cause.printStackTrace();
            // In RELEASE the exception goes to sendException and execution continues; in any other
            // stage it is rethrown to the caller.
            if (C.DevStage.RELEASE.equals(CalendarApplication
                    .getDevelopmentStage())) {
                sendException(cause);
            } else {
                throw cause;
            }
        }

        public static void sendException(Throwable e) {
            e.printStackTrace();
            if (Validator.isUnauthorized(e, null)) {
            }
        }

        public static void sendException(String message, Throwable e) {
        }

        public static void handleCaughtException(BaseActivity activity, Throwable exception,
                                                 DialogInterface.OnClickListener listener, int errorMessageResourceId) {
            // Reports the exception, then shows the message resource in the activity's error
            // dialog with the given listener.
            CrashReporter.sendException(exception);
            String errorMessage = activity.getString(errorMessageResourceId);
            activity.showErrorDialog(errorMessage, listener);
        }

        public static void handleCaughtException(final Context context, final Throwable exception,
                                                 final DialogInterface.OnClickListener listener, final int errorMessageResourceId) {
            // A null exception shows no dialog.
            if (exception != null) {
                CrashReporter.sendException(exception);
                String errorMessage = context.getString(errorMessageResourceId);
                BaseFragmentActivity.showErrorDialog(context, errorMessage, listener);
            }
        }
    }

    private void cleanAppResources() {
        // Shared by onLowMemory and onTerminate: clears the container and bitmap caches, resets
        // both flags, cancels pending Updater runs and unregisters the widget receiver.
        Container.getsInstance().clear();
        AQUtility.cleanCacheAsync(this, 3000000L, 2000000L);
        wasActivityCreated = false;
        BitmapAjaxCallback.clearCache();
        isIntentServiceActivated = false;
        clearUpdaterRequests();
        try {
            // If the receiver is already unregistered, the IllegalArgumentException is only
            // printed.
            unregisterReceiver(mWidgetUpdateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure is reported instead of only printed.
            CrashReporter.sendException(e);
        }
    }

    /**
     * Runnable posted on the main handler; it holds the application weakly and does nothing once
     * that reference is cleared.
     */
    private static class Updater implements Runnable {
        private final WeakReference<CalendarApplication> mWeaApp;

        public Updater(WeakReference<CalendarApplication> app) {
            mWeaApp = app;
        }

        @Override
        public void run() {
            final CalendarApplication app = mWeaApp.get();
            L.verbose("IntentService. Updater. onReceive. App : [%s]", app);
            if (app != null) {
                // The next run is scheduled before the service is started, so every run keeps the
                // loop going.
                app.sendRequestToUpdate(false);
                app.requestService();
            }
        }
    }

    /**
     * Lets a widget broadcast start the update loop.
     */
    private static class WidgetUpdateReceiver extends BroadcastReceiver {
        private final WeakReference<CalendarApplication> mWeakApp;

        public WidgetUpdateReceiver(WeakReference<CalendarApplication> app) {
            this.mWeakApp = app;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the application is still reachable and the action matches the
            // registered one.
            if (mWeakApp != null && mWeakApp.get() != null &&
                    "ru.pelraro.calendar.action.ACTION_RUN_UPDATING_SERVICE_FROM_WIDGET".equals(intent.getAction())) {
                mWeakApp.get().launchServiceUpdater();
            }
        }
    }
}
