/*
 * Runs the app's background work on one static thread pool and sends each finished HTTP or SQLite
 * request back through one shared callback. startListTasks registers a batch under its task id in
 * sTasksMap, then builds and starts one request per task. Each completion removes its task from
 * the batch. When the batch's pending list is empty, the recorded SQLite loaders run postExecute
 * and the list listener gets the results or the first exception. sRunningTaskCount counts requests
 * started by startHttpRequest and startSQliteRequest, and when the callback brings it back to zero
 * the TimeUpdater is stamped.
 */
package ru.pelraro.calendar.tasks;

import android.content.Context;
import android.util.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.entities.SqliteCalendarRequest;
import ru.pelraro.calendar.entities.TaskInfo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.enums.TypeSqlWorker;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.SmartTimeBorder;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.TimeUpdater;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;

public final class AsyncExecutor {
	
	public interface SQLiteOperationListener {
		void onSQLiteOperationFinished(SqliteTask task);
	}
	
	public interface OnInternetTaskRefuseListener {
		void onTaskRefused();
	}
	
	/**
	 * Private, yet both public listener interfaces extend it, so callers get the error method
	 * through them.
	 */
	private interface OnAsyncTaskErrorListener {
		void onTasksCompletedWithError(Exception e);
	}
	
	
	/**
	 * Receives a whole batch's outcome from notifyEmptyListTasks: the batch id with its collected
	 * results, or the first exception recorded for the batch.
	 */
	public interface OnAsyncListTasksCompleteListener extends OnAsyncTaskErrorListener {
		void onTasksCompleted(long taskId, List<?> responseObjects);
	}
	
	/**
	 * Called once per request: for SINGLE requests on success or error, for LIST requests on
	 * success after the batch bookkeeping.
	 */
	public interface OnAsyncTaskCompleteListener extends OnAsyncTaskErrorListener{
		void onTaskCompleted(AbstractRequest request);
	}
		
	/**
	 * Pool size used only below the OS 3.0 threshold; newer systems get a cached pool with no
	 * fixed size.
	 */
	private static final int NUM_THREADS = 2;
	private static ExecutorService sExecutor;
	
	/**
	 * HTTP GET commands started by startHttpRequest, kept so onUserChanged can stop them; entries
	 * are cleared only there.
	 */
	private static Set<AbstractHttpRequest> sRunningTasks = new HashSet<AbstractHttpRequest>();
	/**
	 * Incremented after each request is handed to the pool in startHttpRequest and
	 * startSQliteRequest, and decremented in MAIN_THREAD_CALLBACK; work sent through startTask or
	 * addTaskList is not counted.
	 */
	private static AtomicInteger sRunningTaskCount = new AtomicInteger(0);
	/**
	 * Agenda tasks that have started and not yet reported stopping; every access holds this set's
	 * monitor.
	 */
	private final static Set<BackgroundAgendaTask> sAgendaTasks = new HashSet<BackgroundAgendaTask>();
	/**
	 * Pending batches keyed by task id; an entry lives from startListTasks until
	 * notifyEmptyListTasks finds its pending list empty.
	 */
	private static ConcurrentSkipListMap<Long, TaskInfo> sTasksMap = new ConcurrentSkipListMap<Long, TaskInfo>();
	
	private AsyncExecutor() { }
	
	static {
		// The pool is built when the class loads; each submit also calls initExecutor, so a pool
		// closed by stopExecutor is built again.
		initExecutor();
	}
	
