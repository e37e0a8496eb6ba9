/*
 * Queues batch SQLite work on entity lists. The caller's entities, task kind, listener and
 * database go into one BackgroundAsyncSqlObject, which is handed to AsyncExecutor's task list to
 * run later. The private constructor keeps the class static-only.
 */
package ru.pelraro.calendar.server;

import java.util.List;

import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.BackgroundAsyncSqlObject;

/**
 * Class with all async requests
 * 
 */
public class AsynkRequestWorker {
	
	private AsynkRequestWorker(){
		
	}
	
	public static <T extends BaseEntity> void makeMultipleAsyncInsert(List<T> entityList, SqliteTask sqliteTask, AsyncExecutor.SQLiteOperationListener sqliteOperationListener, CalendarDatabase calendarDatabase){
		BackgroundAsyncSqlObject<T> backgroundAsyncFactory = new BackgroundAsyncSqlObject<T>(sqliteOperationListener, entityList, calendarDatabase, sqliteTask);
		AsyncExecutor.addTaskList(backgroundAsyncFactory);
	}
}
