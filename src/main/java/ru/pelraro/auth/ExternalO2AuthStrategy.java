package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.OAuthCodeRequestBase;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * Gives another application of the family an OAuth code of the mail service for an account that
 * signs in with an external provider's refresh token.
 */
abstract class ExternalO2AuthStrategy {

    private final OauthParamsProvider mParamsProvider;

    ExternalO2AuthStrategy(OauthParamsProvider paramsProvider) {
        mParamsProvider = paramsProvider;
    }

    OauthParamsProvider getParamsProvider() {
        return mParamsProvider;
    }

    HostProvider getExternalOauthHostProvider(Context context) {
        return new PreferenceHostProvider(context, MailLoginFragment.HOST_PREF_KEY, R.string.auth_default_scheme,
                R.string.auth_default_host);
    }

    abstract OAuthCodeRequestBase createCodeRequest(Context context, MailAccount account, String refreshToken,
                                                    O2AuthApp requestor, Bundle extraOptions);
}
