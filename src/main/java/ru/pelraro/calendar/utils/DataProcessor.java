/*
 * Merges loaded agenda items into one DayAgendaContainer, runs 24-hour-event and recurrence
 * processing over it, and then notifies the OnDataProcessListener. A load either processes the
 * item map it already holds and calls back at once, or starts a BackgroundAgendaTask that reports
 * to onAgendaTaskCompleted. That path processes the items and then posts a message to the handler,
 * which calls back on the handler's looper thread. The container persists across loads: the first
 * non-empty result fills it and later results are merged into it. mCrossResult is refreshed at the
 * start of every processing pass.
 */
package ru.pelraro.calendar.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.SortedMap;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.CrossResult;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.BackgroundAgendaTask;
import ru.pelraro.calendar.ui.views.AbstractPreview;
import ru.pelraro.calendar.utils.container.DayAgendaContainer;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.Event24Helper;
import ru.pelraro.calendar.utils.entity.RecurrenceHelper;

public class DataProcessor implements BackgroundAgendaTask.OnBackgroundAgendaTaskListener {

    /**
     * Holds the processor only weakly, so a pending message does not keep it alive; a message that
     * arrives after it was collected is dropped.
     */
    private static class ProcessHandler extends Handler {
        private final WeakReference<DataProcessor> mTarget;

        public ProcessHandler(final DataProcessor target) {
            mTarget = new WeakReference<DataProcessor>(target);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (mTarget.get() != null) {
                mTarget.get().callback();
            }
        }

    }

    public static enum ProcessorType {
        AGENDA_DAY,
        WIDGET
    }

    private final Context mContext;
    private final Preview mPreview;

    private final ProcessorType mType;

    private final DayAgendaContainer mDataContainer;

    private final CalendarDatabase mDatabase;

    private final ProcessHandler mHandler;
    private final TimeLoaderHelper mTimeLoaderHelper;

    private final RecurrenceCrossHelper mCrossHelper;

    private CrossResult mCrossResult;

    private final Event24Helper mEvent24Helper;

    private final OnDataProcessListener mListener;

    /**
     * The listener is required, and a null one throws IllegalArgumentException. The handler is
     * created with no looper argument, so it binds to the looper of the constructing thread.
     */
    public DataProcessor(Preview preview, Context context,
                         ProcessorType type,
                         TimeLoaderHelper timeLoaderHelper,
                         OnDataProcessListener listener) {
        mPreview = preview;
        if (listener == null) {
            throw new IllegalArgumentException("'OnDataProcessListener' cannot be null!");
        }
        mType = type;
        mContext = context;
        mDataContainer = new DayAgendaContainer();
        mHandler = new ProcessHandler(this);

        mDatabase = CalendarApplication.openDatabase();
        mCrossHelper = new RecurrenceCrossHelper();
        mTimeLoaderHelper = timeLoaderHelper;

        mEvent24Helper = new Event24Helper(mContext.getResources());

        mListener = listener;
    }

    /**
     * Registers this processor as the load listener before building, so a background task reports
     * its result back to onAgendaTaskCompleted.
     */
    public void load(AgendaTaskDataInfo.DataInfoBuilder dataInfoBuilder) {
        dataInfoBuilder.setLoadListener(this);
        load(dataInfoBuilder.build());
    }

    /**
     * Main-thread info carries an already computed result, which is processed and reported
     * synchronously; otherwise only the task is started, and the report arrives later through the
     * handler.
     */
    public void load(AgendaTaskDataInfo info) {
        if (info.isNeedToProccesInMainThread()) {
            SortedMap<Long, AgendaItem> items = info.getPerformedResult();
            processLoadedData(items);
            callback();
            return;
        }
        // The cast throws ClassCastException if the info holds any other task type.
        final BackgroundAgendaTask task = (BackgroundAgendaTask) info.getTask();
        AsyncExecutor.startTask(task);
    }

    @Override
    public void onAgendaTaskCompleted(SortedMap<Long, AgendaItem> resultItems, boolean isUpdate, AbstractPreview.LoadMode loadMode, long performTime) {
        processLoadedData(resultItems);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("biz.cactussoft.mail.calendar.extras.IS_UPDATING", isUpdate);
        // Processing is already done at this point; the message only moves the listener call onto
        // the handler's looper thread.
        final Message message = mHandler.obtainMessage();
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Captures the current cross result, which gates the today/tomorrow filling and the recurrence
     * parse in processLoadedData.
     */
    public void processRecurrenceEvents() {
        mCrossResult = mCrossHelper.getResult();
        mEvent24Helper.loadEvents(mTimeLoaderHelper.getCurrentTimeLimitations(), true);
    }

    public DayAgendaContainer getContainer() {
        return mDataContainer;
    }

    private void callback() {
        mListener.onDataProcessed();
    }

    /**
     * A null or empty result leaves the container as it is, but every later step still runs over
     * the existing contents.
     */
    private void processLoadedData(SortedMap<Long, AgendaItem> resultItems) {
        processRecurrenceEvents();
        if (!CollectionUtils.isEmpty(resultItems)) {
            if (mDataContainer.isEmpty()) {
                mDataContainer.putNewMap(resultItems);
            } else {
                mDataContainer.mergeEntities(resultItems);
            }
        }
        // Events are loaded again after the merge and then processed against the updated
        // container.
        mEvent24Helper.loadEvents(mTimeLoaderHelper.getCurrentTimeLimitations(), true);
        mEvent24Helper.setAgendaItems(mDataContainer);
        mEvent24Helper.process(true);
        // putEntryIfAbsence keeps any loaded item under the same key, so generated today/tomorrow
        // items only fill gaps.
        if (mCrossResult != null) {
            final SortedMap<Long, AgendaItem> resultMap = EntityUtil.createAgendaItemsForPeriod(mTimeLoaderHelper.getTodayTomorrowPair(), mContext.getResources());
            for (final Map.Entry<Long, AgendaItem> item : resultMap.entrySet()) {
                mDataContainer.putEntryIfAbsence(item);
            }
        }
        if (mCrossResult != null) {
            final RecurrenceHelper helper = new RecurrenceHelper(Preview.AGENDA,
                    mDataContainer);
            helper.setEvent24Helper(mEvent24Helper);
            helper.parse();
        }
        // Validation and pruning run last, so items added by the steps above are checked as well.
        mDataContainer.validateItems(Preview.AGENDA);
        Pair<Long, Long> todayTomorrow = mTimeLoaderHelper.getTodayTomorrowPair();
        mDataContainer.removeInvalidItems(todayTomorrow);
    }

    public static interface OnDataProcessListener {
        void onDataProcessed();
    }
}
