/*
 * Requests an OAuth authorization code from the host's cgi-bin endpoint by sending client
 * credentials, a refresh token and a scope as a query string, then reads a JSON reply. createUrl
 * builds the URL from getNameValuePairs, which subclasses may extend. processResponse maps the
 * reply's status field onto the shared ResponseStatus and stores the code for getAuthCode. The
 * code can only be read after processResponse has seen an "ok" reply that carries a code.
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

import ru.pelraro.OauthParams;
import org.apache.http.client.utils.URLEncodedUtils;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

public abstract class OAuthCodeRequestBase extends SingleRequest
{
    private static final Log LOG = Log.getLog(OAuthCodeRequestBase.class);
    public static final String CODE = "code";
    public static final String STATUS = "status";

    private final String mUrlPath;

    /**
     * Set only by processResponse on an "ok" reply that contains a code; it stays null after a
     * "fail" reply, any other status or a parse error.
     */
    private String mAuthCode;
    /**
     * mMailParams supplies only the o2client id, while mOAuthParams supplies client_id,
     * client_secret and scope.
     */
    final OauthParams mMailParams;
    final String mRefreshToken;
    final OauthParams mOAuthParams;

    protected OAuthCodeRequestBase(Context appContext,
                                   HostProvider hostProvider, OauthParams mailParams,
                                   String refresh, OauthParams oAuthParams, String urlPath)
    {
        super(hostProvider, appContext);

        mMailParams = mailParams;
        mRefreshToken = refresh;
        mOAuthParams = oAuthParams;
        mUrlPath = urlPath;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider)
    {
        List<NameValuePair> params = getNameValuePairs();
        // The path is the host base plus "cgi-bin" plus mUrlPath; for example, urlPath
        // "oauth2_outlook_token" gives .../cgi-bin/oauth2_outlook_token. The query is encoded once
        // here and set with encodedQuery so that it is not encoded a second time.
        Uri.Builder builder = hostProvider.getUrlBuilder().appendPath("cgi-bin").appendPath(mUrlPath);
        return builder.encodedQuery(URLEncodedUtils.format(params, "UTF-8")).build();
    }

    public ru.pelraro.OauthParams getOauthParams()
    {
        return mOAuthParams;
    }

    public String getRefreshToken()
    {
        return mRefreshToken;
    }
    
    List<NameValuePair> getNameValuePairs()
    {
        // Returns a new mutable list on every call, so subclasses such as the Outlook variant can
        // append to it.
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        result.add(new BasicNameValuePair("client_id", getOauthParams().getClientId()));
        result.add(new BasicNameValuePair("client_secret", getOauthParams().getSecretId()));
        result.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        result.add(new BasicNameValuePair("scope", getOauthParams().getScope()));
        result.add(new BasicNameValuePair("simple", "1"));
        result.add(new BasicNameValuePair("mob_json", "1"));
        result.add(new BasicNameValuePair("o2client", mMailParams.getClientId()));
        return result;
    }

    @Override
    protected void processResponse(Response response)
    {
        // the body carries the auth code, so only the status code is logged
        LOG.d("resp: " + response.getStatusCode());
        try
        {
            JSONObject resp = new JSONObject(response.getResponseString());
            String status = resp.getString(STATUS);
            // Status matching ignores case. "ok" without a code key falls through to ERROR, as
            // does any other status value; a missing status key throws JSONException, which also
            // ends in ERROR.
            if(status.equalsIgnoreCase("fail"))
                setStatus(ResponseStatus.INVALID_LOGIN);
            else if(status.equalsIgnoreCase("ok") && resp.has(CODE))
            {
                setStatus(ResponseStatus.OK);
                mAuthCode = resp.getString(CODE);
            }
            else
                setStatus(ResponseStatus.ERROR);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            setStatus(ResponseStatus.ERROR);
        }
    }

    public String getAuthCode()
    {
        return mAuthCode;
    }
}
