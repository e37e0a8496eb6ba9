/*
 * Sends the OAuth agent request for a Google account through OAuthSendAgentRequest unchanged,
 * passing context, host and auth token straight through and adding only its own log tag.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "GoogleOauth2SendAgentRequest")
public class GoogleOauth2SendAgentRequest extends OAuthSendAgentRequest {

    private static final Log LOG = Log.getLog(GoogleOauth2SendAgentRequest.class);

    public GoogleOauth2SendAgentRequest(Context context, HostProvider host, String authToken) {
        super(context, host, authToken);
    }

    @Override
    protected String getLogTag() {
        return "GoogleOauth2SendAgentRequest";
    }

}
