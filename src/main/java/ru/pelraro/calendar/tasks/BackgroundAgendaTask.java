/*
 * Loads agenda items for a time range through an AgendaDataLoader and hands them to a listener
 * unless the task has been stopped. The volatile stop flag lets another thread cancel the task. It
 * is checked before loading and again before delivery, so a task stopped during the load throws
 * its result away. The stop listener, if set, is told when run ends, whether or not a result was
 * delivered. Equality is decided by task id alone.
 */
package ru.pelraro.calendar.tasks;

import android.util.Pair;

import java.util.SortedMap;

import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.ui.views.AbstractPreview;

public class BackgroundAgendaTask implements Runnable {

    private OnStopListener mOnStopListener;

    /**
     * The listener is called on whichever thread executes run, not switched to another thread
     * here.
     */
    public interface OnBackgroundAgendaTaskListener {
        public void onAgendaTaskCompleted(
                SortedMap<Long, AgendaItem> items,
                boolean isUpdating,
                AbstractPreview.LoadMode loadMode,
                long requestId);
    }

    private final OnBackgroundAgendaTaskListener mListener;
    private final AgendaDataLoader mLoader;
    private final long mUpdatedAt;
    private final Pair<Long, Long> mTimePair;
    private final boolean mIsExpiredRequired;
    private final boolean isUpdating;
    private final long mTaskId;
    private final AbstractPreview.LoadMode mMode;

    /**
     * volatile, so a stop() from another thread is seen by the checks in run without further
     * locking.
     */
    private volatile boolean mStop;
    final boolean mIsRequiredActualTodo;

    public BackgroundAgendaTask(final AgendaDataLoader mLoader,
                                final OnBackgroundAgendaTaskListener listener,
                                final long updatedAt,
                                final Pair<Long, Long> timePair,
                                final boolean isExpiredRequired,
                                final boolean updating,
                                final AbstractPreview.LoadMode loadMode,
                                final long taskId,
                                final boolean required) {

        this.mLoader = mLoader;
        mListener = listener;
        mUpdatedAt = updatedAt;
        mTimePair = timePair;
        mIsExpiredRequired = isExpiredRequired;
        isUpdating = updating;
        mMode = loadMode;
        mTaskId = taskId;
        mIsRequiredActualTodo = required;
    }

    @Override
    public void run() {

        if (!mStop) {

            final SortedMap<Long, AgendaItem> result = mLoader.load(mUpdatedAt, mTimePair,
                    mIsExpiredRequired, isUpdating, mIsRequiredActualTodo);

            if (!mStop) {
                mListener.onAgendaTaskCompleted(result, isUpdating, mMode, mTaskId);
            }
        }

        // This runs on every path, including a stop before loading, so an owner can always learn
        // that the task finished.
        if (mOnStopListener != null) {
            mOnStopListener.taskStopped();
        }
    }

    public long getTaskId() {
        return mTaskId;
    }

    /**
     * Only mTaskId is compared; time range, mode and flags are ignored.
     */
    @Override
    public boolean equals(Object o) {
        return o == this ||
                (o instanceof BackgroundAgendaTask && mTaskId == ((BackgroundAgendaTask) o).getTaskId());
    }

    public void setOnStopListener(final OnStopListener onStopListener) {
        mOnStopListener = onStopListener;
    }

    public void stop() {
        mStop = true;
    }

    public interface OnStopListener{
        void taskStopped();
    }

}
