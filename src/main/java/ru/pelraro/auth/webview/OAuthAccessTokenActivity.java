package ru.pelraro.auth.webview;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.Authenticator.R;
import ru.pelraro.OauthParams;
import ru.pelraro.auth.MailLoginFragment;
import ru.pelraro.util.log.Log;

/**
 * Shows an external provider's OAuth sign-in page; the provider's client settings come in the
 * extras oauth2_client_id, oauth2_secret_id, oauth2_redirect_uri, oauth2_auth_url,
 * oauth2_token_url and oauth2_scope. When the page sends the browser on to the
 * redirect URI, the access token or code it carries names the account (requestEmail) and the
 * activity returns the account name and the redirect's path and query, which the mail server
 * takes to sign the account in.
 */
@Log.LogConfig(logTag = "OAuthAccessTokenActivity", logLevel = Log.Level.V)
public abstract class OAuthAccessTokenActivity extends BaseWebViewActivity {

    private static final Log LOG = Log.getLog(OAuthAccessTokenActivity.class);

    private WebView mWebView;
    private OauthParams mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mParams = new OauthParams(intent.getStringExtra("oauth2_client_id"), intent.getStringExtra("oauth2_secret_id"),
                intent.getStringExtra("oauth2_redirect_uri"), intent.getStringExtra("oauth2_auth_url"),
                intent.getStringExtra("oauth2_token_url"), intent.getStringExtra("oauth2_scope"));
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(mParams.getRedirectUri())) {
                    onRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        mWebView.loadUrl(getAuthUrl());
    }

    protected String getAuthUrl() {
        return Uri.parse(mParams.getAuthServerUrl()).buildUpon()
                .appendQueryParameter("client_id", mParams.getClientId())
                .appendQueryParameter("redirect_uri", mParams.getRedirectUri())
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", mParams.getScope())
                .build().toString() + getSpecificAuthUrlParams();
    }

    private void onRedirect(final Uri redirect) {
        final String token = redirect.getQueryParameter("code");
        if (token == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestEmail(token);
            }

            @Override
            protected void onPostExecute(String email) {
                LOG.d("account found: " + (email != null));
                Intent data = new Intent();
                data.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
                data.putExtra(MailLoginFragment.OAUTH_RESULT_AUTH_URI, redirect.getEncodedPath()
                        + "?" + redirect.getEncodedQuery());
                setResult(email == null ? RESULT_CANCELED : RESULT_OK, data);
                finish();
            }
        }.execute();
    }

    @Override
    protected WebView getWebView() {
        return mWebView;
    }

    protected abstract String getSpecificAuthUrlParams();

    protected abstract String getLoginHintFromIntent();

    /**
     * Runs on a worker thread: may block on the network.
     */
    protected abstract String requestEmail(String authToken);
}
