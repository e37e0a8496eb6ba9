/*
 * Headless fragment that runs sign-in requests and mail-server-settings requests through
 * AuthorizeTask, and reports each outcome to whatever activity it is attached to at that moment.
 * authenticate stores the login, password and options, then either starts a web-view activity for
 * Google or Outlook OAuth or sends a password request. The OAuth result comes back in
 * onActivityResult and is completed with an OAuthSendAgentRequest. onAuthResult turns the final
 * status into callback calls, and restarts authenticate with an OAuth type when the server demands
 * it.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.Authenticator.R;
import ru.pelraro.OauthParams;
import ru.pelraro.auth.request.AuthorizeRequest;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.auth.request.OAuthSendAgentRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.webview.GoogleOauth2AccessTokenActivity;
import ru.pelraro.auth.webview.OutlookOauth2AccessTokenActivity;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.util.log.Log;

/**
 * Headless worker of the login screens: runs the sign-in requests off the main thread and reports
 * each step to the host activity, which implements {@link MailAuthFragmentCallback}.
 * The sign-in host is read from the preferences under the prefix {@link #HOST_PREF_KEY}
 * (see PreferenceHostProvider), falling back to R.string.auth_default_scheme/host.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "MailLoginFragment")
public class MailLoginFragment extends Fragment {

    private static final Log LOG = Log.getLog(MailLoginFragment.class);

    public static final String HOST_PREF_KEY = "auth";
    static final String ARG_ACCOUNT_TYPE = "accountType";
    static final String ARG_EXTRA_OPTIONS = "extra_options";
    /**
     * This request code is what onActivityResult checks to recognise the OAuth web view's result.
     */
    static final int REQUEST_OAUTH = 117;
    /** Result extra of the OAuth web views: the sign-in page of the mail server to open. */
    public static final String OAUTH_RESULT_AUTH_URI = "oauth2_auth_uri";

    public interface MailAuthFragmentCallback extends OnSendMailServerSettingsComplete {
        void onAuthError(String message);

        void onAuthFailed();

        void onAuthSucceeded(String mpop, String securityTokens, Bundle account);

        void onAuthCompleted();

        void onAuthStarted();

        void onAuthCancelled();

        void onNeedSendMailServerSettings(boolean requestCaptcha);

        void swithToAccount(String login);

        void onAccountAdded();
    }

    public interface SmsAuthCallback {
        void onSmsCodeSendSuccess(int delta, int attempts, String phone);

        void onSmsCodeSendFail(int code, int messageId, Bundle parameters);
    }

    public interface RegistrationCallback {
        void registerNewAccount(Intent registrationIntent);
    }

    private AuthorizeTask mTask;
    private String mLogin;
    private String mPassword;
    private Bundle mOptions;

    public MailLoginFragment() {
        super();
    }

    public static MailLoginFragment newInstance(String accountType, Bundle options) {
        final MailLoginFragment f = new MailLoginFragment();
        final Bundle b = new Bundle();
        b.putString(ARG_ACCOUNT_TYPE, accountType);
        b.putBundle(ARG_EXTRA_OPTIONS, options);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so the running task and mLogin, mPassword and mOptions survive
        // activity recreation. Callbacks still reach the new activity because getCallback reads
        // getActivity() on each call.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        if (mTask != null) {
            // cancel(false) does not interrupt the request in progress, but AsyncTask then skips
            // onPostExecute, so the listener never calls back into a destroyed fragment.
            mTask.cancel(false);
        }
        super.onDestroy();
    }

    protected String getAccountType() {
        return getArguments() == null ? null : getArguments().getString(ARG_ACCOUNT_TYPE);
    }

    protected Bundle getExtraOptions() {
        Bundle options = getArguments() == null ? null : getArguments().getBundle(ARG_EXTRA_OPTIONS);
        // Never returns null, so callers can read from the options without a check.
        return options == null ? new Bundle() : options;
    }

    protected HostProvider createHostProvider(Context context, Bundle options) {
        return new PreferenceHostProvider(context, HOST_PREF_KEY, R.string.auth_default_scheme,
                R.string.auth_default_host, options);
    }

    void authenticate(String login, String password, Authenticator.Type type) {
        authenticate(login, password, type, getExtraOptions());
    }

    /**
     * The fields are saved before dispatching, because onAuthResult and onActivityResult read them
     * later to build the success bundle and to retry with OAuth.
     */
    public void authenticate(String login, String password, Authenticator.Type type, Bundle options) {
        LOG.d("authenticate type=" + type);
        mLogin = login;
        mPassword = password;
        mOptions = options;
        switch (type) {
            case OAUTH:
                startOAuth(GoogleOauth2AccessTokenActivity.class, OauthParamsFactory.createGoogleProvider(), login);
                break;
            case OUTLOOK_OAUTH:
                startOAuth(OutlookOauth2AccessTokenActivity.class, OauthParamsFactory.createOutlookProvider(), login);
                break;
            case DEFAULT:
                Context context = getActivity().getApplicationContext();
                run(new HttpsAuthorizeLoginRequest(context, createHostProvider(context, options), login, password));
                break;
            // SMS, and any type without a case here, gets the network-error message instead of a
            // sign-in.
            default:
                getCallback().onAuthError(getString(R.string.authenticator_network_error));
                break;
        }
    }

    private void startOAuth(Class<? extends Activity> activity, OauthParamsProvider provider, String login) {
        // The provider's params go to the web view as separate extras, and the login goes in as
        // "oauth2_login_hint".
        OauthParams params = provider.getParams(getAccountType(), getActivity());
        Intent intent = new Intent(getActivity(), activity)
                .putExtra("oauth2_account_type", getAccountType())
                .putExtra("oauth2_client_id", params.getClientId())
                .putExtra("oauth2_secret_id", params.getSecretId())
                .putExtra("oauth2_redirect_uri", params.getRedirectUri())
                .putExtra("oauth2_auth_url", params.getAuthServerUrl())
                .putExtra("oauth2_token_url", params.getTokenServerUrl())
                .putExtra("oauth2_scope", params.getScope());
        intent.putExtra("oauth2_login_hint", login);
        startActivityForResult(intent, REQUEST_OAUTH);
    }

    public void sendMailServerSettings(MailServerParameters parameters) {
        Context context = getActivity().getApplicationContext();
        final MailServerParametersRequest request = new MailServerParametersRequest(context,
                createHostProvider(context, getExtraOptions()), parameters);
        // This task is not kept in mTask, so onDestroy does not cancel it; if no callback activity
        // is attached when it finishes, the result is dropped.
        new AuthorizeTask(request, new AuthorizeTask.Listener() {
            @Override
            public void onRequestDone(Request done) {
                MailAuthFragmentCallback callback = getCallback();
                if (callback == null) {
                    return;
                }
                // Reads the status from the request captured above; the listener's argument is
                // this same object.
                if (request.getStatus() == Request.ResponseStatus.OK) {
                    callback.onSendMailServerSettingsSuccess();
                } else {
                    callback.onSendMailServerSettingsFail(request.getErrorCode(), request.getErrorMessage(),
                            request.getInvalidFields());
                }
            }
        }).execute();
    }

    private void run(final AuthorizeRequest request) {
        // The activity receives onAuthStarted before the request leaves the main thread.
        getCallback().onAuthStarted();
        mTask = new AuthorizeTask(request, new AuthorizeTask.Listener() {
            @Override
            public void onRequestDone(Request done) {
                // Cleared first, so onDestroy no longer tries to cancel a task that has finished.
                mTask = null;
                onAuthResult(request);
            }
        });
        mTask.execute();
    }

    protected void onAuthResult(AuthorizeRequest request) {
        MailAuthFragmentCallback callback = getCallback();
        // With no callback activity attached, for example after detaching during the request, the
        // result is dropped.
        if (callback == null) {
            return;
        }
        LOG.d("auth status " + request.getStatus());
        switch (request.getStatus()) {
            case OK:
                Bundle account = new Bundle();
                // mLogin is either the typed login or, after OAuth, the account name returned by
                // the web view.
                account.putString(AccountManager.KEY_ACCOUNT_NAME, mLogin);
                account.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
                // Every success through this method is tagged DEFAULT, whether it came through the
                // password path or the OAuth path.
                account.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
                callback.onAuthSucceeded(request.getMpopCookie(), request.getResponseBody(), account);
                callback.onAuthCompleted();
                break;
            case INVALID_LOGIN:
                callback.onAuthFailed();
                break;
            case MAIL_SERVER_SETTINGS_REQUIRED:
                callback.onNeedSendMailServerSettings(false);
                break;
            case CAPCHA:
                callback.onNeedSendMailServerSettings(true);
                break;
            case OAUTH_REQUIRED:
                // The server requires OAuth for this login: authenticate restarts with the same
                // login and saved options and no password, which opens the Google web view.
                authenticate(mLogin, null, Authenticator.Type.OAUTH, mOptions);
                break;
            case OAUTH_OUTLOOK_REQUIRED:
                // Same for Outlook, which opens the Outlook web view.
                authenticate(mLogin, null, Authenticator.Type.OUTLOOK_OAUTH, mOptions);
                break;
            case IO_ERROR:
                callback.onAuthError(getString(R.string.network_error_no_connection));
                break;
            case MRIM_DISABLED:
                callback.onAuthCancelled();
                // The sign-in is reported as cancelled before the dialog for this login is shown.
                MrimDisabledDialog.newInstance(getActivity(), mLogin).show();
                break;
            default:
                callback.onAuthError(null);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OAUTH) {
            MailAuthFragmentCallback callback = getCallback();
            if (callback == null) {
                return;
            }
            // Any result other than RESULT_OK, or a result with no data, is reported as cancelled.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The web view's account name replaces the typed login, so the success bundle
                // names the account the web view returned.
                mLogin = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Context context = getActivity().getApplicationContext();
                // The sign-in page URI from the web view is sent with the options saved by
                // authenticate.
                run(new OAuthSendAgentRequest(context, createHostProvider(context, mOptions),
                        data.getStringExtra(OAUTH_RESULT_AUTH_URI)));
            } else {
                callback.onAuthCancelled();
            }
        }
    }

    private MailAuthFragmentCallback getCallback() {
        Activity activity = getActivity();
        // Returns null when the fragment is detached or when the activity does not implement the
        // callback.
        return activity instanceof MailAuthFragmentCallback ? (MailAuthFragmentCallback) activity : null;
    }

    protected String getPassword() {
        return mPassword;
    }
}
