/*
 * Base for account types that sign in with an external OAuth provider's token. A subclass's
 * authenticate sends the token to the mail server, and processAuthResponse turns the finished
 * request into an AccountManager result. When the server requires the external account to be
 * registered first, the partly filled result bundle is handed to onRegisterRequired, which each
 * subclass implements, and which can use the AuthVisitor the subclass was given.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.AuthorizeRequest;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * Authenticator side of an account that signs in with a token of an external OAuth provider:
 * the token is exchanged for a mail session.
 */
abstract class ExternalOAuthStrategy {

    protected final Authenticator.AuthVisitor mVisitor;
    protected final OauthParamsProvider mOauthParamsProvider;

    ExternalOAuthStrategy(Authenticator.AuthVisitor visitor, OauthParamsProvider provider) {
        mVisitor = visitor;
        mOauthParamsProvider = provider;
    }

    public abstract void onRegisterRequired(AuthorizeRequest request, Bundle data);

    public abstract Bundle authenticate(Context context, MailAccount account, Bundle options) throws NetworkErrorException;

    /**
     * Uses the same preference prefix and default host resources as MailLoginFragment, so the
     * authenticator and the login screens reach the same server.
     */
    protected HostProvider createHostProvider(Context context, Bundle options) {
        return new PreferenceHostProvider(context, MailLoginFragment.HOST_PREF_KEY, R.string.auth_default_scheme,
                R.string.auth_default_host, options);
    }

    /**
     * An account bundle with the session as its auth token, or the error of the request.
     */
    protected Bundle processAuthResponse(Context context, MailAccount account, String token, AuthorizeRequest request)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        switch (request.getStatus()) {
            case OK:
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                // The request's mpop cookie becomes the account's auth token.
                result.putString(AccountManager.KEY_AUTHTOKEN, request.getMpopCookie());
                break;
            case EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED:
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                // The external token goes in under KEY_PASSWORD, so it travels with the bundle to
                // onRegisterRequired.
                result.putString(Authenticator.KEY_PASSWORD, token);
                onRegisterRequired(request, result);
                break;
            case IO_ERROR:
                // The exception is thrown rather than returned, so the AccountManager caller sees
                // a network error instead of bad credentials.
                throw new NetworkErrorException("no connection");
            default:
                // Any other status is reported as bad authentication, with the status constant's
                // name as the message.
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, String.valueOf(request.getStatus()));
                break;
        }
        return result;
    }
}
