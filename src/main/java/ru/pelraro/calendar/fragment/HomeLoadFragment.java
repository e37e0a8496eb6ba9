/*
 * Retained fragment that runs the home screen's loading: the container load through
 * SmartContainerLoader, and a list of secondary tasks after authorizing. Three delegate listeners
 * catch callbacks and keep the latest outcome. onAttach points them at the new activity and
 * onDetach clears them, so results arriving during re-creation are stored rather than lost.
 * Calling either load method again replays the stored results instead of starting the work anew.
 */
package ru.pelraro.calendar.fragment;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.listeners.DelegateInternetRefuseListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.TaskIdGenerator;
import ru.pelraro.calendar.utils.CalendarWizard;
import ru.pelraro.calendar.utils.SmartContainerLoader;
import ru.pelraro.calendar.utils.SmartTimeBorder;

public class HomeLoadFragment extends RetainedTaskFragment {

    /**
     * Non-null once the container load has started; loadEntities uses it to choose between
     * starting and replaying.
     */
    private SmartContainerLoader mSmartLoader;

    /**
     * Zero until the secondary tasks start, then the id of that batch; consumeResult only forwards
     * results carrying this id.
     */
    private long mDataTaskId;

    private DelegateInternetRefuseListener mDelegateInternetRefuseListener = new DelegateInternetRefuseListener();

    private DelegateSmartContainerLoadListener mDelegateSmartContainerLoadListener = new DelegateSmartContainerLoadListener();

    private DelegateListTaskCompleteListener mDelegateListTaskCompleteListener = new DelegateListTaskCompleteListener();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AsyncExecutor.OnInternetTaskRefuseListener) {
            mDelegateInternetRefuseListener.delegate = (AsyncExecutor.OnInternetTaskRefuseListener) activity;
            mDelegateInternetRefuseListener.consume();
        }
        if (activity instanceof SmartContainerLoader.OnSmartContainerLoaderListener) {
            mDelegateSmartContainerLoadListener.delegate = (SmartContainerLoader.OnSmartContainerLoaderListener) activity;
        }
        if (activity instanceof AsyncExecutor.OnAsyncListTasksCompleteListener) {
            mDelegateListTaskCompleteListener.delegate = (AsyncExecutor.OnAsyncListTasksCompleteListener) activity;
        }
    }

    @Override
    public void onDetach() {
        mDelegateInternetRefuseListener.delegate = null;
        mDelegateSmartContainerLoadListener.delegate = null;
        mDelegateListTaskCompleteListener.delegate = null;
        super.onDetach();
    }

    public void loadEntities(Context context, UserSession userSession) {
        // The first call creates the loader and starts it. A later call, for example after
        // rotation, replays the stored single-task and container results to the new activity.
        if (mSmartLoader == null) {
            mSmartLoader = new SmartContainerLoader(SmartTimeBorder.Type.LOAD_CONTAINER, context, mUnauthorizedListener, mDelegateListener);
            mSmartLoader.setOnSmartContainerLoaderListener(mDelegateSmartContainerLoadListener);
            mSmartLoader.perform(userSession);
        } else {
            mDelegateListener.consumeResult(false);
            mDelegateSmartContainerLoadListener.consumeResult();
        }
    }

    public long loadSecondaryDataAfterAuthorizing(Context context, UserSession userSession) {
        // The first call generates an id and starts the default secondary tasks. Later calls keep
        // that id and only replay the stored result.
        if (mDataTaskId == 0) {
            mDataTaskId = TaskIdGenerator.getInstance().generate();
            performBackgroundTask(context, mDataTaskId, CalendarWizard.getDefaultSecondaryTasks(), userSession);
        } else {
            mDelegateListTaskCompleteListener.consumeResult();
        }
        return mDataTaskId;
    }

    private void performBackgroundTask(Context context, long taskId, List<?> tasks, UserSession userSession) {
        RequestInfo requestInfo = new RequestInfo(context, AbstractRequest.RequestType.HTTP, taskId, userSession);
        // Every callback goes to a delegate owned by this fragment, so an activity attached later
        // can still receive it.
        AsyncExecutor.startListTasks(tasks, requestInfo, mDelegateListTaskCompleteListener, -1, mDelegateListener, mUnauthorizedListener, mDelegateInternetRefuseListener);
    }

    /**
     * Stores the result or error of the secondary task batch and forwards it to the attached
     * activity.
     */
    class DelegateListTaskCompleteListener implements AsyncExecutor.OnAsyncListTasksCompleteListener {

        AsyncExecutor.OnAsyncListTasksCompleteListener delegate;

        List<?> mResults;

        long mTaskId;

        private Exception mException;

        @Override
        public void onTasksCompleted(long taskId, List<?> results) {
            // Stored for later replay, and forwarded now if an activity is attached.
            mTaskId = taskId;
            mResults = results;
            consumeResult();
        }

        @Override
        public void onTasksCompletedWithError(Exception e) {
            // The error carries no task id, so it is tagged with the current batch id so that
            // consumeResult lets it through.
            mTaskId = mDataTaskId;
            mException = e;
            consumeResult();
        }

        public void consumeResult() {
            // Before any result arrives, mTaskId is 0 and differs from a started batch id, so
            // nothing is replayed. A stored error is reported in place of any stored results.
            if (delegate != null && mTaskId== mDataTaskId) {
                if (mException != null) {
                    delegate.onTasksCompletedWithError(mException);
                } else {
                    delegate.onTasksCompleted(mTaskId, mResults);
                }
            }
        }
    }


    /**
     * Remembers which container-load events have fired so they can be replayed to a newly attached
     * activity.
     */
    class DelegateSmartContainerLoadListener implements SmartContainerLoader.OnSmartContainerLoaderListener {

        SmartContainerLoader.OnSmartContainerLoaderListener delegate;

        boolean firstContainerLoaded;

        boolean containerLoaded;

        @Override
        public void onFirstContainerLoaded() {
            firstContainerLoaded = true;
            if (delegate != null) {
                delegate.onFirstContainerLoaded();
            }
        }

        @Override
        public void onContainerLoaded() {
            containerLoaded = true;
            if (delegate != null) {
                delegate.onContainerLoaded();
            }
        }

        /**
         * Replays the events that have fired, the first-container event before the full-container
         * one.
         */
        public void consumeResult() {
            if (delegate != null) {
                if (firstContainerLoaded) {
                    delegate.onFirstContainerLoaded();
                }
                if (containerLoaded) {
                    delegate.onContainerLoaded();
                }
            }
        }
    }

}
