/*
 * Base of all auth requests. It holds a ResponseStatus that starts as NEW and is overwritten
 * through setStatus as a request runs, while executeRequest and getLogTag are left to subclasses.
 */
package ru.pelraro.auth.request;

import ru.pelraro.util.log.Log;

public abstract class Request
{

    private static final Log LOG = Log.getLog(Request.class);

    public enum ResponseStatus
    {
        /**
         * Shared outcome codes; RequestGroup treats only OK as success and stops its queue on any
         * other value.
         */
        NEW, OK, INVALID_LOGIN, ERROR, OAUTH_REQUIRED, OAUTH_OUTLOOK_REQUIRED, EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED, CAPTCHA_ERROR, IO_ERROR, MAIL_SERVER_SETTINGS_REQUIRED, CAPCHA, MRIM_DISABLED, MAIL_SECOND_STEP_REQUIRED, ;
    }

    private ResponseStatus mStatus;

    public Request()
    {
        setStatus(ResponseStatus.NEW);
    }

    public void setStatus(ResponseStatus status)
    {
        mStatus = status;
    }

    public ResponseStatus getStatus()
    {
        return mStatus;
    }

    // ----------------------------------------------------------------------
    // Executing
    // ----------------------------------------------------------------------
    public abstract void executeRequest();

    protected abstract String getLogTag();
}
