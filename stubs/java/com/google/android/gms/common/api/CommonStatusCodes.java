/*
 * Stand-in for Google Play Services' Credentials API (Smart Lock), which is not served here. Plain
 * stand-in: there is no credential store, so every request answers that no credential is saved.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int TIMEOUT = 15;
}
