/*
 * Performs a password-grant OAuth login: the base class sends the list from prepareBodyParams,
 * which pairs the mail client id with the user's login and password under grant_type "password".
 */
package ru.pelraro.auth.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OauthParams;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "OAuthLogin")
public class OAuthLogin extends OAuthLoginBase
{
    /**
     * Read only by prepareBodyParams, where these are sent as the "username" and "password"
     * fields.
     */
    private final String mLogin;
    private final String mPassword;
    private static final Log LOG = Log.getLog(OAuthLogin.class);

    public OAuthLogin(Context appContext, HostProvider hostProvider,
            OauthParams mailParams, String login, String password)
    {
        super(appContext, hostProvider, mailParams);
        mLogin = login;
        mPassword = password;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams()
    {
        // Only the client id goes into this body; no client secret is added here, whereas
        // OAuthLoginCode sends the secret in a Basic authorization header.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("client_id", getMailParams().getClientId()));
        list.add(new BasicNameValuePair("grant_type", "password"));
        list.add(new BasicNameValuePair("username", mLogin));
        list.add(new BasicNameValuePair("password", mPassword));
        return list;
    }

    @Override
    protected String getLogTag()
    {
        return null;
    }
}
