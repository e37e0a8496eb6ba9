/*
 * Outlook variant of the code request: it targets cgi-bin/oauth2_outlook_token and adds the OAuth
 * redirect URI to the base query parameters, while reply parsing is inherited unchanged.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OauthParams;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "OutlookOAuthCodeRequest")
public class OutlookOAuthCodeRequest extends OAuthCodeRequestBase
{
    private static final Log LOG = Log.getLog(OutlookOAuthCodeRequest.class);

    public OutlookOAuthCodeRequest(Context appContext, HostProvider hostProvider,
            OauthParams mailParams, String refresh, OauthParams oAuthParams)
    {
        super(appContext, hostProvider, mailParams, refresh, oAuthParams, "oauth2_outlook_token");
    }

    @Override
    protected String getLogTag()
    {
        return null;
    }
    
    @Override
    List<NameValuePair> getNameValuePairs()
    {
         // Appends to the list the base class built, so redirect_uri comes last, after o2client;
         // this relies on super returning a mutable list.
         List<NameValuePair> result = super.getNameValuePairs();
         result.add(new BasicNameValuePair("redirect_uri",
         getOauthParams().getRedirectUri()));
         return result;
    }
}
