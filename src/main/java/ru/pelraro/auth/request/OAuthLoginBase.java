/*
 * Posts to the token path and reads the JSON reply into tokens, an expiry value and error details,
 * which callers read through the getters. The class is abstract and adds no body parameters
 * itself. Subclasses can override onError to map failures to statuses differently. Any reply
 * holding access_token counts as success, whatever else it holds.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.OauthParams;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

/**
 * A POST to the mail service's OAuth token endpoint (/token). The reply is JSON: on success
 * access_token, refresh_token and expires_in; on failure error_code and error.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "OAuthLoginBase")
public abstract class OAuthLoginBase extends PostRequest {

    private static final Log LOG = Log.getLog(OAuthLoginBase.class);

    /**
     * Kept for subclasses; the code here does not read it.
     */
    private final OauthParams mMailParams;
    /**
     * Stays null when a success reply omits refresh_token, unless a value was set earlier through
     * setRefreshToken.
     */
    private String mRefreshToken;
    private String mAccessToken;
    /**
     * The raw expires_in value from the reply, not converted to a point in time. It is 0 when the
     * field is missing.
     */
    private long mExpirationDate;
    private int mErrorCode;
    private String mErrorMessage;

    protected OAuthLoginBase(Context context, HostProvider hostProvider, OauthParams mailParams) {
        super(hostProvider, context);
        mMailParams = mailParams;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.getUrlBuilder().appendPath("token").build();
    }

    @Override
    protected void processResponse(Response response) {
        try {
            JSONObject resp = new JSONObject(response.getResponseString());
            if (resp.has("access_token")) {
                setAccessToken(resp.getString("access_token"));
                if (resp.has("refresh_token")) {
                    setRefreshToken(resp.getString("refresh_token"));
                }
                setExpirationDate(resp.optLong("expires_in"));
                setStatus(ResponseStatus.OK);
            } else if (resp.has("error_code")) {
                setErrorCode(resp.getInt("error_code"));
                setErrorMessage(resp.optString("error"));
                onError();
            } else {
                // With neither field, onError sees the message set before, which is null on a
                // fresh request, and so reports ERROR.
                onError();
            }
        } catch (JSONException e) {
            LOG.e("bad token reply", e);
            setStatus(ResponseStatus.ERROR);
        }
    }

    /**
     * A refused grant is a wrong login, password or token; other errors stay errors.
     */
    protected void onError() {
        // e.g. {"error_code":400,"error":"invalid_grant"} gives INVALID_LOGIN, while
        // "invalid_request" gives ERROR. The comparison is case-sensitive.
        setStatus("invalid_grant".equals(mErrorMessage) || "invalid_credentials".equals(mErrorMessage)
                ? ResponseStatus.INVALID_LOGIN : ResponseStatus.ERROR);
    }

    public OauthParams getMailParams() {
        return mMailParams;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public long getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        mExpirationDate = expirationDate;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }
}
