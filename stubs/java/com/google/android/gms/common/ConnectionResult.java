/*
 * Stand-in for Google Play Services' Credentials API (Smart Lock), which is not served here. Plain
 * stand-in: there is no credential store, so every request answers that no credential is saved.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
