package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.Authenticator.R;
import ru.pelraro.OauthParams;

/**
 * Google OAuth client of the mail service: its client id and secret are resources, its
 * endpoints Google's.
 */
class GoogleOauthParamsProvider extends OauthParamsProvider {

    GoogleOauthParamsProvider() {
    }

    @Override
    public OauthParams getParams(String accountType, Context context) {
        return new OauthParams(context.getString(R.string.google_oauth_client_id),
                context.getString(R.string.google_oauth_secret_id),
                context.getString(R.string.google_oauth_redirect_uri),
                "https://accounts.google.com/o/oauth2/auth",
                "https://accounts.google.com/o/oauth2/token",
                "https://mail.google.com/ email");
    }
}
