/*
 * Outlook variant of the OAuth access-token activity. It adds no extra authorization URL
 * parameters and no login hint. It resolves the account email by running an OutlookGetEmailRequest
 * with the obtained token.
 */
package ru.pelraro.auth.webview;

import ru.pelraro.auth.request.OutlookGetEmailRequest;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "OutlookOauth2AccessTokenActivity", logLevel = Log.Level.V)
public class OutlookOauth2AccessTokenActivity extends OAuthAccessTokenActivity {
    private static final Log LOG = Log.getLog(OutlookOauth2AccessTokenActivity.class);


    @Override
    protected String getSpecificAuthUrlParams() {
        return "";
    }

    @Override
    protected String getLoginHintFromIntent() {
        return "";
    }

    @Override
    protected String requestEmail(String authToken) {
        OutlookGetEmailRequest request = new OutlookGetEmailRequest(this, authToken);
        request.executeRequest();
        return request.getEmail();
    }
}
