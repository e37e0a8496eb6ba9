/*
 * Authenticates Outlook-type accounts for the Android account framework. authenticate resolves
 * OauthParams for the account type and reads the stored token from the options with
 * Authenticator.getPassword. With no token it returns a Bundle holding a login-activity intent,
 * which carries a nested intent with every OAuth setting. With a token it exchanges it through
 * AuthorizeTask.authOutlookToMail and turns the response into the result Bundle with
 * processAuthResponse. onRegisterRequired passes register-required requests on to the visitor.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.OauthParams;
import ru.pelraro.auth.request.AuthorizeRequest;
import ru.pelraro.auth.request.OutlookOauthSendAgentRequest;
import ru.pelraro.util.log.Log;

class MicrosoftAuthStrategy extends ExternalOAuthStrategy {

    public MicrosoftAuthStrategy(Authenticator.AuthVisitor visitor, OauthParamsProvider provider) {
        super(visitor, provider);
    }
    private static final Log LOG = Log.getLog(MicrosoftAuthStrategy.class);

    @Override
    public void onRegisterRequired(AuthorizeRequest request, Bundle data) {
        // The cast requires the request to be an OutlookOauthSendAgentRequest; any other
        // AuthorizeRequest subtype throws ClassCastException.
        mVisitor.visit((OutlookOauthSendAgentRequest)request, data);
    }

    @NotNull
    @Override
    public Bundle authenticate(Context context, final MailAccount account, Bundle options) throws NetworkErrorException {
        // Resolved before the token check because both branches need it; an unsupported account
        // type makes the provider throw before either branch runs.
        final OauthParams oauthParams = mOauthParamsProvider.getParams(account.type, context);
        final String token = Authenticator.getPassword(options);
        Bundle result;
        // A null token and an empty token both lead to the interactive login path.
        if (TextUtils.isEmpty(token)) {
            result = new Bundle();
            // The nested intent is limited to this app's package by setPackage and travels inside
            // the login intent under the extra key below.
            Intent loginIntent = Authenticator.getLoginActivityIntent(context.getPackageName())
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                    .putExtra("login_extra_outlook_refresh_token", new Intent("ru.pelraro.auth.ADD_OUTLOOK_ACCOUNT")
                            .putExtra("oauth2_account_type", account.type)
                            .putExtra("oauth2_client_id", oauthParams.getClientId())
                            .putExtra("oauth2_secret_id", oauthParams.getSecretId())
                            .putExtra("oauth2_redirect_uri", oauthParams.getRedirectUri())
                            .putExtra("oauth2_auth_url", oauthParams.getAuthServerUrl())
                            .putExtra("oauth2_token_url", oauthParams.getTokenServerUrl())
                            .putExtra("oauth2_scope", oauthParams.getScope())
                            .setPackage(context.getPackageName())
                    );
            // Under the AccountManager contract, a result holding KEY_INTENT makes the caller
            // launch that activity rather than receive a token.
            result.putParcelable(AccountManager.KEY_INTENT, loginIntent);
        } else {
            result = processAuthResponse(context, account, token,
                    AuthorizeTask.authOutlookToMail(context, createHostProvider(context, options), token, oauthParams));
        }
        return result;
    }
}