	/**
	 * Shared by every request this class starts, so each request carries its own listeners and
	 * quantity, and those choose how its result is delivered.
	 */
	private final static AbstractBackgroundTask.OnBackgroundTaskCallback<AbstractRequest> MAIN_THREAD_CALLBACK =
		new AbstractBackgroundTask.OnBackgroundTaskCallback<AbstractRequest>() {
		
		@Override
		public void onBackgroundTaskFinished(AbstractRequest request) {
			sRunningTaskCount.decrementAndGet();
			switch (request.getQuanity()) {
				case LIST:
					// A LIST request is processed only while its batch is still registered; once
					// notifyEmptyListTasks has removed the batch, a late result can only report
					// its own error.
					if(sTasksMap.containsKey(request.getRequestInfo().getTaskId())) {
						// Batch bookkeeping runs first, so for the request that ends a batch, the
						// list listener fires before this request's single listener.
						processCompletedRequest(request);
						OnAsyncTaskCompleteListener l = request.getSingleTaskListener();
						if(l != null) {
							l.onTaskCompleted(request);
						}
					} else {
						Exception e = request.getException();
						OnAsyncListTasksCompleteListener l = request.getListTaskListener();
						if(e != null && l != null) {
							l.onTasksCompletedWithError(e);
						}
					}
					break;
				case SINGLE:
					Exception e = request.getException();
					OnAsyncTaskCompleteListener l = request.getSingleTaskListener();
					if(l != null) {
						if(e == null) {
							l.onTaskCompleted(request);
						} else {
							l.onTasksCompletedWithError(e);
						}
					}
					break;
			}
			// Example: two requests started make the count 2; the first callback leaves 1, and the
			// second leaves 0 and stamps the TimeUpdater using the finishing request's context.
			if (sRunningTaskCount.intValue() == 0) {
				TimeUpdater timerUpdater = TimeUpdater.getInstance(request.getRequestInfo().getContext());
				timerUpdater.setNow();
			}
		}
		
	};
		
	/**
	 * Runs the work on the pool without counting it, so it neither holds up onUserChanged nor
	 * affects the TimeUpdater stamp.
	 */
	public static void doResponsibleBackgroundSQLiteTask(Runnable run) {
		startTask(run);
	}

	/**
	 * Submitted uncounted and without batch bookkeeping, like startTask.
	 */
	public static <T extends BaseEntity> void addTaskList(BackgroundAsyncSqlObject<T> object) {
		initExecutor();
		sExecutor.execute(object);
	}
	
	public static void startTask(Runnable run) {
		initExecutor();
		sExecutor.execute(run);
	}
	
	public static void startAgendaBackgroundTask(final BackgroundAgendaTask task) {
		synchronized (sAgendaTasks) {
			// Registered before submission, and removed by the stop listener, so
			// stopAgendaBackgroundTasks can reach a task from the moment it is started.
			sAgendaTasks.add(task);
		}
		task.setOnStopListener(new BackgroundAgendaTask.OnStopListener() {
			@Override
			public void taskStopped() {
				synchronized (sAgendaTasks) {
					sAgendaTasks.remove(task);
				}
			}
		});
		startTask(task);
	}
	
	public static void stopAgendaBackgroundTasks() {
		synchronized (sAgendaTasks) {
			// The set's monitor is held for the whole loop, so no task is added or removed while
			// stop is being called on each one.
			for (BackgroundAgendaTask task : sAgendaTasks) {
				task.stop();
			}
		}
	}
	
