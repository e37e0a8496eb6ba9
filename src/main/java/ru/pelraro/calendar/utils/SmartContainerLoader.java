/*
 * Loads or refreshes stored calendar data in two rounds of SQLite tasks and signals the end of
 * each round. perform starts the primary task list under a freshly generated id. When
 * AsyncExecutor reports that id complete, the loader fires the first callback and starts the
 * secondary list under a second id, whose completion fires the last callback. The Type given at
 * construction picks both the task arrays (load or update) and which listener pair is notified.
 * Errors are only logged, so after a failure neither remaining callback is made.
 */
package ru.pelraro.calendar.utils;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.TaskIdGenerator;
import ru.pelraro.calendar.utils.SmartTimeBorder.Type;
import ru.pelraro.calendar.utils.log.L;

public final class SmartContainerLoader implements AsyncExecutor.OnAsyncListTasksCompleteListener {

    /**
     * Static, so each new loader overwrites the value seen by all instances. It is passed only
     * with the primary round; the secondary round passes -1L.
     */
    private static long sInitializedTime;

    /**
     * The load path runs three tasks in the first round and two in the second; the update arrays
     * hold three and four tasks.
     */
    private static SqliteTask[] PRIMARY_TASKS =
        {SqliteTask.LOAD_RECURRENCED_EVENT, SqliteTask.LOAD_FIRST_EVENT, SqliteTask.LOAD_TODO_FIRST};
    private static SqliteTask[] SECONDARY_TASKS =
        {SqliteTask.LOAD_TODO_SECOND, SqliteTask.LOAD_SECOND_EVENT};

    private static SqliteTask[] PRIMARY_TASKS_TO_UPDATE =
        {SqliteTask.UPDATE_RECURRENCED_EVENT, SqliteTask.UPDATE_FIRST_EVENT, SqliteTask.UPDATE_TODO};
    private static SqliteTask[] SECONDARY_TASKS_TO_UPDATE =
        {SqliteTask.UPDATE_SECOND_EVENT, SqliteTask.UPDATE_THIRD_EVENT, SqliteTask.UPDATE_FOURTH_EVENT,
                SqliteTask.UPDATE_FIFTH_EVENT};

    private final Context mContext;
    private final Type mType;
    private OnSmartContainerLoaderListener mListener;
    private OnSmartUpdateEntityLoaderListener mUpdateListener;

    private final OnUnAuthorizeStateListener mUnAuthorizedListener;
    /**
     * Handed only to the secondary round's executor call; the primary round passes null in its
     * place.
     */
    private final AsyncExecutor.OnAsyncTaskCompleteListener mTaskCompleteListener;

    /**
     * These ids match incoming completions to rounds; mSecondaryTaskId stays 0 until
     * loadRestEvents runs.
     */
    private long mPrimaryTaskId;
    private long mSecondaryTaskId;
    private UserSession mSession;

    public SmartContainerLoader(final Type pType, final Context pContext,
        final OnUnAuthorizeStateListener pUnAuthorizedListener,
        final AsyncExecutor.OnAsyncTaskCompleteListener pTaskCompleteListener) {
        mType = pType;
        mContext = pContext;
        mUnAuthorizedListener = pUnAuthorizedListener;
        sInitializedTime = System.currentTimeMillis();
        mTaskCompleteListener = pTaskCompleteListener;
    }

    public void setOnSmartContainerLoaderListener(final OnSmartContainerLoaderListener pListener) {
        mListener = pListener;
    }

    public void setOnSmartUpdateEntityLoaderListener(
        final OnSmartUpdateEntityLoaderListener pListener) {
        mUpdateListener = pListener;
    }

    /**
     * The session is kept so that loadRestEvents can build the second round's RequestInfo with it.
     */
    public void perform(final UserSession pSession) {
        mSession = pSession;

        mPrimaryTaskId = TaskIdGenerator.getInstance().generate();
        final List<?> list;
        if (Type.LOAD_CONTAINER.equals(mType)) {
            // Copying into a CopyOnWriteArrayList gives the executor its own list, so changes to
            // it cannot write through Arrays.asList into the shared static array.
            list = new CopyOnWriteArrayList<>(Arrays.asList(PRIMARY_TASKS));
        } else {
            L.verbose("Widget. perform updating day and millis");
            list = new CopyOnWriteArrayList<>(Arrays.asList(PRIMARY_TASKS_TO_UPDATE));
        }
        final RequestInfo requestInfo =
            new RequestInfo(mContext, AbstractRequest.RequestType.SQLITE, mPrimaryTaskId, pSession);

        AsyncExecutor.startListTasks(list, requestInfo, this, sInitializedTime, null,
            mUnAuthorizedListener, null);
    }

    @Override
    public void onTasksCompletedWithError(final Exception e) {
        L.error("onTasksCompletedWithError : [%s]", e);
    }

    @Override
    public void onTasksCompleted(final long pTaskId, final List<?> pList) {
        // The primary id is checked first, and a completion whose id matches neither round is
        // ignored. The first callback fires before the second round starts, so listeners hear of
        // the primary data before the rest is loaded.
        if (pTaskId == mPrimaryTaskId) {
            makeFirstCallback();
            loadRestEvents();
        } else if (pTaskId == mSecondaryTaskId) {
            makeLastCallback();
        }
    }

    private void loadRestEvents() {
        mSecondaryTaskId = TaskIdGenerator.getInstance().generate();
        final List<?> list;
        if (Type.LOAD_CONTAINER.equals(mType)) {
            list = new CopyOnWriteArrayList<>(Arrays.asList(SECONDARY_TASKS));
        } else {
            list = new CopyOnWriteArrayList<>(Arrays.asList(SECONDARY_TASKS_TO_UPDATE));
        }
        final RequestInfo requestInfo =
            new RequestInfo(mContext, AbstractRequest.RequestType.SQLITE, mSecondaryTaskId, mSession);

        // Unlike the primary round, this call passes mTaskCompleteListener, and -1L in place of
        // sInitializedTime.
        AsyncExecutor.startListTasks(list, requestInfo, this, -1L,
            mTaskCompleteListener, mUnAuthorizedListener, null);
    }

    /**
     * Notifies at most one listener; if the listener for the current Type is unset, nothing is
     * notified.
     */
    private void makeFirstCallback() {
        if (Type.LOAD_CONTAINER.equals(mType)) {
            if (mListener != null) {
                mListener.onFirstContainerLoaded();
            }
        } else {
            if (mUpdateListener != null) {
                mUpdateListener.onPrimaryEntityUpdated();
            }
        }
    }

    /**
     * Mirrors makeFirstCallback for the end of the secondary round.
     */
    private void makeLastCallback() {
        if (Type.LOAD_CONTAINER.equals(mType)) {
            if (mListener != null) {
                mListener.onContainerLoaded();
            }
        } else {
            if (mUpdateListener != null) {
                mUpdateListener.onSecondaryEntityUpdated();
            }
        }
    }

    public interface OnSmartContainerLoaderListener {

        void onFirstContainerLoaded();

        void onContainerLoaded();

    }

    public interface OnSmartUpdateEntityLoaderListener {

        void onPrimaryEntityUpdated();

        void onSecondaryEntityUpdated();

    }

}
