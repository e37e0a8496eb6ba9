/*
 * Shows an account page in a WebView, first putting the session cookie into the WebView cookie
 * store when the user is authorized. The page is the fixed URL after HostSetting.apply. The
 * WebViewClient drives the progress view: progress on page start, hidden on finish, and a retry
 * button on error, whose click loads the page again. WebView state is saved and restored across
 * recreation, so cookie setup and the first load run only on a fresh create. Back returns the
 * launching intent with RESULT_OK.
 */
package ru.pelraro.calendar.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.server.HostSetting;
import ru.pelraro.calendar.ui.views.CalendarProgressBarView;

public class BrowserActivity extends BaseActivity implements View.OnClickListener {

	private WebView mBrowser;
	private CalendarProgressBarView mProgressView;

	private static final String DOMAIN_MAIL_RU_API = ".pelraro.ru";
	private static final String DOMAIN_MAIL_RU_API_LESS_15 = "pelraro.ru";

	private static final String REDIRECT_URL = "https://e.pelraro.ru/settings/userinfo";

	/**
	 * Toggles mProgressView for each load. An error shows its description as a toast and brings up
	 * the retry button.
	 */
	private final WebViewClient WEB_CLIENT = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressView.hideProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			showToastMessage(description);
			mProgressView.showButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressView.showProgress();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The default handling cancels loading on certificate errors
			super.onReceivedSslError(view, handler, error);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		initUi();

		// On recreation the page comes back from the WebView state restored in
		// onRestoreInstanceState, so the cookie setup and a new load are skipped.
		if (savedInstanceState == null) {
			setUpCookie();
			loadPage();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onRestoreInstanceState.
		mBrowser.saveState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mBrowser.restoreState(savedInstanceState);
	}

	/**
	 * Registered only as the retry button's listener.
	 */
	public void onClick(View v) {
		loadPage();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUi() {
		mProgressView = (CalendarProgressBarView) findViewById(R.id.progress__browser);
		mProgressView.setTitle(getString(R.string.label__progress_loading));
		mProgressView.initButton(getString(R.string.label__repeat), this);

		mBrowser = (WebView) findViewById(R.id.browser);
		final WebSettings webSettings = mBrowser.getSettings();
		// JavaScript is turned on, which is why initUi carries the lint suppression.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mBrowser.setWebViewClient(WEB_CLIENT);
	}

	/**
	 * Does nothing for an unauthorized session. The same cookie is set for both domain forms, and
	 * also for the resolved page when HostSetting.apply changed the URL, so the host the page
	 * loads from receives it too. sync then pushes the cookies to storage.
	 */
	private void setUpCookie() {
		if (mSession.isAuthorized()) {
			final String cookie = mSession.getCookie();
			final CookieManager cookieManager = CookieManager.getInstance();
			final CookieSyncManager syncManager = CookieSyncManager
					.createInstance(getApplicationContext());
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(DOMAIN_MAIL_RU_API_LESS_15, cookie);
			cookieManager.setCookie(DOMAIN_MAIL_RU_API, cookie);
			final String page = HostSetting.apply(REDIRECT_URL);
			if (!REDIRECT_URL.equals(page))
				cookieManager.setCookie(page, cookie);
			if (syncManager != null)
				 syncManager.sync();
		}
	}

	private void loadPage() {
		// Uses the same HostSetting.apply resolution as setUpCookie, so the loaded URL matches the
		// host given the cookie.
		mBrowser.loadUrl(HostSetting.apply(REDIRECT_URL));
	}

	@Override
	public void onBackPressed() {
		// Returns the launching intent unchanged as the result. With no intent, no result is set
		// and the caller sees the default RESULT_CANCELED.
		final Intent intent = getIntent();
		if (intent != null)
			setResult(RESULT_OK, intent);
		finish();
	}
}
