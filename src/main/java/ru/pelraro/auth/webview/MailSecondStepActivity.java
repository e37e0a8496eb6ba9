package ru.pelraro.auth.webview;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.Authenticator.R;

/**
 * The second sign-in step (a code sent to the user) on the mail server's own page. The "tsa"
 * cookie the server sets once the step is passed is kept, so that later sign-ins on this device
 * send it and skip the step.
 */
public class MailSecondStepActivity extends BaseWebViewActivity {

    public static final String EXTRA_URL = "second_step_url";
    private static final String PREF_TSA_COOKIE = "tsa_cookie";

    private WebView mWebView;

    public static String getTsaCookie(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TSA_COOKIE, null);
    }

    public static void setTsaCookie(Context context, String cookie) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_TSA_COOKIE, cookie).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    for (String cookie : cookies.split(";")) {
                        String c = cookie.trim();
                        if (c.startsWith("tsa=")) {
                            setTsaCookie(MailSecondStepActivity.this, c.substring(4));
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected WebView getWebView() {
        return mWebView;
    }
}
