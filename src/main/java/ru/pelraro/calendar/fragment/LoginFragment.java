/*
 * Drives a login data-load sequence through a small state machine and reports each state change to
 * a LoginStateListener, normally the host activity. A caller starts one of the load methods. That
 * method switches to DATA_LOADING and hands a list of tasks to AsyncExecutor under a freshly
 * generated id. The executor then calls back into this fragment: on completion the id is matched
 * against the stored ones to pick a success state, while error, refusal or lost authorization lead
 * to DATA_FAILED. The state is kept across listener changes, so notifyCurrentState can replay it
 * to a listener attached later.
 */
package ru.pelraro.calendar.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.listeners.OnDatabaseResult;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.ClearDataTask;
import ru.pelraro.calendar.tasks.TaskIdGenerator;
import ru.pelraro.calendar.utils.CalendarWizard;
import ru.pelraro.calendar.utils.log.L;

public class LoginFragment extends Fragment implements AsyncExecutor.OnAsyncListTasksCompleteListener, OnUnAuthorizeStateListener, AsyncExecutor.OnInternetTaskRefuseListener {

    /**
     * Only INIT is set without switchState; every later state is set through switchState, and each
     * success state tells which load's id completed.
     */
    enum LoginState {
        INIT, DATA_LOADING, DATA_REQUIRED_SUCCESS, DATA_FIRST_SUCCESS, DATA_PRIMARY_SUCCESS, DATA_FAILED
    }

    /**
     * Tasks for loadPrimaryTasks, which runs them as a SQLITE request rather than the HTTP request
     * the other loads use.
     */
    private static SqliteTask[] PRIMARY_TASKS = {SqliteTask.LOAD_CALENDAR};

    protected LoginState mLoginState = LoginState.INIT;
    protected LoginStateListener mLoginStateListener;
    /**
     * Ids of the most recent required, first and primary loads; onTasksCompleted compares a
     * finished id against these. performAllTask also stores its id in mRequiredTaskId, so an
     * all-tasks load ends in DATA_REQUIRED_SUCCESS.
     */
    private long mRequiredTaskId, mFirstTaskId, mPrimaryTaskId;

