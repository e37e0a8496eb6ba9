/*
 * Remembers the last reported internet state, and wasStateChanged tells whether the latest
 * processInternetConnectionState call flipped it. The state starts inactive, so a first call with
 * false reports no change.
 */
package ru.pelraro.calendar.entities;

public class CalendarInternetInfoResponser {
    private boolean mWasChanged = false;
    private boolean mIsInternetConnectionActive = false;

    public boolean wasStateChanged() {
        return mWasChanged;
    }

    public void processInternetConnectionState(boolean isInternetActive) {
        if (isInternetActive != mIsInternetConnectionActive) {
            mWasChanged = true;
            mIsInternetConnectionActive = isInternetActive;
        } else {
            mWasChanged = false;
        }
    }
}
