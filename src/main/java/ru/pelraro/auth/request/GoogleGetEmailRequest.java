/*
 * Fetches the Google user-info resource using an OAuth access token sent as a Bearer header, then
 * reads the "email" field from the JSON reply. processResponse records OK or ERROR through
 * setStatus, and getEmail exposes the parsed address afterwards.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "GoogleGetEmailRequest")
public class GoogleGetEmailRequest extends SingleRequest {

    private static final Log LOG = Log.getLog(GoogleGetEmailRequest.class);

    final String mAccessToken;
    /**
     * Stays null until processResponse parses a reply successfully.
     */
    String mEmail;

    public GoogleGetEmailRequest(Context context, String accessToken) {
        // The host provider is null because createUrl below ignores it and returns a fixed
        // absolute URL.
        super(null, context);
        mAccessToken = accessToken;
    }

    @Override
    protected Uri createUrl(HostProvider provider) {
        return Uri.parse("https://www.googleapis.com/oauth2/v1/userinfo");
    }

    @Override
    protected void prepareConnection(HttpURLConnection uc) throws IOException {
        super.prepareConnection(uc);
        uc.setRequestProperty("Authorization", "Bearer " + mAccessToken);
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder builder) {

    }

    @Override
    protected void processResponse(Response resp) {
        String response = resp.getResponseString();
        JSONObject json;
        try {
            json = new JSONObject(response);
            // getString throws JSONException when "email" is absent, so a reply without it also
            // ends in ERROR.
            mEmail = json.getString("email");
            setStatus(ResponseStatus.OK);
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            LOG.e("Error while parsing JSON", e);
            // Logs the raw body at debug level so the unparsable reply can be inspected.
            LOG.d(response);
        }
    }

    @Override
    protected String getLogTag() {
        return "GoogleGetEmailRequest";
    }

    public String getEmail() {
        return mEmail;
    }
}
