/*
 * Base activity for the calendar screens: it builds the shared session, database, offline manager
 * and receivers that subclasses use, and routes errors into one set of dialogs. onCreate creates
 * the collaborators. onStart installs the activity as the process-wide uncaught exception handler
 * and registers the offline manager; onStop undoes both. onResume and onPause restore and store
 * the session and register and unregister the page-update receiver, so that receiver only works
 * while the screen is in front. Unauthorized signals from uncaught exceptions, update broadcasts
 * and listener callbacks all end in showUnAuthorizedDialog, whose OK button logs out. Connectivity
 * broadcasts restart the updater and send queued offline tasks on reconnect, and stop the updater
 * on disconnect.
 */
package ru.pelraro.calendar.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.CalendarInternetInfoResponser;
import ru.pelraro.calendar.exception.CrfTokenException;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.managers.InvitationsManager;
import ru.pelraro.calendar.managers.OfflineManager;
import ru.pelraro.calendar.managers.ReceiverManager;
import ru.pelraro.calendar.tasks.AbstractBackgroundTask;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.helper.SidebarHelper;
import ru.pelraro.calendar.utils.C;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.CalendarWizard;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.SendHelper;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.calendar.utils.ui.DialogHelper;

public class BaseActivity extends FragmentActivity implements Thread.UncaughtExceptionHandler,
        OnUnAuthorizeStateListener, AsyncExecutor.OnInternetTaskRefuseListener,
        InvitationsManager.OnInvitationOperationFinishListener, SendHelper.OnSendHelperUnAuthorizeListener {
    /**
     * Broadcast by updateWidget, for example after an invitation operation finishes. One static
     * Intent instance is reused for every send.
     */
    public static final Intent INTENT_UPDATE_WIDGET =
            new Intent("ru.pelraro.calendar.action.ACTION_UPDATE_MAIL_RU_CALENDAR_WIDGET");

    /**
     * Broadcast by updateWidgetCalendarChanged. Like the constant above, one shared static
     * instance is sent each time.
     */
    public static final Intent INTENT_UPDATE_WIDGET_CALENDAR_CHANGED =
            new Intent("ru.pelraro.calendar.action.ACTION_UPDATE_CALENDAR_CHANGED");

    /**
     * The system connectivity-change action. It is the only action in mInternetIntentFilter, which
     * is built for mInternetReceiver.
     */
    private static final String ACTION_INTERNET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    protected static final int DELAY_TASK_AFTER_RESUME = 100;

    protected CalendarApplication mApp;
    /**
     * Keeps the unauthorized dialog to one per activity instance. Nothing in this class resets it
     * to false, so after the first dialog later unauthorized signals are ignored.
     */
    protected boolean isUnAuthorizedDialogShown = false;
    /**
     * This class only reads the flag, in closeActivity, where it is returned to the caller as a
     * result extra.
     */
    protected boolean isDayChanged;
    protected ActionBar mActionbar;

    //Managers
    protected UserSession mSession;
    protected CalendarDatabase mDatabase;
    protected OfflineManager mOfflineManager;
    protected InvitationsManager mInviteManager;
    protected ReceiverManager mReceiverManager;

    //Sidebar
    protected SidebarHelper mSidebar;

    private OnHardwareMenuClickListener mHardwareMenuClickListener;
    private OnOfflineTaskListener mOfflineTaskListener;
    private DateTimeUtil.OnDayChangeListener mDayChangeListener;
    private DateTimeUtil.OnTimeZoneChangeListener mTimeZoneChangeListener;
    private OnActivityUpdateListener mActivityUpdateListener;

    // Internet changes
    protected InternetConnectedReceiver mInternetReceiver;
    protected IntentFilter mInternetIntentFilter;

    // IntentService Updater
    private UpdateReceiver mUpdateReceiver;
    protected IntentFilter mUpdateIntentFilter;

    //Crash detector
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    /**
     * Set only by activateToHockeyApp. onStart reads it, so a subclass must activate before
     * onStart runs for crash and update checks to happen.
     */
    private boolean isNeedListenToHockeyApp;

    /**
     * Holds connectivity state across broadcasts, so the connectivity receiver can act on
     * transitions instead of on every broadcast.
     */
    private CalendarInternetInfoResponser mInternetResponser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the StrictMode policies are already in force for the rest
        // of creation.
        turnOnANRDetector();
        super.onCreate(savedInstanceState);
        mSession = UserSession.restore(this);
        mOfflineManager = new OfflineManager(this, mSession);
        mInternetReceiver = new InternetConnectedReceiver(new WeakReference<>(this));
        mInternetIntentFilter = new IntentFilter(ACTION_INTERNET_CHANGE);
        mUpdateIntentFilter = new IntentFilter("ru.pelraro.calendar.action.ACTION_UPDATE_PAGE");
        mApp = (CalendarApplication) getApplication();
        mApp.useActivity();
        mDatabase = CalendarApplication.openDatabase();
        mUpdateReceiver = new UpdateReceiver();
        mReceiverManager = ReceiverManager.getInstance(getApplicationContext());
        // If the current default handler is another BaseActivity, for example an earlier screen
        // that is still started, its saved fallback is taken instead. Example: A installs itself
        // in onStart; B is then created, sees A, and stores A's fallback. B's fallback is then the
        // process handler and not activity A.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof BaseActivity) {
            handler = ((BaseActivity) handler).mDefaultExceptionHandler;
        }
        mDefaultExceptionHandler = handler;
        mInternetResponser = new CalendarInternetInfoResponser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restored again on every resume, so changes another activity stored in its onPause are
        // picked up.
        mSession = UserSession.restore(this);
        // Passes the listeners registered at this point. Subclasses must set them before onResume
        // for them to be used.
        initDateData(false);
        // Paired with the unregister in onPause, so page-update broadcasts only reach the activity
        // in front.
        mReceiverManager.registerReceiver(mUpdateReceiver, mUpdateIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session is saved on each pause. The next activity's onResume restores it, which
        // gives the hand-off between screens.
        mSession.store(this);
        mReceiverManager.unregisterReceiver(mUpdateReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Process-wide. The most recently started activity owns it until its own onStop.
        Thread.setDefaultUncaughtExceptionHandler(this);
        mOfflineManager.register(this, this);
        // Crash and update checks run only when the subclass opted in and the development stage is
        // not RELEASE.
        if (isNeedListenToHockeyApp && !C.DevStage.RELEASE.equals(CalendarApplication.getDevelopmentStage())) {
            L.verbose("LISTEN HOCKEY APP");
            checkForCrashes();
            checkForUpdates();
        } else {
            L.verbose("NOT LISTEN HOCKEY APP");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Restores the fallback only while this activity still owns the handler. During a screen
        // change the next activity's onStart usually runs before this onStop, and its handler must
        // stay installed.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(mDefaultExceptionHandler);
        }
        mOfflineManager.unregister();
        // The invitation manager is created lazily by listenInvitations, so it is null on screens
        // that never listen.
        if (mInviteManager != null) {
            mInviteManager.unregister();
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean shouldStopTracing;
        switch (keycode) {
            // The menu key is always consumed and reports true, even when no hardware-menu
            // listener is set.
            case KeyEvent.KEYCODE_MENU:
                processHardwareMenuClick();
                shouldStopTracing = true;
                break;
            default:
                shouldStopTracing = super.onKeyDown(keycode, e);
                break;
        }
        return shouldStopTracing;
    }

    private void checkForCrashes() {
        // Registers with HockeyApp's CrashManager using the app id of the current development
        // stage and a CrashListener that supplies the contact string.
        CrashManager.register(this, CalendarApplication.getDevelopmentStage().getHockeyAppId(), getCrashManager());
    }

    private CrashManagerListener getCrashManager() {
        return new CrashListener(getApplicationContext());
    }

    /**
     * Finishes this screen, then starts the login activity. FLAG_ACTIVITY_CLEAR_TOP removes
     * activities above an existing login instance in the task. The boolean extra tells the login
     * screen that the user was unauthorized.
     */
    public void logout() {
        finish();
        Intent unauthorized_intent = new Intent(getApplicationContext(), MailRuLoginActivity.class);
        unauthorized_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        unauthorized_intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED", true);
        startActivity(unauthorized_intent);
    }

    public final void handleError(final int message_id, final DialogInterface.OnClickListener okListener) {
        final String error_txt = getString(message_id);
        showErrorDialog(error_txt, okListener);
    }
    
    @Override
    public void onInvitationOperationFinished() {
        updateWidget();
    }

    @Override
    public void showNonExistDialog(int id, DialogInterface.OnClickListener listener) {
        showErrorDialog(getString(id), listener);
    }

    /**
     * A null or empty message falls back to the generic internal-error text. The dialog cannot be
     * cancelled, so only OK closes it; a null okListener just closes it. The builder is made on
     * the calling thread, but show() runs on the UI thread and is skipped if the activity is
     * finishing.
     */
    public final void showErrorDialog(final String error, final DialogInterface.OnClickListener okListener) {
        final AlertDialog.Builder builder = DialogHelper.createBuilder(this);
        builder.setTitle(getString(R.string.dlg_title__attention));
        if (!TextUtils.isEmpty(error)) {
            builder.setMessage(error);
        } else {
            builder.setMessage(getString(R.string.err__internal));
        }
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.btn__ok), okListener);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    public final void showConfirmDialog(String message, String labelBtnOk, final DialogInterface.OnClickListener okListener,
                                        final DialogInterface.OnClickListener cancelListener) {
        final AlertDialog.Builder builder = DialogHelper.createBuilder(this);
        builder.setTitle(getString(R.string.dlg_title__attention));
        builder.setMessage(message);
        builder.setCancelable(false);
        // An empty or null label falls back to the default OK text. Cancel always uses the
        // standard label.
        builder.setPositiveButton(TextUtils.isEmpty(labelBtnOk) ? getString(R.string.btn__ok) : labelBtnOk, okListener);
        builder.setNegativeButton(getString(R.string.btn__cancel), cancelListener);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Safe to call from any thread, because the toast is posted to the UI thread. It uses the
     * short duration.
     */
    public void showToastMessage(final int resource_id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, getString(resource_id), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike the resource overload, this builds the toast on the calling thread with the long
     * duration. Callers off the UI thread, which has no Looper, should use the other overload.
     */
    public void showToastMessage(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public OfflineManager getOfflineManager() {
        return mOfflineManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // here you should analyze the exception and decide if you can handle it
        // if you can't, pass it to the original handler
        L.error("uncaughtException. Something wrong");
        L.error("Error occured : ", exception);

        // Order matters. Server errors are checked first, then unauthorized, then network errors,
        // then CrfTokenException. Only these four cases are handled here; the exception is not
        // forwarded, so the fallback handler never sees it.
        if (Validator.isServerError(exception)) {
            showToastMessage(R.string.err__server_error);
        } else if (Validator.isUnauthorized(exception, mApp)) {
            stopUpdatedService();
            showUnAuthorizedDialog();
        } else if (Validator.isInternetConnectedError(exception)) {
            showToastMessage(R.string.err__internet_connected);
            stopUpdatedService();
        } else if (exception instanceof CrfTokenException) {
            stopUpdatedService();
            showUnAuthorizedDialog();
        } else {
            // Any other exception stops the updater and goes to the fallback handler. The exit
            // checker then finishes the activity after about five seconds.
            stopUpdatedService();
            mDefaultExceptionHandler.uncaughtException(thread, exception);
            startExitChecker();
        }
    }

    @Override
    public void onUserUnAuthorized() {
        showUnAuthorizedDialog();
    }

    /**
     * Synchronized together with the flag, so concurrent callers from the exception handler,
     * receivers and listener callbacks produce one dialog. Pressing OK runs mUnathorizeClick,
     * which logs out.
     */
    public synchronized void showUnAuthorizedDialog() {
        if (!isUnAuthorizedDialogShown) {
            isUnAuthorizedDialogShown = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleError(R.string.err__unauthorized, mUnathorizeClick);
                }
            });
        }
    }

    @Override
    public void onTaskRefused() {
        // The null listener means OK only closes the dialog. Nothing is retried.
        showErrorDialog(getString(R.string.err__internet_connected), null);
    }

    /**
     * When CalendarWizard reports the data as not ready, it shows a blocking dialog. OK saves the
     * "reload" preference, clears the database and logs out, in that order, so the flag is stored
     * before the session ends.
     */
    protected void validateCalendarEntities() {
        CalendarWizard wizard = new CalendarWizard(mDatabase);
        if (!wizard.isCalendarReadyToWork()) {
            showErrorDialog(getString(R.string.err__not_ready), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mApp.getPreference().saveBoolean("reload", true);
                    CalendarDatabase.clearDatabase();
                    logout();
                }
            });
        }
    }

    /**
     * Called from the connectivity receiver. The updater service is launched only while the device
     * reports a connection.
     */
    private void startServiceIfNeed() {
        if (OSSystemHelper.isInternetConnected(getApplicationContext())) {
            mApp.launchServiceUpdater();
        }
    }

    protected void closeActivity(int resultCode, Intent data) {
        // A null result Intent is replaced with an empty one, so the caller always receives the
        // day-changed extra.
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("biz.cactussoft.mail.calendar.extras.DAY_CHANGED", isDayChanged);
        setResult(resultCode, data);
        finish();
    }

    /**
     * The manager is created once per activity and registered on every call. onStop unregisters
     * it, so a later call is needed to register it again.
     */
    protected void listenInvitations() {
        if (mInviteManager == null) {
            mInviteManager = new InvitationsManager(mOfflineManager);
        }
        mInviteManager.register(this);
    }

    protected void updateWidget() {
        L.verbose("Widget. BaseActivity. updateWidget");
        sendBroadcast(INTENT_UPDATE_WIDGET);
    }

    protected void updateWidgetCalendarChanged() {
        L.verbose("Widget. BaseActivity. updateWidgetCalendarChanged");
        sendBroadcast(INTENT_UPDATE_WIDGET_CALENDAR_CHANGED);
    }

    /**
     * Requires listenInvitations to have run first. Until then mInviteManager is null and this
     * call throws.
     */
    protected void loadCountInvitations(AbstractBackgroundTask.OnBackgroundTaskCallback<Integer> callback) {
        mInviteManager.loadCountInvitations(callback);
    }

    /**
     * count must not be null, since the comparison unboxes it. The sidebar is optional, but
     * mActionbar must be set. Example: 3 shows a clickable counter reading "3" that opens the
     * invitations list; 0 or a negative value hides the counter.
     */
    protected void showCountInvitationsOnHomeMonth(Integer count) {
        if (mSidebar != null) {
            mSidebar.showNotificationButton(count);
        }
        if (count > 0) {
            mActionbar.initCountInvitations(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openInvitations();
                }
            }, R.drawable.ic_counter, true, String.valueOf(count));
        } else {
            mActionbar.initCountInvitations(null, R.drawable.ic_counter, false, null);
        }
    }

    protected void openInvitations() {
        // The result comes back to onActivityResult with request code 1008.
        startActivityForResult(new Intent(this, InvitationsListActivity.class), 1008);
    }

    protected void activateToHockeyApp() {
        isNeedListenToHockeyApp = true;
    }

    protected void stopUpdatedService() {
        L.verbose("IntentService. Base. stopUpdatedService");
        mApp.stopServiceUpdater();
    }

    /**
     * Only unauthorized exceptions cause a reaction. Any other exception passed here is ignored.
     */
    protected void processException(Exception exception) {
        if (Validator.isUnauthorized(exception, mApp)) {
            showUnAuthorizedDialog();
        }
    }

    /**
     * Shared by every unauthorized dialog. Any OK press leads to logout.
     */
    private final DialogInterface.OnClickListener mUnathorizeClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            logout();
        }
    };

    protected void setOnHardwareMenuClickListener(OnHardwareMenuClickListener listener) {
        mHardwareMenuClickListener = listener;
    }

    protected void setOnOfflineTaskListener(OnOfflineTaskListener listener) {
        mOfflineTaskListener = listener;
    }

    /**
     * Unlike showErrorDialog, it does not check isFinishing before showing.
     */
    public void showDialogOnUiThread(final Dialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * The start time goes as a string extra only when the caller does not want the default time.
     * The form opens on the event fragment, and its result returns with request code 1000.
     */
    protected void showDefaultAddEventForm(long timeInMillis, boolean isDefaultTime) {
        Intent intent = new Intent(this, AddEntityActivity.class);
        if (!isDefaultTime) {
            intent.putExtra("biz.cactussoft.mail.calendar.extras.TIME_IN_MILLIS", String.valueOf(timeInMillis));
        }
        intent.putExtra("biz.cactussoft.mail.calendar.extras.INITIAL_FRAGMENT", "EventFragment");
        startActivityForResult(intent, 1000);
    }

    /**
     * Registered through ReceiverManager only between onResume and onPause. Any other action is
     * ignored.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            L.verbose("IntentService. Action  : [%s]", action);
            if ("ru.pelraro.calendar.action.ACTION_UPDATE_PAGE".equals(action)) {
                final Bundle bundle = intent.getBundleExtra("biz.cactussoft.mail.calendar.extras.EXTRA_SERVICE_UPDATING_BUNDLE");
                processUpdatedInfoBundle(bundle);
                // The bundle may be null here.
                CalendarUtil.logBundle(bundle);
            }
        }
    }

    /**
     * The presence of the unauthorized key triggers the dialog, whatever its value. The update
     * listener is notified afterwards in every case, even with a null or empty bundle.
     */
    private void processUpdatedInfoBundle(final Bundle bundle) {
        boolean unAuthorizedNeed = false;
        if (bundle != null && !CollectionUtils.isEmpty(bundle.keySet())) {
            if (bundle.containsKey("biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED")) {
                unAuthorizedNeed = true;
            }
        }
        if (unAuthorizedNeed) {
            showUnAuthorizedDialog();
        }
        notifyActivity(bundle);
    }

    private void notifyActivity(final Bundle bundle) {
        if (mActivityUpdateListener != null) {
            mActivityUpdateListener.onActivityUpdated(bundle);
        }
    }

    /**
     * Reopens the database reference before work starts. Offline tasks run only while connected,
     * and the results go to the given listener. methodName only appears in the trace output.
     */
    protected void sendOfflineTasks(final OnOfflineTaskListener listener, final String methodName) {
        L.verbose("Offline. sendOfflineTasks. Caller : [%s]", methodName);
        mDatabase = CalendarApplication.openDatabase();
        if (OSSystemHelper.isInternetConnected(getApplicationContext())) {
            mOfflineManager.processAvailableOfflineTasks(listener);
        }
    }

    /**
     * Walks the tree recursively and switches only leaf views. ViewGroups inside the tree keep
     * their own enabled state. A root that is not a ViewGroup is switched directly, and null does
     * nothing.
     */
    protected void enableLayout(View layout, boolean isEnable) {
        if (layout != null) {
            if (layout instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) layout;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = viewGroup.getChildAt(i);
                    if (child instanceof ViewGroup) {
                        enableLayout(child, isEnable);
                    } else {
                        child.setClickable(isEnable);
                        child.setEnabled(isEnable);
                    }
                }
            } else {
                layout.setClickable(isEnable);
                layout.setEnabled(isEnable);
            }
        }
    }

    protected void setOnDayChangeListener(DateTimeUtil.OnDayChangeListener listener) {
        mDayChangeListener = listener;
    }

    protected void setOnActivityUpdateListener(OnActivityUpdateListener updateListener) {
        mActivityUpdateListener = updateListener;
    }

    protected void setOnTimeZoneChangeListener(DateTimeUtil.OnTimeZoneChangeListener timeZoneChangeListener) {
        mTimeZoneChangeListener = timeZoneChangeListener;
    }

    protected void initDateData(boolean isNeedUpdate) {
        DateTimeUtil.initMainData(mDayChangeListener, mTimeZoneChangeListener, isNeedUpdate);
    }

    /**
     * The background thread waits at least five seconds in one-second sleeps, then finishes the
     * activity. An interrupt does not shorten the wait, because the loop checks the time that has
     * passed, not the sleep count.
     */
    private void startExitChecker() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    long time = System.currentTimeMillis();
                    while ((System.currentTimeMillis() - time) < 5000) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }

    private void checkForUpdates() {
        C.DevStage version = CalendarApplication.getDevelopmentStage();
        // Update checks skip both RELEASE and ALPHA. Combined with the check in onStart, ALPHA
        // builds report crashes but never look for updates.
        if (!C.DevStage.RELEASE.equals(version) && !C.DevStage.ALPHA.equals(version)) {
            UpdateManager.register(this, version.getHockeyAppId());
        }
    }

    /**
     * StrictMode is turned on only in the DEV stage, and every violation is only logged. From OS
     * 3.0 up, the VM policy adds activity and closable leak checks and the thread policy adds
     * custom slow calls. Older versions use detectAll for the VM policy.
     */
    private void turnOnANRDetector() {
        C.DevStage devStage = CalendarApplication.getDevelopmentStage();
        if (C.DevStage.DEV.equals(devStage)) {
            if (OSSystemHelper.OS_VERSION >= OSSystemHelper.OsVersion.OS_3_0.getIntVersion()) {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .detectActivityLeaks()
                        .detectLeakedSqlLiteObjects()
                        .detectLeakedClosableObjects()
                        .build());
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectCustomSlowCalls()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyLog()
                        .build());
            } else {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectAll()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .detectLeakedSqlLiteObjects()
                        .build());

                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyLog().build());
            }
        }
    }

    private void processHardwareMenuClick() {
        if (mHardwareMenuClickListener != null) {
            mHardwareMenuClickListener.onHardwareMenuClicked();
        }
    }

    /**
     * Returns the trimmed text, or "" when the view has no text. Example: "  Lunch " gives
     * "Lunch".
     */
    protected String getText(TextView editText) {
        String text = "";
        CharSequence charSequence = editText.getText();
        if (charSequence != null) {
            text = charSequence.toString().trim();
        }
        return text;
    }

    @Override
    public void onUnAuthorizedWhileRequesting() {
        showUnAuthorizedDialog();
    }

    public interface OnActivityUpdateListener {
        void onActivityUpdated(Bundle bundle);
    }

    /**
     * Static, and holds the activity only through a WeakReference, so a registered receiver does
     * not keep a destroyed screen alive. Broadcasts that arrive after collection, or that have no
     * extras, do nothing.
     */
    private static class InternetConnectedReceiver extends BroadcastReceiver {
        private final WeakReference<BaseActivity> mWeakActivity;

        public InternetConnectedReceiver(WeakReference<BaseActivity> reference) {
            mWeakActivity = reference;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mWeakActivity != null && mWeakActivity.get() != null) {
                final BaseActivity mainActivity = mWeakActivity.get();
                final Bundle bundle = intent.getExtras();
                L.verbose("Offline. InternetConnectedReceiver. Action : [%s]", intent.getAction());
                CalendarUtil.logBundle(bundle);

                if (bundle != null && mainActivity != null) {
                    boolean isInternetConnected = OSSystemHelper.isInternetConnected(context);
                    // The current reading goes to the responser first. If the device is connected
                    // and the responser reports a change, the updater starts and queued offline
                    // tasks are sent.
                    mainActivity.mInternetResponser.processInternetConnectionState(isInternetConnected);
                    L.verbose("Offline. onReceive. isInternetConnected : [%s], Changed : [%s]", isInternetConnected, mainActivity.mInternetResponser.wasStateChanged());
                    if (isInternetConnected && mainActivity.mInternetResponser.wasStateChanged()) {
                        L.verbose("Offline. onReceive. Performs code as if internet is ON!");
                        mainActivity.startServiceIfNeed();
                        mainActivity.sendOfflineTasks(mainActivity.mOfflineTaskListener, "onReceive");
                    } else {
                        // Otherwise the broadcast's own no-connectivity flag is compared with the
                        // device reading. When the two agree, meaning not connected with the flag
                        // true or connected with the flag false, the reading is fed to the
                        // responser again.
                        boolean isNoConnection = bundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
                        L.verbose("Offline. onReceive. isInternetConnected : [%s], isNoConnection : [%s], Changed : [%s]",
                                            isInternetConnected, isNoConnection, mainActivity.mInternetResponser.wasStateChanged());
                        if (isInternetConnected != isNoConnection) {
                            mainActivity.mInternetResponser.processInternetConnectionState(isInternetConnected);
                        }
                        L.verbose("Offline. onReceive. AFTER. isInternetConnected : [%s], isNoConnection : [%s], Changed : [%s]",
                                            isInternetConnected, isNoConnection, mainActivity.mInternetResponser.wasStateChanged());
                        // The disconnect path runs only when the broadcast reports no connectivity
                        // and the responser reports a change. It saves the "after_offline"
                        // preference and stops the updater.
                        if (isNoConnection && mainActivity.mInternetResponser.wasStateChanged()) {
                            L.verbose("Offline. onReceive. Performs code as if internet is OFF!");
                            L.error("There's no network connection!");
                            mainActivity.mApp.getPreference().saveBoolean("after_offline", true);
                            mainActivity.stopUpdatedService();
                            L.verbose("IntentService. Base. onReceive. stopUpdatedService");
                        }
                    }
                }
            }
        }
    }

    public interface OnHardwareMenuClickListener {
        void onHardwareMenuClicked();
    }

    /**
     * Supplies the contact string for crash reports. The application context is held weakly, and
     * the returned string depends only on whether that context can still be reached: "empty" once
     * it has been collected.
     */
    private static final class CrashListener extends CrashManagerListener {
        private final WeakReference<Context> mAppContextReference;

        public CrashListener(Context context) {
            mAppContextReference = new WeakReference<>(context);
        }

        @Override
        public String getContact() {
            Context context = mAppContextReference.get();
            String gContact = "empty";
            if (context != null) {
                gContact = "Leaked crashListener";
            }
            return gContact;
        }
    }
}
