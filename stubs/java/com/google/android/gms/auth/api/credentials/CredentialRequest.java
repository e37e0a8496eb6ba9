/*
 * Stand-in for Google Play Services' Credentials API (Smart Lock), which is not served here. Plain
 * stand-in: there is no credential store, so every request answers that no credential is saved.
 */
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {

    CredentialRequest() {
    }

    public static final class Builder {

        public Builder setSupportsPasswordLogin(boolean supportsPasswordLogin) {
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}
