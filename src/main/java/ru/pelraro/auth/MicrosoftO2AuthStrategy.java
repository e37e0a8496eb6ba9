/*
 * Builds the Outlook code request for the O2 authentication flow. createCodeRequest resolves two
 * parameter sets for the account type: one from the requesting app's provider and one from this
 * strategy's own provider. It passes both, with the refresh token and the external OAuth host
 * provider, to OutlookOAuthCodeRequest.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.request.OAuthCodeRequestBase;
import ru.pelraro.auth.request.OutlookOAuthCodeRequest;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag="MicrosoftO2AuthStrategy", logLevel = Log.Level.V)
public class MicrosoftO2AuthStrategy extends ExternalO2AuthStrategy {

	private static final Log LOG = Log.getLog(MicrosoftO2AuthStrategy.class);

    public MicrosoftO2AuthStrategy(OauthParamsProvider paramsProvider) {
        super(paramsProvider);
    }

    /**
     * Either provider lookup can throw IllegalArgumentException for an account type it does not
     * serve; for example, an app whose provider covers only MAIL_RU fails for a MY_COM account.
     */
    @Override
    OAuthCodeRequestBase createCodeRequest(Context context, MailAccount account, String refreshToken, O2AuthApp requestor, Bundle extraOptions) {
        return new OutlookOAuthCodeRequest(context, getExternalOauthHostProvider(context),
                requestor.getOauthParamsProvider().getParams(account.type, context),
                refreshToken,
                getParamsProvider().getParams(account.type, context));
    }
}
