/*
 * Builds the call on the mail host that trades a Google refresh token for a login: the path
 * oauth2_google_token plus a query carrying the client id, secret, refresh token and scope from
 * the OAuth parameters. Response handling is not overridden here, so it comes from
 * BaseOAuthLoginRequest.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OauthParams;
import org.apache.http.client.utils.URLEncodedUtils;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "GoogleOAuthLoginRequest")
public class GoogleOAuthLoginRequest extends BaseOAuthLoginRequest {

    private static final Log LOG = Log.getLog(GoogleOAuthLoginRequest.class);

    public GoogleOAuthLoginRequest(Context context, HostProvider host, String token, OauthParams params) {
        super(context, host, token, params);
    }

    @Override
    protected Uri createUrl(HostProvider mHostProvider) {
        List<NameValuePair> params = getNameValuePairs();
        // The pairs are percent-encoded once as UTF-8 by URLEncodedUtils and handed to
        // encodedQuery, so the builder does not encode them a second time.
        return mHostProvider.getUrlBuilder().appendPath("oauth2_google_token").encodedQuery(URLEncodedUtils.format(params, "UTF-8")).build();
    }

    List<NameValuePair> getNameValuePairs() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getOauthParams().getClientId()));
        params.add(new BasicNameValuePair("client_secret", getOauthParams().getSecretId()));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        params.add(new BasicNameValuePair("scope", getOauthParams().getScope()));
        params.add(new BasicNameValuePair("simple", "1"));
        params.add(new BasicNameValuePair("mob_json", "1"));
        return params;
    }

    @Override
    protected String getLogTag() {
        return "GoogleOAuthLoginRequest";
    }

}
