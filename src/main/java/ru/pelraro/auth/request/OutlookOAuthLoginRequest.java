/*
 * Builds the Outlook token login URL, with the refresh token and the OAuth client parameters as a
 * query string; the rest of the request comes from BaseOAuthLoginRequest.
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

@Log.LogConfig(logLevel = Log.Level.V, logTag = "OutlookOAuthLoginRequest")
public class OutlookOAuthLoginRequest extends BaseOAuthLoginRequest
{
    private static final Log LOG = Log.getLog(OutlookOAuthLoginRequest.class);

    public OutlookOAuthLoginRequest(Context appContext, HostProvider hostProvider, String refresh,
            OauthParams oauthParams)
    {
        super(appContext, hostProvider, refresh, oauthParams);
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider)
    {
        // The same parameters as the code request, except that o2client is missing and
        // redirect_uri comes third; the order of this list is the order of the query string.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getOauthParams().getClientId()));
        params.add(new BasicNameValuePair("client_secret", getOauthParams().getSecretId()));
        params.add(new BasicNameValuePair("redirect_uri", getOauthParams().getRedirectUri()));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        params.add(new BasicNameValuePair("scope", getOauthParams().getScope()));
        params.add(new BasicNameValuePair("simple", "1"));
        params.add(new BasicNameValuePair("mob_json", "1"));
        // Unlike OAuthCodeRequestBase, this path has no "cgi-bin" segment: it is the host base
        // plus "/oauth2_outlook_token". The query is encoded beforehand as UTF-8 and set with
        // encodedQuery to avoid double encoding; for example, a scope of "a b" becomes "a+b".
        Uri.Builder b = hostProvider.getUrlBuilder().appendPath("oauth2_outlook_token");
        return b.encodedQuery(URLEncodedUtils.format(params, "UTF-8")).build();
    }

}
