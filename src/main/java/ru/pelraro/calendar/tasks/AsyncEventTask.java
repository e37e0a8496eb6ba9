/*
 * Loads events for one SQLite request on a worker thread and holds them until the request's batch
 * is done. run fills the event list and signals the executor's callback; AsyncExecutor calls
 * postExecute once every task in the batch has finished, and postExecute hands the list to the
 * shared Container.
 */
package ru.pelraro.calendar.tasks;

import android.text.TextUtils;

import java.util.List;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.SqliteCalendarRequest;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.log.L;

public class AsyncEventTask extends AbstractBackgroundTask<AbstractRequest> implements Runnable, PostProcessTask {
	
	private final SqliteCalendarRequest mRequest;
	private final CalendarDatabase mDatabase;
	/**
	 * Filled by run and read by postExecute; null until run has stored it.
	 */
	private List<Event> events;
			
	public AsyncEventTask(SqliteCalendarRequest request, OnBackgroundTaskCallback<AbstractRequest> callback) {
		super(callback);
		mRequest = request;
		// The database is opened on the thread that builds the task, not on the worker that runs
		// it.
		mDatabase = CalendarApplication.openDatabase();
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		String query = mRequest.getQuery();
	    // An empty or null query ends the run with an exception before the database is queried and
	    // before the callback is issued.
	    if (TextUtils.isEmpty(query)) {
	    	throw new IllegalStateException("Query cannot be null");
	    }
	    // The list is stored before the callback is issued, so a later postExecute has it to hand
	    // over.
	    events = CursorParser.getListEvents(mDatabase.query(query));
	    callbackMainThread(mRequest);
	    L.verbose("Performance. {AsyncEventTask}, Task : [%s]. TimeAll : [%d]", mRequest.getTask(),(System.currentTimeMillis()-start));
	}
	
	@Override
	public void postExecute() {
		Container container = Container.getsInstance();
		container.addListEntity(events);
	}

}