	/**
	 * Preconditions: tasks must not be empty and taskId must be positive, otherwise
	 * IllegalArgumentException. Elements are cast to Task for HTTP and to SqliteTask for SQLITE,
	 * so a mismatched element throws ClassCastException after the batch is registered.
	 */
	public static void startListTasks(List<?> tasks, RequestInfo info, OnAsyncListTasksCompleteListener l, long updated, OnAsyncTaskCompleteListener completeListener, OnUnAuthorizeStateListener unauthrozedListener, OnInternetTaskRefuseListener internetRefuseListener) {
	    long taskId = info.getTaskId();
	    L.verbose("Executor. TaskId : [%d]", taskId);
	    if (CollectionUtils.isEmpty(tasks) || taskId <= 0) {
	    	throw new IllegalArgumentException("List of tasks cannot be empty or taskId invalid!");
	    }
	    
	    TaskInfo taskInfo = new TaskInfo();
	    // Completions remove their tasks from the list TaskInfo holds, and the batch is done when
	    // that list is empty.
	    taskInfo.setTasks(tasks);
	    // Registered before any request starts, so addPostProcess and an early completion find the
	    // entry; an existing batch with the same id is replaced.
	    sTasksMap.put(taskId, taskInfo);
	    
	    for(Object t : tasks) {
	         switch(info.getRequestType()) {
	             case HTTP:
	                 // Each request gets its own info: the result it sets tells whether its own list changed.
	                 HttpCalendarRequest hRequest = new HttpCalendarRequest(new RequestInfo(info.getContext(),
	                         info.getRequestType(), taskId, info.getSession()), unauthrozedListener);
	                 hRequest.setQuanity(AbstractRequest.RequestQuanity.LIST);
	                 hRequest.setListTaskListener(l);
	                 hRequest.setTask((Task) t);
	                 hRequest.setSingleTaskListener(completeListener);
	                 hRequest.setInternetRefuseListener(internetRefuseListener);
	                 startHttpRequest(hRequest);
	             break;
	             case SQLITE:
	                 // SQLite requests share the caller's info, unlike HTTP requests, which each
	                 // get their own.
	                 SqliteCalendarRequest sRequest = new SqliteCalendarRequest(info);
	                 sRequest.setQuanity(AbstractRequest.RequestQuanity.LIST);
	                 sRequest.setListTaskListener(l);
	                 sRequest.setTask((SqliteTask) t);
	                 sRequest.setSingleTaskListener(completeListener);
	                 // Sets the query and loader type that startSQliteRequest switches on, so this
	                 // step must come first.
	                 fillSqliteRequest(sRequest, updated);
	                 startSQliteRequest(sRequest);
	             break;
	         }   
	     }
    }
	
	/**
	 * A request that fails a check is not submitted and not counted. With no connection it goes to
	 * the refuse listener, a null task goes to the crash reporter, and an unauthorized session
	 * goes to the unauthorized listener.
	 */
	public static void startHttpRequest(HttpCalendarRequest request) {
		Context context = request.getRequestInfo().getContext();
		if (OSSystemHelper.isInternetConnected(context)) {
			initExecutor();
			if(request.getTask() == null) {
			    CalendarApplication.CrashReporter.sendException(new IllegalStateException("Task cannot be null!"));
			    return;
			}
			if(!request.getRequestInfo().getSession().isAuthorized()) {
			    if(request.getUnAuthorizedListener() != null)
			        request.getUnAuthorizedListener().onUserUnAuthorized();
			    return;
			}
			switch (request.getTask().getHttpMethod()) {
				case POST:
					sExecutor.execute(new AsyncHttpPost(MAIN_THREAD_CALLBACK, request));
					sRunningTaskCount.incrementAndGet();
					break;
				case PUT:
					sExecutor.execute(new AsyncHttpPut(MAIN_THREAD_CALLBACK, request));
					sRunningTaskCount.incrementAndGet();
					break;
				case GET:
				    AsyncHttpGet command = new AsyncHttpGet(request, MAIN_THREAD_CALLBACK);
					sExecutor.execute(command);
					// Only GET commands are tracked, so onUserChanged stops only GETs and waits
					// for the rest to finish.
					sRunningTasks.add(command);
					sRunningTaskCount.incrementAndGet();
					break;
				case DELETE:
					sExecutor.execute(new AsyncHttpDelete(MAIN_THREAD_CALLBACK, request));
					sRunningTaskCount.incrementAndGet();
					break;
			}
		} else {
			OnInternetTaskRefuseListener l = request.getInternetRefuseListener();
			if(l != null) {
				l.onTaskRefused();
			}
		}
	}
	
