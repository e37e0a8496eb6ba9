package ru.pelraro;

/**
 * OAuth client settings of one service: client id and secret, redirect URI, authorization and
 * token endpoints and the scope asked for. Values not used by a service are null.
 */
public class OauthParams {

    private final String mClientId;
    private final String mSecretId;
    private final String mRedirectUri;
    private final String mAuthServerUrl;
    private final String mTokenServerUrl;
    private final String mScope;

    public OauthParams(String clientId, String secretId, String redirectUri, String authServerUrl,
                       String tokenServerUrl, String scope) {
        mClientId = clientId;
        mSecretId = secretId;
        mRedirectUri = redirectUri;
        mAuthServerUrl = authServerUrl;
        mTokenServerUrl = tokenServerUrl;
        mScope = scope;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getSecretId() {
        return mSecretId;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getAuthServerUrl() {
        return mAuthServerUrl;
    }

    public String getTokenServerUrl() {
        return mTokenServerUrl;
    }

    public String getScope() {
        return mScope;
    }
}
