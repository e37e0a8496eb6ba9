/*
 * Supplies the fixed OAuth client settings for Outlook sign-in. The client id, secret and redirect
 * URI come from string resources, and the authorize URL, token URL and scopes are constants.
 */
package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.Authenticator.R;
import ru.pelraro.OauthParams;

/**
 * Outlook (Microsoft account) OAuth client of the mail service.
 */
class OutlookOauthParamsProvider extends OauthParamsProvider {

    OutlookOauthParamsProvider() {
    }

    @Override
    public OauthParams getParams(String accountType, Context context) {
        // accountType is ignored, so every account type gets equal settings.
        return new OauthParams(context.getString(R.string.outlook_oauth_client_id),
                context.getString(R.string.outlook_oauth_secret_id),
                context.getString(R.string.outlook_oauth_redirect_uri),
                "https://login.live.com/oauth20_authorize.srf",
                "https://login.live.com/oauth20_token.srf",
                "wl.imap wl.offline_access wl.emails");
    }
}