	public static void startSQliteRequest(SqliteCalendarRequest request) {
		initExecutor();
		// The loader type set by fillSqliteRequest chooses the task class.
		switch (request.getTypeLoader()) {
			case EVENT_LOADER:
				sExecutor.execute(addPostProcess(request, new AsyncEventTask(request, MAIN_THREAD_CALLBACK)));
				sRunningTaskCount.incrementAndGet();
				break;
			case TODO_LOADER:
				sExecutor.execute(addPostProcess(request, new AsyncTodoTask(request, MAIN_THREAD_CALLBACK)));
				sRunningTaskCount.incrementAndGet();
				break;
			case CALENDAR_LOADER:
				sExecutor.execute(addPostProcess(request, new AsyncCalendarTask(request, MAIN_THREAD_CALLBACK)));
				sRunningTaskCount.incrementAndGet();
				break;
			case UPDATE_LOADER:
				sExecutor.execute(new AsyncUpdateDayInMillisTask(request, MAIN_THREAD_CALLBACK));
				sRunningTaskCount.incrementAndGet();
				break;
		}
	}
	
	/**
	 * Records a loader among its batch's results, so that notifyEmptyListTasks runs its
	 * postExecute once the whole batch has finished.
	 */
	private static <T extends Runnable & PostProcessTask> T addPostProcess(SqliteCalendarRequest request, T task) {
		// get returns null when the task id has no batch, so this holds only for a request that
		// belongs to a batch begun by startListTasks.
		sTasksMap.get(request.getRequestInfo().getTaskId()).addResultTask(task);
		return task;
	}

	/**
	 * The first exception in a batch is kept, and later ones do not replace it. An HTTP task is
	 * recorded as a result only when its own info reports a true result.
	 */
	private static <T extends AbstractRequest> void processCompletedRequest(T request) {
		Exception e = request.getException();
		RequestInfo info = request.getRequestInfo();
		TaskInfo taskInfo = sTasksMap.get(info.getTaskId());
		// Example: in a batch of three, the second and third requests both fail; only the second's
		// exception is kept, and it is the one the list listener receives.
		if(taskInfo.getException() == null) {
			taskInfo.setException(e);
		}
		Boolean result = info.getResult();
		// A null result counts as no change, and SQLite requests are never recorded here, since
		// their loaders were recorded by addPostProcess.
		if(result != null && result && request instanceof HttpCalendarRequest) {
		    taskInfo.addResultTask(((HttpCalendarRequest) request).getTask());
		}
		removeTask(taskInfo, request);
	}
	
	private static <T extends AbstractRequest> void removeTask(TaskInfo taskInfo, T request) {
		switch(request.getRequestInfo().getRequestType()) {
	        case HTTP:
	             // List.remove drops only the first equal element, so a task listed twice needs
	             // two completions before the batch can end.
	             taskInfo.getTasks().remove(((HttpCalendarRequest)request).getTask());
	             break;
	        case SQLITE:
	             taskInfo.getTasks().remove(((SqliteCalendarRequest)request).getTask());
	             break;
		}
		notifyEmptyListTasks(taskInfo, request);
	}
	
	private static <T extends AbstractRequest> void notifyEmptyListTasks(TaskInfo taskInfo, T request) {
		List<?> tasks = taskInfo.getTasks();
	    // Example: for a batch of LOAD_FIRST_EVENT and LOAD_SECOND_EVENT, the first completion
	    // leaves one entry and the second leaves none, so both event loaders run postExecute and
	    // the listener gets the results.
	    if(CollectionUtils.isEmpty(tasks)) {
	    	long taskId = request.getRequestInfo().getTaskId();
	    	List<?> results = sTasksMap.get(taskId).getResults();
	    	for(Object result : results) {
	    		// HTTP results are Task values and are passed to the listener without
	    		// post-processing unless they implement PostProcessTask.
	    		if(result instanceof PostProcessTask) {
	    			((PostProcessTask) result).postExecute();
	    		}
	    	}
	    	// Removed before the listener is called, so a later callback for this id takes the
	    	// error-only branch in MAIN_THREAD_CALLBACK.
	    	sTasksMap.remove(taskId);
	    	Exception e = taskInfo.getException();
	    	// The listener is taken from the request that finished last; startListTasks gives
	    	// every request in a batch the same one.
	    	OnAsyncListTasksCompleteListener l = request.getListTaskListener();
	        if(l != null) {
	        	if(e == null) {
	        		l.onTasksCompleted(taskId, results);
	        	} else {
	        		l.onTasksCompletedWithError(e);
	        	}
	        }
	    }
	}
	
