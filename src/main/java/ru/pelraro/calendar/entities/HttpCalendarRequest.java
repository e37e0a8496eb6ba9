/*
 * Bundles the request info, a task, an entity and two listeners into one request object. The
 * request info and the unauthorized-state listener are fixed at construction, while the task,
 * entity and internet-refuse listener are set afterwards and stay null until then.
 */
package ru.pelraro.calendar.entities;

import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;

/**
 * Класс для создания запросов к системе
 */
public final class HttpCalendarRequest extends AbstractRequest {

    private final RequestInfo requestInfo;

    private Task task;

    private BaseEntity entity;

    private final OnUnAuthorizeStateListener mListener;

    private AsyncExecutor.OnInternetTaskRefuseListener mInternetRefuseListener;

    /**
     * The same RequestInfo is passed to the superclass and also kept here for getRequestInfo.
     */
    public HttpCalendarRequest(RequestInfo pRequestInfo, final OnUnAuthorizeStateListener pListener) {
        super(pRequestInfo);
        mListener = pListener;
        requestInfo = pRequestInfo;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(final Task pTask) {
        task = pTask;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public BaseEntity getEntity() {
        return entity;
    }

    public void setEntity(final BaseEntity entity) {
        this.entity = entity;
    }

    public OnUnAuthorizeStateListener getUnAuthorizedListener() {
        return mListener;
    }

    public AsyncExecutor.OnInternetTaskRefuseListener getInternetRefuseListener() {
        return mInternetRefuseListener;
    }

    public void setInternetRefuseListener(AsyncExecutor.OnInternetTaskRefuseListener internetRefuseListener) {
        mInternetRefuseListener = internetRefuseListener;
    }
}
