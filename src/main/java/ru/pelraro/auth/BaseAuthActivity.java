/*
 * Hosts the mail login fragment for account sign-in and sends the outcome back to the account
 * authenticator request that started the screen. onCreate adds the fragment on a fresh start and
 * picks up the authenticator response from the intent. Sign-in calls are forwarded to that
 * fragment by its tag. Result bundles from returning activities are stored in mResultBundle, and
 * finish reports them, or a cancellation, only from the root screen. Screen orientation is re-read
 * from a shared preference on every start.
 */
package ru.pelraro.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "BaseAuthActivity")
public abstract class BaseAuthActivity<T extends AuthDelegate> extends BaseActionBarActivity implements MailLoginFragment.RegistrationCallback {

    public static final String EXTRA_SUB_AUTH_SCREEN = "extra_sub_auth_screen";
    public static final String KEY_PREF_SCREEN_ROTATION = "screen_rotation";
    public static final String AUTHORIZATION_RESULT_KEY = "authorization_result_key";
    protected static final String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT";
    private static final int REQUEST_CODE_REGISTRATION = 1;
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;
    private String emailServiceType;
    /**
     * Filled by the subclass's createDelegate while the object is being constructed, before
     * onCreate runs; the method is marked NotNull, so callers of getAuthDelegate expect a value.
     */
    private T mDelegate = createDelegate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the login fragment under the same tag, so
        // it is added only when there is no saved state; adding it again would stack a second
        // copy.
        if(savedInstanceState == null) {
            Bundle opts = getAuthDelegate().getExtraAuthParameters(this);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, MailLoginFragment.newInstance(getAuthDelegate().getAccountType(), opts), LOGIN_FRAGMENT_TAG).commit();
            // Running the transaction at once makes the fragment findable by LOGIN_FRAGMENT_TAG
            // straight away, so startAuthenticate and startWebView can look it up without waiting.
            getSupportFragmentManager().executePendingTransactions();
        }
        // The response is present only when AccountManager started this screen; onRequestContinued
        // tells the caller that the request is still in progress.
        mAccountAuthenticatorResponse = (AccountAuthenticatorResponse) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied on every start, so a changed preference takes effect when the user comes back to
        // the screen.
        setOrientation();
    }

    protected void setOrientation() {
        setRequestedOrientation(getPreferredOrientation());
    }

    protected int getPreferredOrientation() {
        // The preference defaults to true: enabled gives UNSPECIFIED, so the system decides, and
        // disabled locks the screen to portrait.
        return isScreenRotationEnabled(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private static boolean isScreenRotationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_PREF_SCREEN_ROTATION, true);
    }

    protected T getAuthDelegate() {
        return mDelegate;
    }

    @NotNull
    protected abstract T createDelegate();

    protected boolean isRootScreen() {
        return false;
    }

    private boolean isRootScreenInternal() {
        // A subclass that declares itself root still counts as a sub-screen when the intent
        // carries EXTRA_SUB_AUTH_SCREEN true, so only the outermost screen answers the
        // authenticator.
        return isRootScreen() && !getIntent().getBooleanExtra(EXTRA_SUB_AUTH_SCREEN, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned intent replaces the stored result; if the extra is missing, the stored
        // bundle becomes null.
        if (data != null) {
            Bundle rb = data.getBundleExtra(AUTHORIZATION_RESULT_KEY);
            setAccountAuthenticatorResult(rb);
        }

        if (requestCode == 117) {
            dismissProgress();
        } else if (requestCode == REQUEST_CODE_REGISTRATION) {
            // Only RESULT_OK passes the stored result to this activity's caller; the screen
            // finishes for any result code from registration.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, getAuthorizationIntentData());
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void dismissProgress() {

    }

    protected void startWebView(String type) {
        String login = getIntent().getStringExtra("add_account_login");
        MailLoginFragment h = (MailLoginFragment)getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
        // Relies on the fragment added in onCreate, sends a null password, and Type.valueOf throws
        // for a name that is not in the enum.
        h.authenticate(login, null, Authenticator.Type.valueOf(type));
    }

    protected boolean needWebView(String type) {
        // Only the OAUTH and OUTLOOK_OAUTH names return true; a null type returns false.
        return Authenticator.Type.OAUTH.toString().equals(type) || Authenticator.Type.OUTLOOK_OAUTH.toString().equals(type);
    }

    protected void checkCredentials() {
        String type = getIntent().getStringExtra("mailru_accountType");
        if (needWebView(type)) {
            startWebView(type);
        }
    }

    /**
     * Signs in through the login fragment added in onCreate.
     */
    public void startAuthenticate(String login, String password, Authenticator.Type type) {
        MailLoginFragment h = (MailLoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
        h.authenticate(login, password, type);
    }

    public void startAuthenticate(String login, String password) {
        // The authenticator type is worked out from the login alone, passing null as the second
        // argument.
        startAuthenticate(login, password, Authenticator.getAccountType(login, null));
    }

    @SuppressWarnings("unchecked")
    public void swithToAccount(String login) {
        getAuthDelegate().swithToAccount(login, this);
    }

    public void onAccountAdded() {
        finish();
    }

    protected Intent getAuthorizationIntentData() {
        final Intent intent = new Intent();
        intent.putExtra(AUTHORIZATION_RESULT_KEY, mResultBundle);
        return intent;
    }

    @Override
    public void finish() {
        // Only the root auth screen reports back to the account authenticator
        if (mAccountAuthenticatorResponse != null) {
            // The root screen sends the stored bundle if it has one and otherwise reports
            // ERROR_CODE_CANCELED; a non-root screen sends nothing.
            if (mResultBundle != null && isRootScreenInternal()) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else if (isRootScreenInternal()) {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so the request is answered at most once, even if finish is called again.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    protected void setEmailServiceType(String emailService) {
        emailServiceType = emailService;
    }

    protected AccountAuthenticatorResponse getAccountAuthenticatorResponse() {
        return mAccountAuthenticatorResponse;
    }

    @Override
    public void registerNewAccount(Intent registrationIntent) {
        // The registration activity gets the same authenticator response, so it can answer the
        // pending account request.
        registrationIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                getAccountAuthenticatorResponse());
        startActivityForResult(registrationIntent, REQUEST_CODE_REGISTRATION);
    }

    public void onAuthSucceeded(String mpop, String securityTokens, Bundle account) {
        getAuthDelegate().onAuthSucceeded(this, mpop, securityTokens, account);
    }

    public String getEmailServiceType() {
        return emailServiceType;
    }

    public void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    public Bundle getAccountAuthenticatorResult() {
        return mResultBundle;
    }
}
