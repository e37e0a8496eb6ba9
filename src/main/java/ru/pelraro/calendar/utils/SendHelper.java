/*
 * Turns entity changes into single HTTP requests and reports how each one ends. perform and
 * performList both build one HttpCalendarRequest per entity, with this object as its single-task
 * listener, and hand it to AsyncExecutor. Completions therefore come back through onTaskCompleted
 * one request at a time, and failures come back through onTasksCompletedWithError. Finished
 * requests are passed to the offline-task listener, with POST_TODO reported as REMOVE_TODO.
 * Authorization failures go to the unauthorize listener when one was given, and every other error
 * goes to the crash reporter.
 */
package ru.pelraro.calendar.utils;

import android.content.Context;

import java.util.List;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.BaseEntityTaskWrapper;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.entities.RequestInfo;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.utils.log.L;

public class SendHelper implements AsyncExecutor.OnAsyncTaskCompleteListener {

    private final Context mContext;
    /**
     * May be null; then completed requests are not reported anywhere.
     */
    private OnOfflineTaskListener mOfflineTaskListener;
    private final OnSendHelperUnAuthorizeListener mUnAuthorizeListener;

    public SendHelper(final Context pContext, final OnOfflineTaskListener pOfflineTaskListener,
                      final OnSendHelperUnAuthorizeListener pUnAuthorizeListener) {
        mContext = pContext;
        mOfflineTaskListener = pOfflineTaskListener;
        mUnAuthorizeListener = pUnAuthorizeListener;
    }

    @Override
    public void onTasksCompletedWithError(final Exception e) {
        // An UnauthorizedException that arrives while no unauthorize listener is set falls through
        // to the crash reporter like any other error.
        if (e instanceof UnauthorizedException && mUnAuthorizeListener != null) {
            mUnAuthorizeListener.onUnAuthorizedWhileRequesting();
        } else {
            CalendarApplication.CrashReporter.sendException(e);
        }
    }

    @Override
    public void onTaskCompleted(AbstractRequest calendarRequest) {
        // Only HTTP calendar requests carry the task and entity to report; a completion of any
        // other AbstractRequest is ignored.
        if (mOfflineTaskListener != null && calendarRequest instanceof HttpCalendarRequest) {
            Task task = ((HttpCalendarRequest) calendarRequest).getTask();
            BaseEntity entity = ((HttpCalendarRequest) calendarRequest).getEntity();

            switch (task) {
                // A completed POST_TODO is reported as REMOVE_TODO with the same entity; every
                // other task is reported unchanged.
                case POST_TODO:
                    mOfflineTaskListener.onOfflineTaskProcessed(Task.REMOVE_TODO, entity);
                    break;
                default:
                    mOfflineTaskListener.onOfflineTaskProcessed(task, entity);
                    break;
            }
        }
    }

    /**
     * The passed unAuthorizeListener is attached to the request itself and is separate from
     * mUnAuthorizeListener, which only sees errors routed back to this helper. The RequestInfo id
     * is -1L rather than a generated id.
     */
    public void perform(final Task executedTask, final BaseEntity entity,
                        final OnUnAuthorizeStateListener unAuthorizeListener, final UserSession pSession) {
        final RequestInfo requestInfo = new RequestInfo(mContext, AbstractRequest.RequestType.HTTP, -1L, pSession);
        final HttpCalendarRequest request = new HttpCalendarRequest(requestInfo, unAuthorizeListener);
        request.setEntity(entity);
        request.setTask(executedTask);
        request.setSingleTaskListener(this);
        request.setQuanity(AbstractRequest.RequestQuanity.SINGLE);
        AsyncExecutor.startHttpRequest(request);
    }

    public void performList(final List<BaseEntityTaskWrapper> pWrappers,
                            final OnUnAuthorizeStateListener pOnUnAuthorizedListener,
                            final UserSession pSession) {
        // CollectionUtils.isEmpty is true for null as well as for an empty list, so both throw
        // before any request starts.
        if (CollectionUtils.isEmpty(pWrappers)) {
            throw new IllegalArgumentException("List of offline tasks cannot be empty!");
        }
        L.verbose("Offline. SendHelper. performList. Count Calendars to send  : [%d]",
                pWrappers.size());
        // Each wrapper gets its own request and its own onTaskCompleted callback; nothing here
        // waits for one request before starting the next.
        for (BaseEntityTaskWrapper wrapper : pWrappers) {
            final RequestInfo requestInfo = new RequestInfo(mContext, AbstractRequest.RequestType.HTTP, -1L, pSession);
            final HttpCalendarRequest request =
                new HttpCalendarRequest(requestInfo, pOnUnAuthorizedListener);
            request.setSingleTaskListener(this);
            request.setEntity(wrapper.getEntity());
            request.setTask(wrapper.getTask());
            request.setQuanity(AbstractRequest.RequestQuanity.SINGLE);
            AsyncExecutor.startHttpRequest(request);
        }
    }

    /**
     * Called when an UnauthorizedException is reported back to the helper.
     */
    public interface OnSendHelperUnAuthorizeListener {

        void onUnAuthorizedWhileRequesting();

    }

}
