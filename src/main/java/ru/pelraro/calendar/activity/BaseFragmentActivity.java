/*
 * Base activity that sets up shared app services on create and ties them to the lifecycle. It
 * registers the offline manager and the page-update receiver between onStart and onStop, reloads
 * the session on resume and stores it on pause. Page-update broadcasts go through UpdateReceiver
 * to processUpdatedInfoBundle, which may open the unauthorized dialog and then passes the bundle
 * to the update listener a subclass has set. Every unauthorized callback leads to
 * showUnAuthorizedDialog, which clears the token, opens at most one dialog and logs out when OK is
 * pressed. The connectivity receiver restarts the updater and sends offline tasks when the
 * connection returns, and stops the updater when it is lost.
 */
package ru.pelraro.calendar.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.CalendarInternetInfoResponser;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.managers.InvitationsManager;
import ru.pelraro.calendar.managers.OfflineManager;
import ru.pelraro.calendar.managers.ReceiverManager;
import ru.pelraro.calendar.tasks.AbstractBackgroundTask;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.helper.SidebarHelper;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.SendHelper;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.calendar.utils.ui.DialogHelper;

public class BaseFragmentActivity extends FragmentActivity implements OnUnAuthorizeStateListener,
        AsyncExecutor.OnInternetTaskRefuseListener, InvitationsManager.OnInvitationOperationFinishListener,
        SendHelper.OnSendHelperUnAuthorizeListener {

    /**
     * One shared Intent instance, reused by every updateWidget call.
     */
    public static final Intent INTENT_UPDATE_WIDGET = new Intent("ru.pelraro.calendar.action.ACTION_UPDATE_MAIL_RU_CALENDAR_WIDGET");
    protected CalendarApplication mApp;
    protected UserSession mSession;
    protected CalendarDatabase mDatabase;
    protected OfflineManager mOfflineManager;
    /**
     * It is read and set under synchronized(this) in showUnAuthorizedDialog, so only the first
     * unauthorized report opens a dialog. Nothing in this class sets it back to false.
     */
    protected boolean isUnAuthorizedDialogShown = false;
    protected ReceiverManager mReceiverManager;
    protected SidebarHelper mSidebar;
    protected ActionBar mActionbar;
    protected InvitationsManager mInviteManager;
    /**
     * closeActivity copies this into the result under the DAY_CHANGED extra.
     */
    protected boolean isDayChanged;
    protected IntentFilter mUpdateIntentFilter;
    private UpdateReceiver mUpdateReceiver;
    /**
     * Keeps the last connectivity state, so the receiver acts only when wasStateChanged reports a
     * change.
     */
    private CalendarInternetInfoResponser mInternetResponser;

    /**
     * The three listeners below are optional. While one is null, the event it would receive is
     * dropped.
     */
    private DateTimeUtil.OnDayChangeListener mDayChangeListener;
    private BaseActivity.OnHardwareMenuClickListener mHardwareMenuClickListener;
    private BaseActivity.OnActivityUpdateListener mActivityUpdateListener;
    private static final String ACTION_INTERNET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    protected IntentFilter mInternetIntentFilter;
    protected InternetConnectedReceiver mInternetReceiver;
    private OnOfflineTaskListener mOfflineTaskListener;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (CalendarApplication) getApplication();
        mDatabase = CalendarApplication.openDatabase();
        // The session must be restored before the OfflineManager is built, because the manager
        // takes it in its constructor.
        mSession = UserSession.restore(this);
        mOfflineManager = new OfflineManager(this, mSession);
        mReceiverManager = ReceiverManager.getInstance(getApplicationContext());
        // Both receivers hold the activity only weakly, so a pending broadcast does not keep a
        // finished activity alive.
        mInternetReceiver = new InternetConnectedReceiver(new WeakReference<BaseFragmentActivity>(this));
        mInternetIntentFilter = new IntentFilter(ACTION_INTERNET_CHANGE);
        mUpdateReceiver = new UpdateReceiver(new WeakReference<BaseFragmentActivity>(this));
        mUpdateIntentFilter = new IntentFilter("ru.pelraro.calendar.action.ACTION_UPDATE_PAGE");
        mInternetResponser = new CalendarInternetInfoResponser();
    }

    protected void onStart() {
        super.onStart();
        // Paired with the unregister calls in onStop, so page updates arrive only while the
        // activity is started.
        mOfflineManager.register(this, this);
        mReceiverManager.registerReceiver(mUpdateReceiver, mUpdateIntentFilter);
    }

    protected void onStop() {
        super.onStop();
        mOfflineManager.unregister();
        mReceiverManager.unregisterReceiver(mUpdateReceiver);

        // mInviteManager exists only after listenInvitations has run.
        if (mInviteManager != null)
            mInviteManager.unregister();
    }

    protected void onResume() {
        super.onResume();
        // Reads the session again, so changes another activity stored in its onPause are seen
        // here.
        mSession = UserSession.restore(this);
        initDateData(false);
    }

    protected void onPause() {
        super.onPause();
        // Saving here pairs with the restore in onResume.
        mSession.store(this);
    }

    public static void showErrorDialog(Context context, String message,
                                       final DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = DialogHelper.createBuilder(context);
        builder.setTitle(context.getString(R.string.dlg_title__attention));
        // A null or empty message falls back to the generic internal-error text.
        if (!TextUtils.isEmpty(message))
            builder.setMessage(message);
        else
            builder.setMessage(context.getString(R.string.err__internal));

        // The dialog cannot be cancelled, so it closes only through OK. A null onClick just
        // dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.btn__ok), onClick);
        builder.show();
    }

    protected void showToast(int message) {
        Toast.makeText(this, getResources().getString(message), Toast.LENGTH_LONG).show();
    }

    protected void setOnDayChangeListener(DateTimeUtil.OnDayChangeListener listener) {
        mDayChangeListener = listener;
    }

    protected void initDateData(boolean isStateRestored) {
        DateTimeUtil.initMainData(mDayChangeListener, null, isStateRestored);
    }

    private void stopUpdatedService() {
        mApp.stopServiceUpdater();
    }

    /**
     * Finishes with RESULT_CANCELED and the unauthorized flag set, so the caller can tell a logout
     * apart from a plain cancel.
     */
    public void logout() {
        Intent intent = new Intent();
        intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onTaskRefused() {
        showErrorDialog(this, getString(R.string.err__internet_connected), null);
    }

    @Override
    public void onUserUnAuthorized() {
        showUnAuthorizedDialog();
    }

    /**
     * The token is cleared on every call, even when a dialog is already open. The check-and-set
     * under the lock lets callers on background threads race without opening two dialogs. The
     * dialog itself is posted to the UI thread.
     */
    public void showUnAuthorizedDialog() {
        mSession = UserSession.clearToken(this);
        synchronized (this) {
            if (isUnAuthorizedDialogShown)
                return;
            isUnAuthorizedDialogShown = true;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                handleError(R.string.err__unauthorized, mUnathorizeClick);
            }
        });
    }

    public final void handleError(int errorResourceId, DialogInterface.OnClickListener listener) {
        showErrorDialog(this, getString(errorResourceId), listener);
    }

    /**
     * Pressing OK on the unauthorized dialog logs the user out.
     */
    private final DialogInterface.OnClickListener mUnathorizeClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            logout();
        }
    };

    public static void updateWidget(Context context) {
        L.verbose("Widget. BaseActivity. updateWidget");
        context.sendBroadcast(INTENT_UPDATE_WIDGET);
    }

    /**
     * Creates the manager once but registers it on every call. onStop undoes the registration.
     */
    protected void listenInvitations() {
        if (mInviteManager == null)
            mInviteManager = new InvitationsManager(mOfflineManager);
        mInviteManager.register(this);
    }

    /**
     * listenInvitations must have run first, or mInviteManager is null here.
     */
    protected void loadCountInvitations(final AbstractBackgroundTask.OnBackgroundTaskCallback<Integer> callback) {
        mInviteManager.loadCountInvitations(callback);
    }

    /**
     * A null intent is replaced with an empty one, so the DAY_CHANGED flag is always attached.
     */
    protected void closeActivity(int resultCode, Intent intent) {
        if (intent == null)
            intent = new Intent();
        intent.putExtra("biz.cactussoft.mail.calendar.extras.DAY_CHANGED", isDayChanged);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * With placeDefault true no time extra is sent. Otherwise the time goes as a decimal string,
     * e.g. 1500000000000 becomes "1500000000000". Results return under request code 1000.
     */
    protected void showDefaultAddEventForm(long timeInMills, boolean placeDefault) {
        final Intent creationIntent = new Intent(this,
                AddEntityActivity.class);
        if (!placeDefault)
            creationIntent.putExtra("biz.cactussoft.mail.calendar.extras.TIME_IN_MILLIS", String.valueOf(timeInMills));
        creationIntent.putExtra("biz.cactussoft.mail.calendar.extras.INITIAL_FRAGMENT", "EventFragment");
        startActivityForResult(creationIntent, 1000);
    }

    /**
     * counter must not be null, since the comparison unboxes it, and a subclass must have set
     * mActionbar. A count of 3 shows a clickable badge "3" that opens invitations. Zero or less
     * hides the badge and sets no click listener.
     */
    protected void showCountInvitationsOnHomeMonth(Integer counter) {
        if (mSidebar != null)
            mSidebar.showNotificationButton(counter);

        if (counter > 0) {
            mActionbar.initCountInvitations(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openInvitations();
                }
            }, R.drawable.ic_counter, true, String.valueOf(counter));
        } else
            mActionbar.initCountInvitations(null, R.drawable.ic_counter, false, null);
    }

    protected void setOnHardwareMenuClickListener(
            BaseActivity.OnHardwareMenuClickListener listener) {
        mHardwareMenuClickListener = listener;
    }

    protected void setOnActivityUpdateListener(BaseActivity.OnActivityUpdateListener listener) {
        mActivityUpdateListener = listener;
    }

    public OfflineManager getOfflineManager() {
        return mOfflineManager;
    }

    @Override
    public void onInvitationOperationFinished() {
        updateWidget(this);
    }

    @Override
    public void showNonExistDialog(int message, DialogInterface.OnClickListener callback) {
        BaseFragmentActivity.showErrorDialog(this, getString(message), callback);
    }

    @Override
    public void onUnAuthorizedWhileRequesting() {
        showUnAuthorizedDialog();
    }

    protected void openInvitations() {
        Intent invites = new Intent(this, InvitationsListActivity.class);
        // Results return under request code 1008.
        startActivityForResult(invites, 1008);
    }

    private void processHardwareMenuClick() {
        if (mHardwareMenuClickListener != null)
            mHardwareMenuClickListener.onHardwareMenuClicked();
    }

    private void notifyActivity(Bundle extras) {
        if (mActivityUpdateListener != null)
            mActivityUpdateListener.onActivityUpdated(extras);
    }

    /**
     * When offline, nothing is sent and nothing is queued here. The manager's own pending tasks
     * wait for a later call.
     */
    protected void sendOfflineTasks(OnOfflineTaskListener listener,
                                    String invokePlaceName) {
        L.verbose("Offline. sendOfflineTasks. Caller : [%s]", invokePlaceName);
        boolean isInternetConnected = OSSystemHelper
                .isInternetConnected(getApplicationContext());
        if (isInternetConnected)
            mOfflineManager.processAvailableOfflineTasks(listener);
    }

    private void startServiceIfNeed() {
        boolean isInternetConnected = OSSystemHelper
                .isInternetConnected(getApplicationContext());
        if (isInternetConnected)
            mApp.launchServiceUpdater();
    }

    /**
     * The unauthorized dialog opens only when the bundle holds the unauthorized key. The update
     * listener is notified in every case, even for a null payload.
     */
    private void processUpdatedInfoBundle(Bundle payload) {
        if (payload != null
                && CollectionUtils.isEmpty(payload.keySet()) == false
                && payload.containsKey("biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED"))
            showUnAuthorizedDialog();
        notifyActivity(payload);
    }

    /**
     * Never returns null: text from the view is trimmed, and a null text gives an empty string.
     */
    protected String getText(TextView view) {
        String text = "";
        CharSequence sequence = view.getText();
        if (sequence != null)
            text = sequence.toString().trim();
        return text;
    }

    /**
     * Событие, когда пользователь нажал кнопку телефона
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is always reported as handled, even when no listener is set. Every other
        // key goes to the superclass.
        boolean isHandled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                processHardwareMenuClick();
                break;

            default:
                isHandled = super.onKeyDown(keyCode, event);
                break;
        }

        return isHandled;
    }

    private static class UpdateReceiver extends BroadcastReceiver {
        private final WeakReference<BaseFragmentActivity> mWeakActivity;

        public UpdateReceiver(WeakReference<BaseFragmentActivity> activity) {
            mWeakActivity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.verbose("IntentService. Action  : [%s]", action);
            // Other actions are ignored. The payload may be null, and it is logged whether or not
            // the activity is still alive.
            if ("ru.pelraro.calendar.action.ACTION_UPDATE_PAGE".equals(action)) {
                Bundle payload = intent.getBundleExtra("biz.cactussoft.mail.calendar.extras.EXTRA_SERVICE_UPDATING_BUNDLE");
                // If the activity has been collected, the payload is not processed.
                if (mWeakActivity != null && mWeakActivity.get() != null) {
                    BaseFragmentActivity activity = mWeakActivity.get();
                    if (activity != null)
                        activity.processUpdatedInfoBundle(payload);
                }
                CalendarUtil.logBundle(payload);
            }
        }
    }

    private static class InternetConnectedReceiver extends BroadcastReceiver {
        private final WeakReference<BaseFragmentActivity> mWeakActivity;

        public InternetConnectedReceiver(WeakReference<BaseFragmentActivity> activity) {
            mWeakActivity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mWeakActivity == null || mWeakActivity.get() == null)
                return;

            BaseFragmentActivity activity = mWeakActivity.get();

            final Bundle payload = intent.getExtras();
            L.verbose("Offline. InternetConnectedReceiver. Action : [%s]", intent.getAction());
            CalendarUtil.logBundle(payload);
            // Broadcasts without extras are ignored entirely.
            if (payload != null) {
                boolean isInternetConnected = OSSystemHelper.isInternetConnected(context);
                // Records the current state first, so wasStateChanged compares it with the
                // previous one.
                activity.mInternetResponser.processInternetConnectionState(isInternetConnected);
                L.verbose("Offline. onReceive. isInternetConnected : [%s], Changed : [%s]", isInternetConnected, activity.mInternetResponser.wasStateChanged());
                // Online after a change: starts the updater service, then sends pending offline
                // tasks.
                if (isInternetConnected && activity.mInternetResponser.wasStateChanged()) {
                    L.verbose("Offline. onReceive. Performs code as if internet is ON!");
                    activity.startServiceIfNeed();
                    activity.sendOfflineTasks(activity.mOfflineTaskListener, "onReceive");
                } else {

                    // If the extra is missing, it defaults to false, meaning connectivity is
                    // assumed.
                    boolean isNoConnection = payload.getBoolean(
                            ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                            Boolean.FALSE);
                    L.verbose("Offline. onReceive. isInternetConnected : [%s], isNoConnection : [%s], Changed : [%s]", isInternetConnected, isNoConnection, activity.mInternetResponser.wasStateChanged());
                    // The two readings agree only when they differ, as in connected with
                    // no-connectivity false, or the reverse. Only then is the state recorded a
                    // second time.
                    if (isInternetConnected != isNoConnection)
                        activity.mInternetResponser.processInternetConnectionState(isInternetConnected);
                    L.verbose("Offline. onReceive. AFTER. isInternetConnected : [%s], isNoConnection : [%s], Changed : [%s]", isInternetConnected, isNoConnection, activity.mInternetResponser.wasStateChanged());
                    if (isNoConnection && activity.mInternetResponser.wasStateChanged()) {
                        L.verbose("Offline. onReceive. Performs code as if internet is OFF!");
                        L
                                .error("There's no network connection!");
                        // Going offline after a change sets the after_offline preference and stops
                        // the updater service.
                        activity.mApp.getPreference().saveBoolean("after_offline", true);
                        activity.stopUpdatedService();
                        L.verbose("IntentService. Base. onReceive. stopUpdatedService");
                    }
                }
            }
        }
    }
}
