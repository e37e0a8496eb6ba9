/*
 * Google variant of the OAuth access-token activity. It adds offline access, a forced approval
 * prompt and a login hint from the launching intent to the authorization URL. It resolves the
 * account email with a GoogleGetEmailRequest built from the obtained token.
 */
package ru.pelraro.auth.webview;

import android.net.Uri;

import ru.pelraro.auth.request.GoogleGetEmailRequest;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "GoogleOauth2AccessTokenActivity", logLevel = Log.Level.V)
public class GoogleOauth2AccessTokenActivity extends OAuthAccessTokenActivity {
    private static final Log LOG = Log.getLog(GoogleOauth2AccessTokenActivity.class);

    @Override
    protected String getSpecificAuthUrlParams() {
        StringBuilder builder = new StringBuilder();
        builder.append("&access_type=offline&approval_prompt=force");
        // Uri.encode keeps the hint one query value even if it contains '@', '+' or '&'. An empty
        // hint gives a bare "login_hint=".
        builder.append("&login_hint=").append(Uri.encode(getLoginHintFromIntent()));
        return builder.toString();
    }

    @Override
    protected String getLoginHintFromIntent() {
        String loginHint = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            loginHint = getIntent().getExtras().getString("oauth2_login_hint");
        }

        // getString gives null when extras exist but lack this key, so null is mapped to an empty
        // hint.
        if (loginHint == null) {
            loginHint = "";
        }

        return loginHint;
    }

    @Override
    protected String requestEmail(String authToken) {
        GoogleGetEmailRequest getEmailRequest = new GoogleGetEmailRequest(this, authToken);
        // The email is read only after executeRequest has run.
        getEmailRequest.executeRequest();
        return getEmailRequest.getEmail();
    }

}
