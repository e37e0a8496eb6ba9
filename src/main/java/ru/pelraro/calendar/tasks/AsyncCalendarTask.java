/*
 * Reads every row of the calendars table into a list, then passes the request to
 * callbackMainThread. postExecute adds the list stored by run to the shared Container, so it must
 * come after run.
 */
package ru.pelraro.calendar.tasks;

import android.database.Cursor;

import java.util.List;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.SqliteCalendarRequest;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.log.L;

public class AsyncCalendarTask extends AbstractBackgroundTask<AbstractRequest> implements Runnable, PostProcessTask {

    private final CalendarDatabase mDatabase;
    private final SqliteCalendarRequest mRequest;
    /**
     * Null until run has finished; postExecute passes it to the container as is.
     */
    private List<Calendar> listCalendars;

    public AsyncCalendarTask(SqliteCalendarRequest request, OnBackgroundTaskCallback<AbstractRequest> callback) {
        super(callback);
        mRequest = request;
        mDatabase = CalendarApplication.openDatabase();
    }

    @Override
    public void run() {
        final long start = System.currentTimeMillis();
        final Cursor cursor = mDatabase.getCursorByTable("calendars");
        listCalendars = CursorParser.getListCalendars(cursor);
        L.verbose("Performance. {AsyncCalendarTask}. load colors. Time : [%d]", (System.currentTimeMillis() - start));
        callbackMainThread(mRequest);
    }

    @Override
    public void postExecute() {
        Container.getsInstance().addListEntity(listCalendars);
    }
}
