/*
 * Passes a task-refused signal straight to the delegate if present. With no delegate it sets
 * taskRefused, and a later consume() with a delegate assigned delivers it once and resets the
 * flag. Several refusals in that window replay as one.
 */
package ru.pelraro.calendar.listeners;

import ru.pelraro.calendar.tasks.AsyncExecutor;

/**
 * <p>Delegating {@link AsyncExecutor.OnInternetTaskRefuseListener} for lambdas iterations.</p>
 */
public class DelegateInternetRefuseListener implements AsyncExecutor.OnInternetTaskRefuseListener {

    public AsyncExecutor.OnInternetTaskRefuseListener delegate;
    public boolean taskRefused;

    @Override
    public void onTaskRefused() {
        if (null != delegate) {
            delegate.onTaskRefused();
        } else {
            taskRefused = true;
        }
    }

    public void consume() {
        if (taskRefused && null != delegate) {
            delegate.onTaskRefused();
            taskRefused = false;
        }
    }

}
