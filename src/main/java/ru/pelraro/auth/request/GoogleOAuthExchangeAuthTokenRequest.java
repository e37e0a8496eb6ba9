/*
 * Exchanges a one-time Google authorization code for a refresh token by posting it, with the
 * client id and secret, as form parameters to Google's fixed token endpoint. The response body is
 * parsed as JSON: a reply without an error key yields the refresh token and OK status, and
 * anything else sets ERROR. Callers read the token through getRefrechToken once the request has
 * completed, and it stays null until a successful reply arrives.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "GoogleOAuthExchangeAuthTokenRequest")
public class GoogleOAuthExchangeAuthTokenRequest extends PostRequest {

    private static final Log LOG = Log.getLog(GoogleOAuthExchangeAuthTokenRequest.class);

    private String mRefreshToken;
    private final String mAuthToken;
    private final String clientID;
    private final String secretID;

    public GoogleOAuthExchangeAuthTokenRequest(Context context, String authToken, String clientID, String secretID) {
        // No host provider is passed because createUrl ignores its argument and always returns the
        // Google token URL.
        super(null, context);
        this.mAuthToken = authToken;
        this.clientID = clientID;
        this.secretID = secretID;
    }

    public String getRefrechToken() {
        return mRefreshToken;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", mAuthToken));
        params.add(new BasicNameValuePair("client_id", clientID));
        params.add(new BasicNameValuePair("client_secret", secretID));
        return params;
    }

    @Override
    protected Uri createUrl(HostProvider mHostProvider) {
        return Uri.parse("https://accounts.google.com/o/oauth2/token");
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder uri) {

    }

    @Override
    protected void processResponse(Response response) {
        String responseString = response.getResponseString();

        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(responseString);
            if (!jsonResponse.has("error")) {
                // A reply with no error key but no refresh_token makes getString throw, which
                // lands in the catch below and sets ERROR, so OK is set only after a token has
                // been stored.
                mRefreshToken = jsonResponse.getString("refresh_token");
                setStatus(ResponseStatus.OK);
            } else {
                setStatus(ResponseStatus.ERROR);
                LOG.e(String.format("Google OAuth error response: %s", responseString));
            }
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            LOG.e("Error while parsing JSON", e);
            LOG.d(responseString);
        }
    }

    @Override
    protected String getLogTag() {
        return "GoogleOAuthExchangeAuthTokenRequest";
    }

}