    /**
     * Set only by onTasksCompletedWithError; the refusal and unauthorized callbacks leave it
     * untouched, so their DATA_FAILED report carries whatever error was stored before, or null.
     */
    private Exception mTaskException;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is optional: an activity that does not implement LoginStateListener gets no
        // state callbacks until setLoginStateListener is called.
        if (activity instanceof LoginStateListener) {
            setLoginStateListener((LoginStateListener) activity);
        }
    }

    @Override
    public void onDetach() {
        // Dropping the listener keeps callbacks that arrive after detach from reaching the old
        // activity, while mLoginState itself is kept.
        setLoginStateListener(null);
        super.onDetach();

    }

    /**
     * Every change notifies at once, so the listener hears DATA_LOADING before any task is
     * started.
     */
    private void switchState(LoginState loginState) {
        this.mLoginState = loginState;
        notifyCurrentState();
    }

    /**
     * Public so that a listener set later, for example after reattaching, can get the current
     * state again without a reload; with no listener it does nothing.
     */
    public void notifyCurrentState() {
        if (mLoginStateListener != null) {
            switch (mLoginState) {
                case INIT:
                    mLoginStateListener.onIdle();
                    break;
                case DATA_LOADING:
                    mLoginStateListener.onDataLoading();
                    break;
                case DATA_REQUIRED_SUCCESS:
                    mLoginStateListener.onDataRequiredSuccess();
                    break;
                case DATA_FIRST_SUCCESS:
                    mLoginStateListener.onDataFirstSuccess();
                    break;
                case DATA_PRIMARY_SUCCESS:
                    mLoginStateListener.onDataPrimarySuccess();
                    break;
                case DATA_FAILED:
                    mLoginStateListener.onDataFailed(mTaskException);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With clearData the tables are cleared first and the required tasks start only after the
     * clear reports it has finished; otherwise they start at once.
     */
    public void loadRequiredTasks(final Context context, boolean clearData, final UserSession session, boolean isRest) {
        switchState(LoginState.DATA_LOADING);
        if (clearData) {
            clearTables(context, session, isRest);
        } else {
            performRequiredTask(context, session);
        }
    }

    public void loadAllTasks(final Context context, boolean clearData, final UserSession session, boolean isRest) {
        switchState(LoginState.DATA_LOADING);
        if (clearData) {
            clearTables(context, session, isRest);
        } else {
            performAllTask(context, session);
        }
    }

    /**
     * Runs ClearDataTask and, in its onFinished callback, starts the required task set with the
     * context and session captured here.
     */
    private void clearTables(final Context context, final UserSession session, boolean isRest) {
        ClearDataTask clearDataTask = new ClearDataTask(new OnDatabaseResult() {
            @Override
            public void onFinished() {
                performRequiredTask(context, session);
            }
        }, isRest);
        clearDataTask.execute();
    }

    private void performRequiredTask(Context context, UserSession session) {
        // A new id per start means a completion from an earlier required load no longer matches
        // and is ignored by onTasksCompleted.
        mRequiredTaskId = TaskIdGenerator.getInstance().generate();
        performBackgroundTask(context, mRequiredTaskId, CalendarWizard.getRequiredTasks(), session);
    }

    private void performAllTask(Context context,UserSession session){
        mRequiredTaskId = TaskIdGenerator.getInstance().generate();
        performBackgroundTask(context, mRequiredTaskId, CalendarWizard.getDefaultAllTasks(), session);
    }

    public void loadFirstTasks(Context context, UserSession session) {
        switchState(LoginState.DATA_LOADING);
        mFirstTaskId = TaskIdGenerator.getInstance().generate();
        performBackgroundTask(context, mFirstTaskId, CalendarWizard.getDefaultTasks(), session);
    }

    public void loadPrimaryTasks(Context context, UserSession session) {
        switchState(LoginState.DATA_LOADING);
        mPrimaryTaskId = TaskIdGenerator.getInstance().generate();
        L.verbose("Executor. mPrimaryTaskId : [%d]", mPrimaryTaskId);
        // Copies the static array into a new list, so the list handed to the executor is not a
        // view backed by PRIMARY_TASKS.
        List<?> sqliteTasks = new CopyOnWriteArrayList<>(Arrays.asList(PRIMARY_TASKS));
        RequestInfo requestInfo = new RequestInfo(context, AbstractRequest.RequestType.SQLITE, mPrimaryTaskId, session);
        // Unlike performBackgroundTask, this passes the current time and registers no refuse or
        // unauthorized listener for the primary load.
        AsyncExecutor.startListTasks(sqliteTasks, requestInfo, this, System.currentTimeMillis(), null, null, null);
    }

    private void performBackgroundTask(Context context, long taskId, List<?> tasks, UserSession session) {
        RequestInfo requestInfo = new RequestInfo(context, AbstractRequest.RequestType.HTTP, taskId, session);
        // Registers this fragment as the completion, refuse and unauthorized listener; -1L goes in
        // the slot where loadPrimaryTasks passes the current time.
        AsyncExecutor.startListTasks(tasks, requestInfo, this, -1L, null, this, this);
    }

    @Override
    public void onTasksCompleted(long taskId, List<?> result) {
        // Ids are checked in the order first, primary, required; an id matching none of them, such
        // as one from a superseded load, changes nothing.
        if (mFirstTaskId == taskId) {
            switchState(LoginState.DATA_FIRST_SUCCESS);
        } else if (mPrimaryTaskId == taskId) {
            switchState(LoginState.DATA_PRIMARY_SUCCESS);
        } else if (taskId == mRequiredTaskId) {
            switchState(LoginState.DATA_REQUIRED_SUCCESS);
        }
    }

    @Override
    public void onTasksCompletedWithError(Exception error) {
        mTaskException = error;
        switchState(LoginState.DATA_FAILED);
    }

    @Override
    public void onTaskRefused() {
        switchState(LoginState.DATA_FAILED);
    }

    @Override
    public void onUserUnAuthorized() {
        switchState(LoginState.DATA_FAILED);
    }

    public void setLoginStateListener(LoginStateListener loginStateListener) {
        this.mLoginStateListener = loginStateListener;
    }

    public interface LoginStateListener {
        void onIdle();

        void onDataFailed(Exception error);

        void onDataLoading();

        void onDataRequiredSuccess();

        void onDataFirstSuccess();

        void onDataPrimarySuccess();
    }
}
