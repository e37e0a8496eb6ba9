package ru.pelraro.auth.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

/**
 * A request answered by the mail sign-in server (/cgi-bin/auth and the pages it sends to). A signed
 * in reply sets the session cookie "Mpop"; with mob_json=1 the body is a JSON object
 * {"status":"ok"|"fail", "error":"<reason>"}, where the reason is the name of a
 * {@link Request.ResponseStatus} in lower case (for example "invalid_login" or
 * "mail_server_settings_required"), and "url", a page of the server to go on with (path and
 * query), where the reason needs one. "fail" without a known reason means a wrong login or
 * password.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "AuthorizeRequest")
public abstract class AuthorizeRequest extends SingleRequest {

    private static final Log LOG = Log.getLog(AuthorizeRequest.class);

    public static final String COOKIE_MPOP = "Mpop";
    public static final String STATUS = "status";
    public static final String ERROR = "error";
    public static final String URL = "url";

    private String mMpopCookie;
    private String mResponseBody;
    private String mRedirectUri;

    protected AuthorizeRequest(Context context, HostProvider hostProvider) {
        super(hostProvider, context);
    }

    @Override
    protected void processResponse(Response response) {
        mResponseBody = response.getResponseString();
        mMpopCookie = extractCookie(getConnection(), COOKIE_MPOP);
        if (response.getStatusCode() == 200 && !TextUtils.isEmpty(mMpopCookie)) {
            setStatus(ResponseStatus.OK);
            return;
        }
        try {
            JSONObject resp = new JSONObject(mResponseBody);
            String status = resp.optString(STATUS);
            mRedirectUri = resp.optString(URL, null);
            if ("fail".equalsIgnoreCase(status)) {
                setStatus(statusOfError(resp.optString(ERROR)));
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (JSONException e) {
            LOG.e("bad auth reply", e);
            setStatus(ResponseStatus.ERROR);
        }
    }

    private static ResponseStatus statusOfError(String error) {
        ResponseStatus status = ResponseStatus.INVALID_LOGIN;
        if (!TextUtils.isEmpty(error)) {
            try {
                status = ResponseStatus.valueOf(error.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                LOG.w("unknown auth error " + error);
            }
        }
        return status == ResponseStatus.NEW || status == ResponseStatus.OK ? ResponseStatus.ERROR : status;
    }

    /**
     * The session cookie set by the reply; null until a reply carrying it has been processed.
     */
    public String getMpopCookie() {
        return mMpopCookie;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getResponseBody() {
        return mResponseBody;
    }
}
