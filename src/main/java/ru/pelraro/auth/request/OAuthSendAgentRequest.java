/*
 * Sends an authorization request to a caller-supplied path on the host's base URL and keeps a
 * refresh-token slot for callers to set and read. Response handling is inherited from
 * AuthorizeRequest.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "OAuthSendAgentRequest")
public class OAuthSendAgentRequest extends AuthorizeRequest
{
    private static final Log LOG = Log.getLog(OAuthSendAgentRequest.class);
    private final String mAuthUri;
    /**
     * This class never fills this in; only setRefresh writes it.
     */
    private String mRefresh;

    public OAuthSendAgentRequest(Context appContext, HostProvider hostProvider, String authUri)
    {
        super(appContext, hostProvider);
        mAuthUri = authUri;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider)
    {
        // With a null authUri no URL is built: the status becomes ERROR and null is returned.
        Uri.Builder b = null;
        Uri resp = null;
        if (mAuthUri != null) {
            b = hostProvider.getUrlBuilder();
            // encodedPath replaces the builder's path with mAuthUri exactly as given, without
            // escaping it; the build, toString and parse round trip then yields a plain parsed
            // Uri.
            resp = Uri.parse(b.encodedPath(mAuthUri).build().toString());
       } else
              setStatus(ResponseStatus.ERROR);
        return resp;
    }

    @Override
    protected String getLogTag()
    {
        return "OAuthSendAgentRequest";
    }

    public String getAuthUri()
    {
        return mAuthUri;
    }

    public String getRefresh()
    {
        return mRefresh;
    }

    public void setRefresh(String refresh)
    {
        this.mRefresh = refresh;
    }
}
