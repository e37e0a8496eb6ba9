package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OauthParams;
import ru.pelraro.mailbox.cmd.server.HostProvider;

/**
 * Signs in to the mail server with a refresh token of an external OAuth provider; the reply is
 * that of /cgi-bin/auth.
 */
public abstract class BaseOAuthLoginRequest extends AuthorizeRequest {

    private final String mRefreshToken;
    private final OauthParams mOauthParams;

    protected BaseOAuthLoginRequest(Context context, HostProvider hostProvider, String refreshToken, OauthParams oauthParams) {
        super(context, hostProvider);
        mRefreshToken = refreshToken;
        mOauthParams = oauthParams;
    }

    public OauthParams getOauthParams() {
        return mOauthParams;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    @Override
    protected String getLogTag() {
        return getClass().getSimpleName();
    }
}
