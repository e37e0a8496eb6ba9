/*
 * Fills the pre-3.0 widget's agenda rows directly into a given RemoteViews. process starts a
 * DataProcessor load for the today-tomorrow range from TimeLoaderHelper. When the processor calls
 * onDataProcessed, the resulting DayAgendaContainer yields either the free-day message or up to
 * MAX_COUNT_VIEWS rows built by CalendarViewBuilder. This class only changes the RemoteViews;
 * sending it to the widget is left to the caller.
 */
package ru.pelraro.calendar.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.tasks.AgendaDataLoader;
import ru.pelraro.calendar.tasks.TaskIdGenerator;
import ru.pelraro.calendar.ui.CalendarViewBuilder;
import ru.pelraro.calendar.ui.views.AbstractPreview;
import ru.pelraro.calendar.utils.AgendaTaskDataInfo;
import ru.pelraro.calendar.utils.Counter;
import ru.pelraro.calendar.utils.DataProcessor;
import ru.pelraro.calendar.utils.TimeLoaderHelper;
import ru.pelraro.calendar.utils.container.DayAgendaContainer;

public class WidgetUpdater implements DataProcessor.OnDataProcessListener {
	
	private static final int VIEW_CONTAINER_ID = R.id.widget__agenda_container;
	/**
	 * Row limit. CalendarViewBuilder raises viewCounter as it adds rows, and the loop stops once
	 * the count reaches 8.
	 */
	private static final int MAX_COUNT_VIEWS = 8;
	
	private final DataProcessor mDataProcessor;
	private final TimeLoaderHelper mTimeLoaderHelper;
	private final RemoteViews mView;
	private final Context mContext;
	
	public WidgetUpdater(Context context, RemoteViews v) {
		mContext = context;
		mView = v;
		mTimeLoaderHelper = TimeLoaderHelper.newInstanceForWidget();
		// The DataProcessor is given this object as its listener, so completed loads come back to
		// onDataProcessed.
		mDataProcessor = new DataProcessor(Preview.AGENDA, mContext, DataProcessor.ProcessorType.WIDGET, mTimeLoaderHelper, this);
	}
	
	public void process() {
		loadData();
	}
		
	@Override
	public void onDataProcessed() {
		populateUi();
	}
	
	private void loadData() {
		final long updatedAt = System.currentTimeMillis();
		AgendaDataLoader loader = new AgendaDataLoader(AbstractPreview.LoadMode.CREATE);
        // The request covers the today-tomorrow pair from the widget's TimeLoaderHelper and is
        // tagged with a freshly generated task id and the load time.
        AgendaTaskDataInfo.DataInfoBuilder builder = new AgendaTaskDataInfo.DataInfoBuilder(true, loader, AbstractPreview.LoadMode.CREATE, mTimeLoaderHelper.getTodayTomorrowPair(), false);
        builder.setIsExpiredRequired(false).setIsUpdating(false).setTaskId(TaskIdGenerator.getInstance().generate())
                .setUpdatedAt(updatedAt);
        mDataProcessor.load(builder.build());
	}
	
	private void populateUi() {
		
		DayAgendaContainer dayAgendaContainer = mDataProcessor.getContainer();
		
		// An empty day hides the row container and shows the free-day text and image instead.
		if (dayAgendaContainer.isEmpty()) {
			/////////////////////////////////////////////////////
			// day empty
			/////////////////////////////////////////////////////
			mView.setViewVisibility(R.id.widget__agenda_container, View.GONE);
			mView.setViewVisibility(R.id.widget__info_layout_tv, View.VISIBLE);
			mView.setTextViewText(R.id.widget__info_layout_tv, mContext.getString(R.string.label__free_day));
			mView.setViewVisibility(R.id.widget__info_layout_iv, View.VISIBLE);
		} else {
			/////////////////////////////////////////////////////
			// show future data
			/////////////////////////////////////////////////////
			mView.setViewVisibility(R.id.widget__info_layout_tv, View.GONE);
			mView.setViewVisibility(R.id.widget__agenda_container, View.VISIBLE);
			mView.setViewVisibility(R.id.widget__info_layout_iv, View.GONE);
			showFutureData(dayAgendaContainer.getListValues());
		}
	}
	
	private void showFutureData(List<AgendaItem> events) {
		int count = 0;
		boolean needAddView = true;

		Counter viewCounter = new Counter();
        Counter intentCounter;
		
		// Cleared first so that repeated updates replace the rows instead of stacking them.
		mView.removeAllViews(VIEW_CONTAINER_ID);
		
		// Ends when every item has been tried or viewCounter has reached MAX_COUNT_VIEWS.
		while (needAddView && count < events.size() && MAX_COUNT_VIEWS > viewCounter.get()) {
			AgendaItem item = events.get(count);
            // Each item gets a fresh Counter starting at (count + 1) * 1000, which is advanced
            // once before use. For example, the third item (count 2) starts at 3000, so each
            // item's counter begins in its own thousand range.
            intentCounter = new Counter((count + 1) * 1000);
            intentCounter.add();
			CalendarViewBuilder.buildLimitedAgendaItem(mContext, mView, VIEW_CONTAINER_ID, item, intentCounter, viewCounter, MAX_COUNT_VIEWS);
            count++;
        }
	}
}