	public static void stopExecutor() {
		if (sExecutor != null) {
			 // shutdown lets running and queued tasks finish, so every counted request still
			 // reports back. Clearing the field makes the next initExecutor build a new pool.
			 sExecutor.shutdown();
			 sExecutor = null;
		}
    }
	
	private static void initExecutor() {
		// Builds a new pool when there is none or the old one was shut down, as stopExecutor
		// leaves it.
		if (sExecutor == null || sExecutor.isShutdown() || sExecutor.isTerminated()) {
			if (OSSystemHelper.OS_VERSION >= OSSystemHelper.OsVersion.OS_3_0.getIntVersion()) {
				sExecutor = Executors.newCachedThreadPool();
			} else {
				sExecutor = Executors.newFixedThreadPool(NUM_THREADS);
			}
		}
	}
	
	/**
	 * Maps each SqliteTask to a query and a loader type. Ranged event queries take their
	 * day_in_millis bounds from SmartTimeBorder, and each template holds two ranges joined by
	 * UNION.
	 */
	private static void fillSqliteRequest(SqliteCalendarRequest request, long updated) {
	    String query = null;
		CalendarDatabase database = CalendarApplication.openDatabase();
	    switch(request.getTask()) {
	        case LOAD_RECURRENCED_EVENT:
	            // Loads, without bounds, the recurring events and those with duration at least
	            // 1440; the ranged queries below require no recurrence.
	            query = CalendarDatabase.getQueryByPair(null, "SELECT  calendar, dtend, dtend_millis, dtstart, dtstart_millis, fullday, recurrence, status, summary, tz, uid, updated, day_in_millis, duration, created, temporary, recurrence_end  FROM events WHERE recurrence NOT NULL OR duration >= '1440'");
	            request.setTypeLoader(TypeSqlWorker.EVENT_LOADER);
	            break;
	        case LOAD_FIRST_EVENT:
	            query = CalendarDatabase.getQueryByPair(SmartTimeBorder.getFirstPartPair(SmartTimeBorder.Type.LOAD_CONTAINER), "SELECT  calendar, dtend, dtend_millis, dtstart, dtstart_millis, fullday, recurrence, status, summary, tz, uid, updated, day_in_millis, duration, created, temporary, recurrence_end  FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440' UNION SELECT  calendar, dtend, dtend_millis, dtstart, dtstart_millis, fullday, recurrence, status, summary, tz, uid, updated, day_in_millis, duration, created, temporary, recurrence_end  FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440'");
	            request.setTypeLoader(TypeSqlWorker.EVENT_LOADER);
	            break;
	        case LOAD_SECOND_EVENT:
	            query = CalendarDatabase.getQueryByPair(SmartTimeBorder.getSecondPartPair(SmartTimeBorder.Type.LOAD_CONTAINER), "SELECT  calendar, dtend, dtend_millis, dtstart, dtstart_millis, fullday, recurrence, status, summary, tz, uid, updated, day_in_millis, duration, created, temporary, recurrence_end  FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440' UNION SELECT  calendar, dtend, dtend_millis, dtstart, dtstart_millis, fullday, recurrence, status, summary, tz, uid, updated, day_in_millis, duration, created, temporary, recurrence_end  FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440'");
	            request.setTypeLoader(TypeSqlWorker.EVENT_LOADER);
	            break;
	        case LOAD_TODO_FIRST:
	            query = StringUtil.getFormattedString("SELECT dtend, day_in_millis, status,summary,uid,updated,created FROM todo WHERE status = 'needs-action' AND day_in_millis >= '%d'", DateTimeUtil.getTodayInMillis());
	            request.setTypeLoader(TypeSqlWorker.TODO_LOADER);
	            break;
	        case LOAD_TODO_SECOND:
	            query = StringUtil.getFormattedString("SELECT  dtend, day_in_millis, status,summary,uid,updated,created FROM todo WHERE status = 'needs-action' AND day_in_millis < '%d' UNION SELECT  dtend, day_in_millis, status,summary,uid,updated,created FROM todo WHERE status ='completed'  UNION SELECT   dtend, day_in_millis, status,summary,uid,updated,created FROM todo WHERE updated >= '%d'", DateTimeUtil.getTodayInMillis(), updated);
	            request.setTypeLoader(TypeSqlWorker.TODO_LOADER);
	            break;
	        case LOAD_CALENDAR:
	            // No query is built, so setQuery below receives null.
	            request.setTypeLoader(TypeSqlWorker.CALENDAR_LOADER);
	            break;
	        case UPDATE_TODO:
	            query = StringUtil.getFormattedString("SELECT uid FROM todo", DateTimeUtil.getTodayInMillis());
	            request.setTypeLoader(TypeSqlWorker.UPDATE_LOADER);
	            break;
	        case UPDATE_RECURRENCED_EVENT:
	            // Update queries select only uid, and each update case uses UPDATE_LOADER.
	            query = CalendarDatabase.getQueryByPair(null, "SELECT uid FROM events WHERE recurrence NOT NULL OR duration >= '1440'");
	            request.setTypeLoader(TypeSqlWorker.UPDATE_LOADER);
	            break;
	        case UPDATE_FIRST_EVENT:
	            query = CalendarDatabase.getQueryByPair(SmartTimeBorder.getFirstPartPair(SmartTimeBorder.Type.UPDATE_EVENTS), "SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440' UNION SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440'");
	            request.setTypeLoader(TypeSqlWorker.UPDATE_LOADER);
	            break;
	        case UPDATE_SECOND_EVENT:
	            query = CalendarDatabase.getQueryByPair(SmartTimeBorder.getSecondPartPair(SmartTimeBorder.Type.UPDATE_EVENTS), "SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440' UNION SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440'");
	            request.setTypeLoader(TypeSqlWorker.UPDATE_LOADER);
	            break;
	        case UPDATE_THIRD_EVENT:
	            query = CalendarDatabase.getQueryByPair(SmartTimeBorder.getThirdPartPair(SmartTimeBorder.Type.UPDATE_EVENTS), "SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440' UNION SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440'");
	            request.setTypeLoader(TypeSqlWorker.UPDATE_LOADER);
	            break;
	        case UPDATE_FOURTH_EVENT:
	            query = CalendarDatabase.getQueryByPair(SmartTimeBorder.getFourPartPair(SmartTimeBorder.Type.UPDATE_EVENTS), "SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440' UNION SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440'");
	            request.setTypeLoader(TypeSqlWorker.UPDATE_LOADER);
	            break;
	        case UPDATE_FIFTH_EVENT:
	            // The only case that reads the database here; the lowest and highest stored
	            // day_in_millis form the pair for the last range.
	            Pair<Long, Long> minMaxPairUpdated = new Pair<Long, Long>(CursorParser.getMinDayInMillisOfEvents(database), CursorParser.getMaxDayInMillisOfEvents(database));
	            query = CalendarDatabase.getQueryByPair(SmartTimeBorder.getLastPartPair(minMaxPairUpdated, SmartTimeBorder.Type.UPDATE_EVENTS), "SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440' UNION SELECT uid FROM events WHERE day_in_millis >= '%d' AND day_in_millis <= '%d' AND recurrence IS NULL AND duration <= '1440'");
	            request.setTypeLoader(TypeSqlWorker.UPDATE_LOADER);
	            break;
	    }
	    // Any task without a case also leaves the query null.
	    request.setQuery(query);
	}
	
	public static void onUserChanged() {
	    // Stops tracked GET commands, then blocks the calling thread, polling every 100 ms, until
	    // the running count reaches zero; interruptions are ignored and the wait goes on.
	    for(AbstractHttpRequest task : sRunningTasks)
	        task.stop();
	    sRunningTasks.clear();
	    while(sRunningTaskCount.intValue() > 0) {
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e) {}
	    }
	    
	}
}
