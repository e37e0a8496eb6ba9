/*
 * Runs a background refresh of calendar data. Each intent first waits for any earlier run to end,
 * then restores the UserSession. It either broadcasts an unauthorized notice or starts the
 * TASKS_TO_UPDATE list through AsyncExecutor, with this service as the listener. On completion it
 * stores the success flag, tells an open activity which data changed and refreshes the widget. If
 * calendars changed, it chains a second run for all events before releasing isUpdateRunning. Page
 * broadcasts are sent only when the latest intent reported an open activity.
 */
package ru.pelraro.calendar.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.TaskIdGenerator;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.ResponseParser;
import ru.pelraro.calendar.utils.TimeUpdater;
import ru.pelraro.calendar.utils.log.L;

public class UpdaterIntentService extends IntentService implements
        AsyncExecutor.OnAsyncListTasksCompleteListener, ResponseParser.OnEntityDateChangedListener {

    private static final String SERVICE_NAME = "UpdaterIntentService";

    private PrefUtil mPref;
    private CalendarApplication mApp;
    /**
     * Gate shared by onHandleIntent and the completion callbacks. It is set once tasks start and
     * cleared on error, or on success when no chained run follows.
     */
    private boolean isUpdateRunning;
    private TimeUpdater mTimerUpdater;
	private ResponseParser mResponseParser;

    /**
     * Taken from the most recent intent and read by all three broadcast builders; when false they
     * send nothing.
     */
    private boolean isActivityOpened;

    public UpdaterIntentService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.verbose("IntentService. Service is created");
        mApp  = (CalendarApplication) getApplication();
		mResponseParser = new ResponseParser(mApp);
		mResponseParser.setOnEntityDateChangeListener(this);
		mPref = PrefUtil.getInstance(getApplicationContext());
		mTimerUpdater = TimeUpdater.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // wait until the previous update finishes
        while (isUpdateRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // On interrupt the wait ends early and a new run starts even if the previous one
                // is still active.
                break;
            }
        }
        // Defaults to false, so an intent without this extra produces no page broadcasts.
        isActivityOpened = intent.getBooleanExtra("ru.pelraro.calendar.service.WAS_ACTIVITY_CREATED", false);
        L.verbose("IntentService. onHandleIntent. Activity : [%s]", isActivityOpened);


        UserSession session = UserSession.restore(getApplicationContext());
        if (!session.isAuthorized()) {
            L.verbose("IntentService. cookie is not exist!");
            // Only reaches the page when isActivityOpened is true; the service stops either way.
            buildUnauthorizedIntentBroadcast();
            stopSelf();
        } else {
            L.verbose("IntentService. Updating...");
            RequestInfo requestInfo = new RequestInfo(mApp,
                    AbstractRequest.RequestType.HTTP, TaskIdGenerator.getInstance().generate(), session);
            // The list is copied because Arrays.asList alone is backed by TASKS_TO_UPDATE and
            // would write changes through to the shared constant.
            List<Task> tasks = new CopyOnWriteArrayList<Task>(Arrays.asList(TASKS_TO_UPDATE));
            AsyncExecutor.startListTasks(tasks, requestInfo, this, -1L, null, null, null);
            // Set after starting, so the next intent's wait loop blocks until a callback clears
            // it.
            isUpdateRunning = true;
        }


    }

    @Override
    public void onDateChanged(String uid, String typeString) {
        // Forwards ResponseParser's date-change callback as a DAY_CHANGED broadcast carrying the
        // entity type and uid.
        buildDayChangedIntentBroadcast(typeString, uid);
    }

    @Override
    public void onTasksCompletedWithError(Exception e) {
        L.verbose("IntentService. onTasksCompletedWithError : [%s]", e.getMessage());
        e.printStackTrace();
        // A failure of any task marks the whole update as unsuccessful in preferences.
        mPref.saveBoolean("was_last_update_successful", false);
        if (e instanceof UnauthorizedException) {
            buildUnauthorizedIntentBroadcast();
        }
        isUpdateRunning = false;
    }

    @Override
    public void onTasksCompleted(long id, List<?> list) {
        L.verbose("IntentService. onTasksCompleted");
        mPref.saveBoolean("was_last_update_successful", true);
        if (!CollectionUtils.isEmpty(list)) {
            // The broadcast and the widget each get the task names from their own getStringList
            // call, because updateWidget removes entries from the list it receives.
            buildUpdatedIntentBroadcast(CalendarUtil.getStringList(list));
            updateWidget(CalendarUtil.getStringList(list));
        }

        // A completed GET_UPDATED_CALENDARS starts one more run of GET_EVENTS_ALL with a fresh
        // session and task id. isUpdateRunning stays true until that run calls back here. Because
        // its list lacks GET_UPDATED_CALENDARS, the else branch then ends the chain.
        if (list.contains(Task.GET_UPDATED_CALENDARS)) {
            UserSession session = UserSession.restore(getApplicationContext());
            RequestInfo requestInfo = new RequestInfo(mApp,
                    AbstractRequest.RequestType.HTTP, TaskIdGenerator.getInstance().generate(), session);
            List<Task> tasks = new ArrayList<Task>();
            tasks.add(Task.GET_EVENTS_ALL);
            AsyncExecutor.startListTasks(tasks, requestInfo, this, -1L, null, null, null);
        } else {
            mTimerUpdater.addTime();
            isUpdateRunning = false;
        }
    }

    private void buildUpdatedIntentBroadcast(List<String> tasks) {

        if (isActivityOpened) {
            L.verbose("IntentService. buildUpdatedIntentBroadcast. [%s]", tasks);
            Bundle bundle = new Bundle();
            if (tasks.contains(Task.GET_UPDATED_EVENTS.toString())) {
                bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_EVENTS_UPDATED",
                        "biz.cactussoft.mail.calendar.extras.EXTRA_EVENTS_UPDATED");
            }
            if (tasks.contains(Task.GET_UPDATED_TODO.toString())) {
                bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_TODO_UPDATED",
                        "biz.cactussoft.mail.calendar.extras.EXTRA_TODO_UPDATED");
            }
            if (tasks.contains(Task.GET_UPDATED_CALENDARS.toString())) {
                bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_CALENDARS_UPDATED",
                        "biz.cactussoft.mail.calendar.extras.EXTRA_CALENDARS_UPDATED");
            }
            if (tasks.contains(Task.GET_NOTIFICATIONS.toString())) {
                bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_INVITATIONS_UPDATED",
                        "biz.cactussoft.mail.calendar.extras.EXTRA_INVITATIONS_UPDATED");
            }

            // Skips the broadcast when no listed task matched, e.g. when only GET_USER completed.
            if (!CollectionUtils.isEmpty(bundle.keySet())) {
                Intent intent = new Intent("ru.pelraro.calendar.action.ACTION_UPDATE_PAGE");
                intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_SERVICE_UPDATING_BUNDLE", bundle);
                sendBroadcast(intent);
            }
        }
    }


    /**
     * Tells an open page through the shared ACTION_UPDATE_PAGE action that the session is no
     * longer authorized.
     */
    private void buildUnauthorizedIntentBroadcast() {
        if (isActivityOpened) {
            Intent intent = new Intent("ru.pelraro.calendar.action.ACTION_UPDATE_PAGE");
            Bundle bundle = new Bundle();
            bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED",
                    "biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED");
            intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_SERVICE_UPDATING_BUNDLE", bundle);
            sendBroadcast(intent);
        }
    }

    private void buildDayChangedIntentBroadcast(String type, String uid) {
        if (isActivityOpened) {
            Intent intent = new Intent("ru.pelraro.calendar.action.ACTION_UPDATE_PAGE");
            Bundle bundle = new Bundle();
            bundle.putString("biz.cactussoft.mail.calendar.extras.DAY_CHANGED",
                    "biz.cactussoft.mail.calendar.extras.DAY_CHANGED");
            bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_DAY_CHANGED_TYPE", type);
            bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_DAY_CHANGED_UID", uid);
            intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_SERVICE_UPDATING_BUNDLE", bundle);
            sendBroadcast(intent);
        }
    }

    /**
     * Removes GET_USER before deciding, so the widget is refreshed only when some other task
     * completed. For example, [GET_USER] sends nothing, while [GET_USER, GET_UPDATED_TODO] sends
     * INTENT_UPDATE_WIDGET.
     */
    private void updateWidget(List<String> tasks){
        if (!CollectionUtils.isEmpty(tasks)){
            tasks.remove(Task.GET_USER.toString());
            if (!CollectionUtils.isEmpty(tasks)){
                sendBroadcast(BaseActivity.INTENT_UPDATE_WIDGET);
            }
        }
    }


    //<editor-fold desc="Some constants">
    private static final Task[] TASKS_TO_UPDATE = {
            Task.GET_USER,
            Task.GET_UPDATED_CALENDARS,
            Task.GET_UPDATED_EVENTS,
            Task.GET_UPDATED_TODO,
            Task.GET_NOTIFICATIONS
    };

//</editor-fold>
}
