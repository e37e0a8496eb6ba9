package ru.pelraro.calendar.tasks;

import java.util.List;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.SqliteCalendarRequest;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.log.L;

public class AsyncTodoTask extends AbstractBackgroundTask<AbstractRequest> implements Runnable, PostProcessTask {

    private final SqliteCalendarRequest mRequest;
    private final CalendarDatabase mDatabase;
	private List<Todo> listTodo;

    public AsyncTodoTask(final SqliteCalendarRequest mRequest, final OnBackgroundTaskCallback<AbstractRequest> callback) {
        super(callback);
        this.mRequest = mRequest;
        this.mDatabase = CalendarApplication.openDatabase();
    }

    @Override
    public void run() {
    	long start = System.currentTimeMillis();

		// The logged time covers the query, the parsing and the callback call.
		listTodo = CursorParser.getListTodo(mDatabase.query(mRequest.getQuery()));
        callbackMainThread(mRequest);

		L.verbose("Performance. {AsyncTodoTask}. Time : [%d]", System.currentTimeMillis() - start);
    }
    
    @Override
    public void postExecute() {
    	Container.getsInstance().addListEntity(listTodo);
    }

}
