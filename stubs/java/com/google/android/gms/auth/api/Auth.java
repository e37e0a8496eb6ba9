/*
 * Stand-in for Google Play Services' Credentials API (Smart Lock), which is not served here. Plain
 * stand-in: there is no credential store, so every request answers that no credential is saved.
 */
package com.google.android.gms.auth.api;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public final class Auth {

    public static final Api<Void> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API");

    /** Answers every request, on the main thread, with "sign-in required": no saved credential. */
    public static final CredentialsApi CredentialsApi = new CredentialsApi() {
        @Override
        public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            return new PendingResult<CredentialRequestResult>() {
                @Override
                public void setResultCallback(ResultCallback<? super CredentialRequestResult> callback) {
                    deliver(callback);
                }

                @Override
                public void setResultCallback(ResultCallback<? super CredentialRequestResult> callback, long time, TimeUnit unit) {
                    // The time and unit are ignored in this stub, so the callback still gets the
                    // sign-in-required result, unlike Play Services, which answers with a timeout
                    // status when no result arrives in time.
                    deliver(callback);
                }
            };
        }
    };

    private static void deliver(final ResultCallback<? super CredentialRequestResult> callback) {
        final CredentialRequestResult result = new CredentialRequestResult() {
            private final Status mStatus = new Status(CommonStatusCodes.SIGN_IN_REQUIRED);

            @Override
            public Credential getCredential() {
                return null;
            }

            @Override
            public Status getStatus() {
                return mStatus;
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    private Auth() {
    }
}
