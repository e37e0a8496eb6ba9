/*
 * Outlook flavour of OAuthSendAgentRequest that changes only the log tag; URL building and
 * refresh-token storage are inherited.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "OutlookOauthSendAgentRequest")
public class OutlookOauthSendAgentRequest extends OAuthSendAgentRequest
{
    private static final Log LOG = Log.getLog(OutlookOauthSendAgentRequest.class);

    public OutlookOauthSendAgentRequest(Context appContext, HostProvider hostProvider,
            String authUri)
    {
        super(appContext, hostProvider, authUri);
    }

    @Override
    protected String getLogTag()
    {
        // The tag differs from the parent's so that this request's log lines can be told apart.
        return "OutlookOauthSendAgentRequest";
    }

}
