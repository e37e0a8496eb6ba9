/*
 * Records the latest task result or error while forwarding it to an optional delegate. This lets
 * consumeResult replay the outcome to a delegate attached after the task finished.
 */
package ru.pelraro.calendar.listeners;

import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.tasks.AsyncExecutor;

/**
 * <p>Delegating {@link ru.pelraro.calendar.tasks.AsyncExecutor.OnAsyncTaskCompleteListener} for lambdas iterations.</p>
 */
public class DelegateTaskListener implements ru.pelraro.calendar.tasks.AsyncExecutor.OnAsyncTaskCompleteListener {

    public AsyncExecutor.OnAsyncTaskCompleteListener delegate;
    public boolean executed;
    public Exception exception;

    private AbstractRequest request;

    @Override
    public void onTaskCompleted(AbstractRequest req) {
        if (null != delegate) {
            delegate.onTaskCompleted(req);
        }

        this.request = req;

        executed = true;
    }

    @Override
    public void onTasksCompletedWithError(Exception e) {
        if (null != delegate) {
            delegate.onTasksCompletedWithError(e);
        }

        executed = true;
        exception = e;
    }

    /**
     * Replays through this object's own callbacks, so the delegate is called again and the stored
     * state is rewritten; a stored error takes precedence over the request. With needClean false,
     * the same outcome can be replayed again.
     */
    public void consumeResult(boolean needClean) {
        if (executed) {
            if (null != exception) {
                onTasksCompletedWithError(exception);
            } else {
                onTaskCompleted(request);
            }

            if (needClean) {
                clean();
            }
        }
    }

    /**
     * Resets the flag and the error but keeps the stored request.
     */
    public void clean() {
        executed = false;
        exception = null;
    }

}
