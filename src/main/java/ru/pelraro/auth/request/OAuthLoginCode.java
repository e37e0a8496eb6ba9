/*
 * Exchanges an authorization code for tokens. The body carries grant_type "authorization_code"
 * together with the code, and prepareConnection adds an HTTP Basic Authorization header built from
 * the client id and secret before it hands over to the parent.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.OauthParams;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "OAuthLoginCode")
public class OAuthLoginCode extends OAuthLoginBase
{
    /**
     * Sent unchanged as the "code" form field.
     */
    private final String mAuthCode;
    private static final Log LOG = Log.getLog(OAuthLoginCode.class);

    public OAuthLoginCode(Context appContext, HostProvider hostProvider, OauthParams oauthParams, String authCode)
    {
        super(appContext, hostProvider, oauthParams);
        mAuthCode = authCode;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams()
    {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("client_id", getMailParams().getClientId()));
        list.add(new BasicNameValuePair("grant_type", "authorization_code"));
        list.add(new BasicNameValuePair("code", mAuthCode));
        return list;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException
    {
        // The header is set before super.prepareConnection because a POST parent such as
        // PostRequest writes the body there, and HttpURLConnection request properties cannot be
        // changed once output has started.
        setUpBasicAuth(connection);
        super.prepareConnection(connection);
    }

    private void setUpBasicAuth(HttpURLConnection connection)
    {
        // The value is "Basic " plus the Base64 of "id:secret", with NO_WRAP so that no newline
        // ends up in the header; for example, id "a" and secret "b" give "Basic YTpi". The bytes
        // use the platform default charset.
        connection.setRequestProperty(
                "Authorization",
                "Basic "
                        + Base64.encodeToString(
                                (getMailParams().getClientId() + ":" + getMailParams().getSecretId())
                                        .getBytes(Charset.defaultCharset()), Base64.NO_WRAP));
    }

    @Override
    protected String getLogTag()
    {
        return null;
    }

}
