/*
 * Fetches the account's email address from the Outlook profile service with an access token and
 * stores it for getEmail. It passes no host provider to the parent and builds a fixed absolute URL
 * itself. getPlatformSpecificParams is left empty, so this request adds no platform parameters.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "OutlookGetEmailRequest")
public class OutlookGetEmailRequest extends SingleRequest
{
    private static final Log LOG = Log.getLog(OutlookGetEmailRequest.class);

    private final String mAccessToken;
    private String mEmail;

    public OutlookGetEmailRequest(final Context appContext, final String accessToken)
    {
        super(null, appContext);

        mAccessToken = accessToken;
    }

    @Override
    protected Uri createUrl(final HostProvider hostProvider)
    {
        // The access token is sent as a query parameter on the fixed profile URL.
        return Uri.parse("https://apis.live.net/v5.0/me?access_token=" + mAccessToken);
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder url)
    {
    }

    @Override
    protected void processResponse(Response response)
    {
        try
        {
            final JSONObject resp = new JSONObject(response.getResponseString());
            // Expects a body shaped like {"emails":{"account":"x@y"}}. A missing key or malformed
            // JSON leaves mEmail null, and this method does not change the status.
            final JSONObject emails = resp.getJSONObject("emails");
            final String email = emails.getString("account");
            mEmail = email;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected String getLogTag()
    {
        return "OutlookGetEmailRequest";
    }

    public String getEmail()
    {
        return mEmail;
    }
}
