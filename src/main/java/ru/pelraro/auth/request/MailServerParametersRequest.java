/*
 * Posts the domain settings form built from a MailServerParameters. It turns the JSON reply into a
 * status, an error code, an optional message and a list of fields the server rejected. The mrcu
 * cookie is added before the base connection setup runs. processResponse fills the error state
 * from the reply, so the getters are meant to be read after it.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

/**
 * Sends the mail server settings of an unknown domain to the mail service:
 * POST /cgi-bin/domain_settings. The reply is JSON {"status":&lt;code&gt;, "body":...}: 200 when the
 * settings were taken; otherwise the code, and a body that is either a message (e.g.
 * "exists_domain") or {"error":message, "fields":[names of ENUM_INVALID_FIELD, lower case]}.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "MailServerParametersRequest")
public class MailServerParametersRequest extends PostRequest {

    private static final Log LOG = Log.getLog(MailServerParametersRequest.class);

    /**
     * Each constant is a form field name upper-cased, so the reply's lower-case names map to
     * constants through valueOf; CODE is the captcha field.
     */
    public enum ENUM_INVALID_FIELD {
        COLLECT_SERVER, COLLECT_PORT, COLLECT_SSL, SMTP_SERVER, SMTP_PORT, SMTP_SSL, CODE
    }

    private final MailServerParameters mParameters;
    /**
     * The reply's own status, or the HTTP status code when the reply is not readable JSON; 0
     * before any reply.
     */
    private int mErrorCode;
    private String mErrorMessage;
    /**
     * Filled only when the reply body is an object. Names that match no constant are logged and
     * skipped.
     */
    private final List<ENUM_INVALID_FIELD> mInvalidFields = new ArrayList<>();

    public MailServerParametersRequest(Context context, HostProvider hostProvider, MailServerParameters parameters) {
        super(hostProvider, context);
        mParameters = parameters;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.getUrlBuilder().appendPath("cgi-bin").appendPath("domain_settings").build();
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        // The header is set before delegating to the base setup. Without a cookie, no Cookie
        // header is added here.
        if (mParameters.getMrcuCookie() != null) {
            connection.setRequestProperty("Cookie", "mrcu=" + mParameters.getMrcuCookie());
        }
        super.prepareConnection(connection);
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("email", mParameters.getEmail()));
        list.add(new BasicNameValuePair("password", mParameters.getPassword()));
        list.add(new BasicNameValuePair("login", mParameters.getLogin()));
        // e.g. IMAP becomes "imap".
        list.add(new BasicNameValuePair("collect_type", String.valueOf(mParameters.getIncomingServerType()).toLowerCase(Locale.ROOT)));
        list.add(new BasicNameValuePair("collect_server", mParameters.getIncomingServerHost()));
        // An unset port is sent as "0".
        list.add(new BasicNameValuePair("collect_port", String.valueOf(mParameters.getIncomingServerPort())));
        list.add(new BasicNameValuePair("collect_ssl", mParameters.isIncomingServerUseSsl() ? "1" : "0"));
        // The three smtp_* fields are left out only for EXCHANGE; IMAP, POP3 and an unset type all
        // send them.
        if (mParameters.getIncomingServerType() != MailServerParameters.INCOMING_SERVER_TYPE.EXCHANGE) {
            list.add(new BasicNameValuePair("smtp_server", mParameters.getOutgoingServerHost()));
            list.add(new BasicNameValuePair("smtp_port", String.valueOf(mParameters.getOutgoingServerPort())));
            list.add(new BasicNameValuePair("smtp_ssl", mParameters.isOutgoingServerUseSsl() ? "1" : "0"));
        }
        if (mParameters.getCaptchaCode() != null) {
            list.add(new BasicNameValuePair("code", mParameters.getCaptchaCode()));
        }
        return list;
    }

    @Override
    protected void processResponse(Response response) {
        try {
            JSONObject resp = new JSONObject(response.getResponseString());
            // getInt throws JSONException when status is missing or not numeric. That case lands
            // in the catch below.
            mErrorCode = resp.getInt("status");
            if (mErrorCode == 200) {
                setStatus(ResponseStatus.OK);
                return;
            }
            // Any status other than 200 is an error; the body only adds detail to it.
            setStatus(ResponseStatus.ERROR);
            Object body = resp.opt("body");
            // e.g. a body {"error":"bad port","fields":["collect_port","smtp_ssl"]} gives the
            // message "bad port" and the fields COLLECT_PORT and SMTP_SSL.
            if (body instanceof JSONObject) {
                JSONObject b = (JSONObject) body;
                mErrorMessage = b.optString("error", null);
                JSONArray fields = b.optJSONArray("fields");
                // The null check in the loop condition turns a missing fields array into an empty
                // loop.
                for (int i = 0; fields != null && i < fields.length(); i++) {
                    try {
                        mInvalidFields.add(ENUM_INVALID_FIELD.valueOf(fields.getString(i).toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        LOG.w("unknown field " + fields.getString(i));
                    }
                }
            } else if (body != null) {
                mErrorMessage = body.toString();
            }
        } catch (JSONException e) {
            LOG.e("bad reply", e);
            // With no JSON to read, the HTTP status code is kept as the error code instead.
            mErrorCode = response.getStatusCode();
            setStatus(ResponseStatus.ERROR);
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public List<ENUM_INVALID_FIELD> getInvalidFields() {
        return mInvalidFields;
    }

    @Override
    protected String getLogTag() {
        return "MailServerParametersRequest";
    }
}
