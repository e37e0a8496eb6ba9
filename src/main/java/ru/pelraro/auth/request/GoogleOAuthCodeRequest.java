/*
 * Google variant of the OAuth code request, inheriting all behaviour from OAuthCodeRequestBase and
 * supplying only the "oauth2_google_token" value to its constructor.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OauthParams;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "GoogleOAuthCodeRequest")
public class GoogleOAuthCodeRequest extends OAuthCodeRequestBase {

    private static final Log LOG = Log.getLog(GoogleOAuthCodeRequest.class);

    public GoogleOAuthCodeRequest(Context context, HostProvider hostProvider, OauthParams mailParams, String refreshToken, OauthParams oauthParams) {
        super(context, hostProvider, mailParams, refreshToken, oauthParams, "oauth2_google_token");
    }

    @Override
    protected String getLogTag() {
        // Returns null, unlike the sibling requests, which return a tag matching their LogConfig.
        return null;
    }

}
