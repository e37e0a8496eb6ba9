package ru.pelraro.auth;

import android.content.Context;
import android.os.AsyncTask;

import ru.pelraro.OauthParams;
import ru.pelraro.auth.request.AuthorizeRequest;
import ru.pelraro.auth.request.OutlookOAuthLoginRequest;
import ru.pelraro.auth.request.OutlookOauthSendAgentRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.mailbox.cmd.server.HostProvider;

/**
 * Runs one sign-in request off the main thread and hands it back, done, on the main thread.
 */
public class AuthorizeTask extends AsyncTask<Void, Void, Request> {

    public interface Listener {
        void onRequestDone(Request request);
    }

    private final Request mRequest;
    private final Listener mListener;

    public AuthorizeTask(Request request, Listener listener) {
        mRequest = request;
        mListener = listener;
    }

    @Override
    protected Request doInBackground(Void... params) {
        mRequest.executeRequest();
        return mRequest;
    }

    @Override
    protected void onPostExecute(Request request) {
        mListener.onRequestDone(request);
    }

    /**
     * Signs in to the mail server with an Outlook refresh token, on the calling thread. When the
     * server asks to register the external account, its registration page is opened by an
     * OutlookOauthSendAgentRequest, which is returned instead.
     */
    static AuthorizeRequest authOutlookToMail(Context context, HostProvider hostProvider, String token, OauthParams params) {
        OutlookOAuthLoginRequest login = new OutlookOAuthLoginRequest(context, hostProvider, token, params);
        login.executeRequest();
        if (login.getStatus() == Request.ResponseStatus.EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED) {
            OutlookOauthSendAgentRequest agent = new OutlookOauthSendAgentRequest(context, hostProvider,
                    login.getRedirectUri());
            agent.setRefresh(token);
            agent.executeRequest();
            return agent;
        }
        return login;
    }
}
