package ru.pelraro.calendar.utils;

import android.util.Pair;

import java.util.SortedMap;

import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.tasks.AgendaDataLoader;
import ru.pelraro.calendar.tasks.BackgroundAgendaTask;
import ru.pelraro.calendar.ui.views.AbstractPreview;
import ru.pelraro.calendar.utils.log.L;

public class AgendaTaskDataInfo {
    private final DataInfoBuilder mBuilder;
    private final boolean isProccesInMainThread;
    private final Runnable mTask;
    private final AbstractPreview.LoadMode mMode;
    private final long mTaskId;

    private AgendaTaskDataInfo(DataInfoBuilder builder) {
        isProccesInMainThread = builder.sIsMainThread;
        mBuilder = builder;
        mMode = builder.sMode;
        mTaskId = builder.sTaskId;
        // Only background loads get a Runnable, and the listener is passed on only here.
        if (!isProccesInMainThread) {
            mTask = new BackgroundAgendaTask(builder.sLoader,
                                             builder.sListener,
                                             builder.sUpdatedAt,
                                             builder.sTimePair,
                                             builder.sIsExpiredRequired,
                                             builder.sIsUpdating,
                                             mMode,
                                             mTaskId,
                                             mBuilder.sIsRequiredActualTodo);
        } else {
            mTask = null;
        }

    }

    public Runnable getTask() {
        return mTask;
    }

    public boolean isNeedToProccesInMainThread() {
        return isProccesInMainThread;
    }

    /**
     * Calls the loader synchronously on the calling thread each time, without checking the thread
     * flag. It therefore works for either kind of load and repeats the work on every call.
     */
    public SortedMap<Long, AgendaItem> getPerformedResult() {
        L.verbose("Widget. getPerformedResult");
        SortedMap<Long, AgendaItem> result = mBuilder.sLoader.load(mBuilder.sUpdatedAt,
                                                                   mBuilder.sTimePair,
                                                                   mBuilder.sIsExpiredRequired,
                                                                   mBuilder.sIsUpdating,
                                                                   mBuilder.sIsRequiredActualTodo);
        return result;
    }

    public AbstractPreview.LoadMode getLoadMode() {
        return mMode;
    }

    public long getTaskId() {
        return mTaskId;
    }

    /**
     * Values not set through the setters default to 0 for the task id and update time, false for
     * the expired and updating flags, and null for the listener.
     */
    public static class DataInfoBuilder {
        private final boolean sIsMainThread;
        private final AgendaDataLoader sLoader;
        private final AbstractPreview.LoadMode sMode;
        private final Pair<Long, Long> sTimePair;
        private final boolean sIsRequiredActualTodo;
        private BackgroundAgendaTask.OnBackgroundAgendaTaskListener sListener;
        private long sTaskId;
        private long sUpdatedAt;
        private boolean sIsExpiredRequired;
        private boolean sIsUpdating;

        public DataInfoBuilder(boolean isMainThread,
                               AgendaDataLoader loader,
                               AbstractPreview.LoadMode mode,
                               Pair<Long, Long> timePair,
                               boolean isRequiredActualTodo) {
            sIsMainThread = isMainThread;
            sLoader = loader;
            sMode = mode;
            sTimePair = timePair;
            sIsRequiredActualTodo = isRequiredActualTodo;
        }

        public DataInfoBuilder setTaskId(long id) {
            sTaskId = id;
            return this;
        }

        public DataInfoBuilder setUpdatedAt(long updatedAt) {
            sUpdatedAt = updatedAt;
            return this;
        }

        public DataInfoBuilder setIsExpiredRequired(boolean isExpRequired) {
            sIsExpiredRequired = isExpRequired;
            return this;
        }

        public DataInfoBuilder setIsUpdating(boolean isUpdating) {
            sIsUpdating = isUpdating;
            return this;
        }

        public DataInfoBuilder setLoadListener(BackgroundAgendaTask.OnBackgroundAgendaTaskListener listener) {
            sListener = listener;
            return this;
        }

        /**
         * The new object reads the builder's fields and keeps the builder itself. Setters called
         * after build still change what getPerformedResult passes to the loader, but not the
         * background task already created.
         */
        public AgendaTaskDataInfo build() {
            return new AgendaTaskDataInfo(this);
        }
    }
}
