/*
 * Shows the oauth_screen layout and makes both the back key and the toolbar home button step back
 * through the WebView's history first. The normal activity behaviour runs only when the WebView
 * has no earlier page. Subclasses supply the WebView through getWebView.
 */
package ru.pelraro.auth.webview;

import android.os.Bundle;
import android.webkit.WebView;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.BaseActionBarActivity;

public abstract class BaseWebViewActivity extends BaseActionBarActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.oauth_screen);

        initActionBar();
    }

    @Override
    public void onBackPressed() {
        if (!webViewGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onToolbarHomeButtonClicked() {
        if (!webViewGoBack()) {
            super.onToolbarHomeButtonClicked();
        }
    }

    /**
     * Returns true only when the WebView had history and moved back one page. False tells the
     * caller to run its default back handling.
     */
    private boolean webViewGoBack() {
        boolean result = false;
        WebView webView = getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
            result = true;
        }

        return result;
    }

    protected abstract WebView getWebView();

}
