/*
 * Stand-in for Google Play Services' Credentials API (Smart Lock), which is not served here. Plain
 * stand-in: there is no credential store, so every request answers that no credential is saved.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements Result {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= CommonStatusCodes.SUCCESS;
    }

    /** No status of this stand-in carries a resolution. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
