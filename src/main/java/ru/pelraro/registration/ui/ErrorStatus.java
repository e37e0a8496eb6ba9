/*
 * Server error kinds, each mapped to the string resource shown for it and returned by getErrorMsg.
 * Some share a message: METHOD_UNAVAILABLE and SERVER_UNAVAILABLE both show
 * registration_unavailable, and ASUSERNAME and PASSWORD_LIKE_USERNAME both show
 * reg_err_password_like_username.
 */
package ru.pelraro.registration.ui;

import ru.pelraro.Authenticator.R;

/**
 * Registration server errors, each with the message shown for it.
 */
public enum ErrorStatus {
    ACCESS_DENIED(R.string.reg_status_access_denied),
    METHOD_UNAVAILABLE(R.string.registration_unavailable),
    LIMIT_EXCEED_MIN(R.string.reg_status_limit_exceed_min),
    LIMIT_EXCEED(R.string.reg_status_limit_exceed),
    SERVERERROR(R.string.reg_status_server_error),
    SERVER_UNAVAILABLE(R.string.registration_unavailable),
    REQUIRED(R.string.reg_status_required),
    INVALID(R.string.reg_status_invalid),
    INVALID_END(R.string.reg_status_invalid_end),
    REACHED_ACCOUNTS(R.string.reg_err_to_many_accounts),
    EXISTS(R.string.reg_err_email_already_exists),
    DIGISTS(R.string.reg_err_password_only_digit),
    ASUSERNAME(R.string.reg_err_password_like_username),
    ASSECRET(R.string.reg_status_password_as_secret),
    WEAK(R.string.reg_status_password_weak),
    PASSWORD_LIKE_USERNAME(R.string.reg_err_password_like_username);

    /**
     * A string resource id, not text; it needs Context.getString to become a message.
     */
    private final int mErrorMsg;

    ErrorStatus(int errorMsg) {
        mErrorMsg = errorMsg;
    }

    public int getErrorMsg() {
        return mErrorMsg;
    }
}
