/*
 * Carries the context, request type, task id and user session that describe one request, plus a
 * Boolean result that starts as false and can be changed later through setResult.
 */
package ru.pelraro.calendar.entities;

import android.content.Context;

import ru.pelraro.calendar.app.UserSession;

public class RequestInfo {

    private final Context mContext;

    private final AbstractRequest.RequestType requestType;
    private final long taskId;
    private Boolean result;
    private UserSession mSession;

    public RequestInfo(Context context, AbstractRequest.RequestType requestType, long taskId, UserSession session) {
        this.mContext = context;
        this.requestType = requestType;
        this.taskId = taskId;
        this.mSession = session;
        result = false;
    }

    public Context getContext() {
        return mContext;
    }

    public AbstractRequest.RequestType getRequestType() {
        return requestType;
    }

    public long getTaskId() {
        return taskId;
    }

    public Boolean getResult() {
        return result;
    }

    /**
     * Takes a boxed Boolean, so null can be stored, and getResult then returns null even though
     * the constructor starts it at false.
     */
    public void setResult(Boolean result) {
        this.result = result;
    }

    public UserSession getSession() {
        return mSession;
    }
}
