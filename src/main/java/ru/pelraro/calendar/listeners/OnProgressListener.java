/*
 * Two no-argument callbacks: onFinish and onFinishWithError.
 */
package ru.pelraro.calendar.listeners;

public interface OnProgressListener {
    public void onFinish();
    public void onFinishWithError();
}
