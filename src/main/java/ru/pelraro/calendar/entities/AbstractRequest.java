package ru.pelraro.calendar.entities;

import ru.pelraro.calendar.tasks.AsyncExecutor;

/**
 * Per-request state for async execution. The request info is fixed at construction. The listeners,
 * quantity and exception start as null until they are set.
 */
public abstract class AbstractRequest {
    private AsyncExecutor.OnAsyncListTasksCompleteListener listTaskListener;
    private AsyncExecutor.OnAsyncTaskCompleteListener singleTaskListener;

	/**
	 * Quanity of items, produced by request.
	 * 
	 */
	private RequestQuanity quanity;

	/**
	 * Assigned once in the constructor and never replaced. No null check is made here.
	 */
	private final RequestInfo requestInfo;

	/**
	 * Initialize abstract request using specified request info object.
	 * 
	 * @param requestInfo
	 *            object, which defines request parameters.
	 */
	public AbstractRequest(final RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	/**
	 * 
	 * @return list task listener for current request or {@code null}
	 * @see AsyncExecutor.OnAsyncListTasksCompleteListener
	 */
	public AsyncExecutor.OnAsyncListTasksCompleteListener getListTaskListener() {
		return listTaskListener;
	}

	/**
	 * Set list task listener for this request
	 * 
	 * @param listTaskListener
	 *            a listener to set.
	 * @see AsyncExecutor.OnAsyncListTasksCompleteListener
	 */
	public void setListTaskListener(AsyncExecutor.OnAsyncListTasksCompleteListener listTaskListener) {
		this.listTaskListener = listTaskListener;
	}

	/**
	 * 
	 * @return single task listener for current request or {@code null}
	 * @see AsyncExecutor.OnAsyncTaskCompleteListener
	 */
	public AsyncExecutor.OnAsyncTaskCompleteListener getSingleTaskListener() {
		return singleTaskListener;
	}

	/**
	 * Set single task listener for this request
	 * 
	 * @param singleListener
	 *            a listener to set.
	 * @see AsyncExecutor.OnAsyncTaskCompleteListener
	 */
	public void setSingleTaskListener(AsyncExecutor.OnAsyncTaskCompleteListener singleListener) {
		this.singleTaskListener = singleListener;
	}

	/**
	 * @return quanity of result items, produced by this request; {@code null}
	 *         if quanity was not defined.
	 */
	public RequestQuanity getQuanity() {
		return quanity;
	}

	/**
	 * Set quanity of result items, produced by this request.
	 * 
	 * @param quanity
	 *            quanity to set.
	 */
	public void setQuanity(RequestQuanity quanity) {
		this.quanity = quanity;
	}

	/**
	 * @return exception, occurred during the execution of a request or
	 *         {@code null} if no exception occurred.
	 */
	public Exception getException() {
		// Null is returned both when execution succeeded and when nothing has run yet.
		return exception;
	}

	/**
	 * Set exception, occurred during the execution of a request.
	 * 
	 * @param exception
	 *            to set.
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Request is not completed normally. In this case this field stores
	 * exception occurred during execution of various operations: HTTP request
	 * building/execution/response parsing; SQLite request execution.
	 */
	private Exception exception;

	/**
	 * @return Request info, defined during an instance initialization.
	 */
	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	/**
	 * Type of request: does it depends on network connection or not.
	 * 
	 */
	public enum RequestType {
		/**
		 * HTTP requests depend on a network connection. SQLITE requests run against the local
		 * database.
		 */
		HTTP, SQLITE;
	}

	/**
	 * It defines a quanity of result items, produced by request:
	 * <ul>
	 * <li>Single item instance;</li>
	 * <li>List of item instances.</li>
	 * </ul>
	 * 
	 */
	public enum RequestQuanity {
		SINGLE, LIST;
	}
}
