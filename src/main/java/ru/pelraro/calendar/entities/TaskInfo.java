package ru.pelraro.calendar.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bookkeeping of one batch of tasks: the tasks still running, the tasks that changed data and the
 * first error.
 */
public class TaskInfo {
    private List<Object> mTasks = Collections.synchronizedList(new ArrayList<Object>());
    private final List<Object> mResults = Collections.synchronizedList(new ArrayList<Object>());
    private Exception mException;

    public List<?> getTasks() {
        return mTasks;
    }

    public void setTasks(List<?> tasks) {
        mTasks = Collections.synchronizedList(new ArrayList<Object>(tasks));
    }

    public List<?> getResults() {
        return mResults;
    }

    public void addResultTask(Object task) {
        mResults.add(task);
    }

    public Exception getException() {
        return mException;
    }

    public void setException(Exception exception) {
        mException = exception;
    }
}
