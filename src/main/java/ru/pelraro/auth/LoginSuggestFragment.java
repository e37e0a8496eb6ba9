/*
 * Shows a bottom panel that suggests a sign-in, using Google Smart Lock saved credentials or
 * device AccountManager accounts. onViewCreated picks the source: Smart Lock is asked first unless
 * settings disable it, a Smart Lock login flag is already stored, or five tries have been spent;
 * otherwise AccountManager accounts are filtered and offered in a sliding panel. A failed
 * credential request falls back to AccountManager, unless it needs the user's choice, in which
 * case a chooser dialog opens. A chosen credential either authenticates straight through the host
 * BaseAuthActivity or opens AccountManagerPickerActivity; all results return through
 * onActivityResult, which finishes the host on success. Counters and a flag in default
 * SharedPreferences limit how often each path runs across launches.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.Authenticator.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "LoginSuggestFragment", logLevel = Log.Level.D)
public class LoginSuggestFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<CredentialRequestResult> {
    /**
     * Contract the host activity must fulfil: getLoginSuggestActivity casts getActivity() to this
     * type, so a host that lacks it fails with ClassCastException when the panel is filled in.
     */
    public interface LoginSuggestInterface {
        String getFlurryFrom();
        String getAccountType();
        void loadMultipleAccountAvatar(final ImageView imageView, int dimension);
        void loadSuggestAvatar(final ImageView imageView, @NonNull final String login, int dimension);
    }

    /**
     * Settings arrive as a Serializable fragment argument; in getAccountManagerSuggests a null or
     * empty domain or type list means that filter is not applied.
     */
    public interface LoginSuggestSettings extends Serializable {
        boolean isAccountManagerEnabled();
        List<String> getAccountManagerTypes();
        boolean isSmartLockEnabled();
        List<String> getDomains();
    }

    /**
     * Base listener that only hides the panel; subclasses call super first, so the exit animation
     * and click disabling come before the next screen starts.
     */
    private class AbstractSignInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    /**
     * Opens the account picker with one login for the single suggestion or all filtered logins for
     * the multiple one.
     */
    private class SignInClickListener extends AbstractSignInClickListener {
        private final String[] mLogins;

        private SignInClickListener(String[] logins) {
            mLogins = logins;
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            startLoginActivity(mLogins, REQUEST_LOGIN_ACCOUNT_MANAGER_ACCOUNT);
        }
    }

    public static final String EXTRA_SETTINGS = "settings";
    private static final Log LOG = Log.getLog(LoginSuggestFragment.class);

    public static final String KEY_SMART_LOCK_LOGIN = "smart_lock_login";
    public static final String KEY_SMART_LOCK_TRY_COUNT = "smart_lock_try_count";
    /**
     * Counts how often the AccountManager panel was shown; checkAccountManager compares it with
     * the same limit as the Smart Lock tries.
     */
    public static final String KEY_ACCOUNT_MANAGER_SHOW_COUNT = "account_manager_show_time";

    /**
     * Shared limit for Smart Lock tries and AccountManager panel shows: stored counts 0 to 4 allow
     * the path, a count of 5 skips it.
     */
    public static final int SMART_LOCK_TRY_MAX_COUNT = 5;

    /**
     * Request codes are distinct so onActivityResult can tell the Smart Lock chooser apart from
     * the two picker launches.
     */
    public static final int REQUEST_CHOOSE_SMART_LOCK_ACCOUNT = 3467;
    public static final int REQUEST_LOGIN_ACCOUNT_MANAGER_ACCOUNT = 3468;
    public static final int REQUEST_LOGIN_SMART_LOCK_ACCOUNT = 3469;
    /**
     * Length in milliseconds of the slide and fade in showAccountManagerSuggest and dismiss.
     */
    public static final int ANIMATION_DURATION = 200;


    private LoginSuggestSettings mSettings;
    private GoogleApiClient mCredentialsClient;
    private CredentialRequest mCredentialRequest;

    private View mSuggestContainer;
    private View mSuggestView;
    private TextView mSuggestTextView;
    private TextView mAccountName;
    private ImageView mAvatarView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.login_suggest_fragment, container, false);
        mSuggestContainer =  view.findViewById(R.id.suggest_container);
        mSuggestView =  view.findViewById(R.id.suggest_view);
        mAvatarView = (ImageView) view.findViewById(R.id.image);
        mSuggestTextView = (TextView) mSuggestContainer.findViewById(R.id.text);
        mAccountName = (TextView) mSuggestContainer.findViewById(R.id.username);

        // The close button only hides the panel; counters and the Smart Lock flag are left
        // unchanged.
        mSuggestContainer.findViewById(R.id.close_button).setOnClickListener(mCloseClickListener);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the key held by EXTRA_SETTINGS; failing here means later methods can use mSettings
        // without null checks.
        mSettings = (LoginSuggestSettings) getArguments().getSerializable("settings");
        if (mSettings == null) {
            throw new IllegalStateException("don`t use this fragment without Settings");
        }
        // The client is built once but connected only between onStart and onStop, following the
        // fragment's visible lifetime.
        mCredentialsClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        // Asks only for password-based saved credentials.
        mCredentialRequest = new CredentialRequest.Builder()
                .setSupportsPasswordLogin(true)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        mCredentialsClient.connect();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LOG.d("onViewCreated, settings= " + mSettings);
        // Example: Smart Lock enabled, no stored login flag and a try count of 5 gives false, so
        // only the AccountManager panel can appear.
        if (mSettings.isSmartLockEnabled() && !hasSmartLockLogin() && getSmartLockTryCount() < SMART_LOCK_TRY_MAX_COUNT) {
            loadSmartLockCredential();
        } else {
            checkAccountManager();
        }
    }

    public void loadSmartLockCredential() {
        LOG.d("loadSmartLockCredential");
        PendingResult<CredentialRequestResult> request = Auth.CredentialsApi.request(mCredentialsClient,
                mCredentialRequest);
        // The result goes to onResult; if none arrives within 5 seconds the callback gets a failed
        // status, which resolveResult turns into the AccountManager fallback.
        request.setResultCallback(this, 5, TimeUnit.SECONDS);
    }

    private void checkAccountManager() {
        LOG.d("checkAccountManager,settings= " + mSettings);
        // With the feature enabled and fewer than 5 shows, more than one account gives the
        // multiple panel and exactly one the single panel; zero accounts shows nothing and leaves
        // the show count as it is.
        String[] accountManagerSuggests = getAccountManagerSuggests();
        String from = getLoginSuggestActivity().getFlurryFrom();
        if (mSettings.isAccountManagerEnabled() && getAccountManagerSuggestShowCount() < SMART_LOCK_TRY_MAX_COUNT) {
            if (accountManagerSuggests.length > 1) {
                showMultipleAccountSuggest(accountManagerSuggests, from);
                LOG.d("many account from account manager");
            } else if (accountManagerSuggests.length == 1) {
                showOnAccountSuggest(accountManagerSuggests[0], from);
                LOG.d("one account from account manager");
            } else {
                LOG.d("empty account from account manager");
            }
        }
    }

    @Analytics(type = Analytics.Type.VIEW, name = "AccountManager_Panel", params = {
            @Analytics.Param(name = "Single", value = "0"),
    })
    private void showMultipleAccountSuggest(String[] logins, @Analytics.Param(name = "From") String from) {
        // The multiple panel uses generic two-line text and hides the user name, because no single
        // login is offered.
        String text = getString(R.string.login_suggest_sign_in_from_am);
        mSuggestTextView.setText(text);
        mSuggestTextView.setMaxLines(2);
        mAccountName.setVisibility(View.GONE);
        getLoginSuggestActivity().loadMultipleAccountAvatar(mAvatarView, getResources().getDimensionPixelSize(R.dimen.login_suggest_avatar_size));
        showAccountManagerSuggest(new SignInClickListener(logins));

        getActivity();
        // Logged parameters match the method's @Analytics annotation: Single is "0" plus the
        // caller's From value.
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("Single", String.valueOf("0"));
        paramsMap.put("From", String.valueOf(from));
        AnalyticsLogger.getEventLogger().logEvent("AccountManager_Panel_View", paramsMap);
    }

    @Analytics(type = Analytics.Type.VIEW, name = "AccountManager_Panel", params = {
            @Analytics.Param(name = "Single", value = "1"),
    })
    private void showOnAccountSuggest(@Analytics.Param(name = "Domain", evaluatorClass = "ru.pelraro.auth.Authenticator.DomainLogEvaluator") String login,
                                      @Analytics.Param(name = "From") String from) {
        // The single panel shows a one-line prompt plus the login itself and loads that login's
        // avatar.
        String text = getString(R.string.login_suggest_sign_in_with);
        mSuggestTextView.setText(text);
        mSuggestTextView.setMaxLines(1);
        mAccountName.setVisibility(View.VISIBLE);
        mAccountName.setText(login);
        getLoginSuggestActivity().loadSuggestAvatar(mAvatarView, login, getResources().getDimensionPixelSize(R.dimen.login_suggest_avatar_size));
        showAccountManagerSuggest(new SignInClickListener(new String[]{login}));

        getActivity();
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("Single", String.valueOf("1"));
        // Only the domain of the login, as the DomainLogEvaluator derives it, is logged, not the
        // full login.
        paramsMap.put("Domain", String.valueOf(new Authenticator.DomainLogEvaluator().evaluate(login)));
        paramsMap.put("From", String.valueOf(from));
        AnalyticsLogger.getEventLogger().logEvent("AccountManager_Panel_View", paramsMap);
    }

    private LoginSuggestInterface getLoginSuggestActivity() {
        return (LoginSuggestInterface) getActivity();
    }

    /**
     * Keeps device accounts in their returned order when the login is a valid email, its domain is
     * in the settings list, its type is in the settings type list and it is not already added for
     * the host's account type. With one domain listed, a login on another domain is dropped even
     * when its type matches.
     */
    private String[] getAccountManagerSuggests() {
        List<String> suggests = new ArrayList<>();
        List<String> domains = mSettings.getDomains();
        List<String> types = mSettings.getAccountManagerTypes();
        for (Account account : Authenticator.getAccountManagerWrapper(
                getActivity().getApplicationContext()).getAccounts()) {
            String login = account.name;
            boolean isValidEmail = LoginActivity.isValidEmail(login);
            // A null or empty domain list passes every login here, but the isValidEmail test below
            // still rejects non-email names.
            boolean isDomainValid = (domains == null)
                    || domains.isEmpty() || (isValidEmail && domains.contains(Authenticator.getDomain(login)));
            boolean isAccountTypeValid = (types == null) || types.isEmpty() || types.contains(account.type);
            boolean isAlreadyLogin = hasAccount(login);
            if (isValidEmail && isDomainValid && isAccountTypeValid && !isAlreadyLogin) {
                suggests.add(login);
            }
        }
        return suggests.toArray(new String[suggests.size()]);
    }

    private boolean hasAccount(String login) {
        return LoginActivity.hasAccount(getActivity(), login, getLoginSuggestActivity().getAccountType());
    }

    @Override
    public void onResult(CredentialRequestResult credentialRequestResult) {
        if (credentialRequestResult.getStatus().isSuccess()) {
            if (hasAccount(credentialRequestResult.getCredential().getId())) {
                saveLoginInSharedPreference();
            } else {
                incrementSmartLockTryCount();
                onCredentialRetrieved(credentialRequestResult.getCredential());
            }
        } else {
            resolveResult(credentialRequestResult.getStatus());
        }
    }

    /**
     * Each show raises the stored count. The pre-draw listener runs once the container is
     * measured: it removes itself so it fires only once, moves the container down by its own
     * height, then slides it up to 0 while fading to full opacity.
     */
    private void showAccountManagerSuggest(View.OnClickListener onClickListener) {
        incrementAccountManagerSuggestShowCount();
        mSuggestView.setOnClickListener(onClickListener);
        ViewTreeObserver vto = mSuggestContainer.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver vto4 = mSuggestContainer.getViewTreeObserver();
                vto4.removeOnPreDrawListener(this);
                mSuggestContainer.setTranslationY(mSuggestContainer.getMeasuredHeight());
                mSuggestContainer.animate().alpha(1).translationY(0).setDuration(ANIMATION_DURATION);
                return true;
            }
        });
    }


    /**
     * Removing the listener and clickability first makes the panel ignore further taps while it
     * slides back down by its measured height and fades out.
     */
    private void dismiss() {
        mSuggestView.setOnClickListener(null);
        mSuggestView.setClickable(false);

        ViewTreeObserver vto = mSuggestContainer.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver vto4 = mSuggestContainer.getViewTreeObserver();
                vto4.removeOnPreDrawListener(this);
                mSuggestContainer.animate().alpha(0).translationY(mSuggestContainer.getMeasuredHeight()).setDuration(ANIMATION_DURATION);
                return true;
            }
        });
    }

    private void onCredentialRetrieved(Credential credential) {
        // The credential id is the login; only an email-shaped id continues, anything else shows
        // an error toast.
        String accountType = credential.getId();
        if (validateDomain(accountType)) {
            Authenticator.Type type =
                    Authenticator.Type.getTypeByDomain(Authenticator.getDomain(accountType));
            // Direct authentication needs both a stored password and the DEFAULT type for the
            // login's domain; anything else goes through the picker with the Smart Lock request
            // code.
            if (credential.getPassword() != null && type == Authenticator.Type.DEFAULT) {
                startAuthenticate(accountType, credential);
            } else {
                startLoginActivity(new String[]{accountType}, REQUEST_LOGIN_SMART_LOCK_ACCOUNT);
            }
        } else {
            Toast.makeText(getActivity(), R.string.mapp_err_auth, Toast.LENGTH_SHORT).show();
        }
    }

    @Analytics(type = Analytics.Type.ACTION, name = "Smartlock",
            params = {
                    @Analytics.Param(name = "Action", value = "Login"),
                    @Analytics.Param(name = "Success", value = "true")
            })
    private void startAuthenticate(@Analytics.Param(name = "Domain", evaluatorClass = "ru.pelraro.auth.Authenticator.DomainLogEvaluator")
                                                   String accountType, Credential credential) {
        BaseAuthActivity activity = ((BaseAuthActivity) getActivity());
        // The Smart Lock flag is saved right after authentication starts, before its outcome is
        // known.
        activity.startAuthenticate(accountType, credential.getPassword());
        saveLoginInSharedPreference();

        getActivity();
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("Action", String.valueOf("Login"));
        paramsMap.put("Success", String.valueOf("true"));
        paramsMap.put("Domain", String.valueOf(new Authenticator.DomainLogEvaluator().evaluate(accountType)));
        AnalyticsLogger.getEventLogger().logEvent("Smartlock_Action", paramsMap);
    }

    private boolean validateDomain(String account) {
        // The whole id must match the email pattern, not just a part of it.
        return Authenticator.CredentialsValidator.EMAIL_ADDRESS_PATTERN.matcher(account).matches();
    }

    private void startLoginActivity(String[] accounts, int requestCode) {
        Intent intent = new Intent(getActivity(), AccountManagerPickerActivity.class);
        intent.putExtra("accounts", accounts);
        // Started from the fragment, so the picker's result comes back to this fragment's
        // onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    private void saveLoginInSharedPreference() {
        LOG.d("saveLoginInSharedPreference");
        // Once set, onViewCreated no longer asks Smart Lock on later launches.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(KEY_SMART_LOCK_LOGIN, true).apply();
    }

    private boolean hasSmartLockLogin() {
        boolean accountsHaveMigrate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(KEY_SMART_LOCK_LOGIN, false);
        LOG.d("hasSmartLockLogin = " + accountsHaveMigrate);
        return accountsHaveMigrate;
    }

    private int getSmartLockTryCount() {
        int accountsHaveMigrate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(KEY_SMART_LOCK_TRY_COUNT, 0);
        LOG.d("getSmartLockTryCount = " + accountsHaveMigrate);
        return accountsHaveMigrate;
    }

    private void incrementSmartLockTryCount() {
        int lastValue = getSmartLockTryCount();
        LOG.d("incrementSmartLockTryCount , from "+ lastValue + " to "+ (lastValue+1));
        // Read, add one, write back; apply() writes in the background, and the next read returns
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(KEY_SMART_LOCK_TRY_COUNT, lastValue+1).apply();
    }

    private int getAccountManagerSuggestShowCount() {
        int tryCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(KEY_ACCOUNT_MANAGER_SHOW_COUNT, 0);
        LOG.d("getAccountManagerSuggestShowCount , " + tryCount);
        return tryCount;
    }

    private void incrementAccountManagerSuggestShowCount() {
        int lastValue = getAccountManagerSuggestShowCount();
        LOG.d("incrementAccountManagerSuggestShowCount , from "+ lastValue + " to "+ (lastValue+1));
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(KEY_ACCOUNT_MANAGER_SHOW_COUNT, lastValue+1).apply();
    }

    private void resolveResult(Status status) {
        // Only RESOLUTION_REQUIRED opens the chooser; any other failure, including a timeout,
        // falls back to the AccountManager panel.
        if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            startSmartLockDialog(status);
        } else {
            checkAccountManager();
            LOG.e("STATUS: Unsuccessful credential request.");
        }
    }

    @Analytics(type = Analytics.Type.VIEW, name = "Smartlock_Dialogue")
    private void startSmartLockDialog(Status status) {
        // The try is counted before the dialog is launched, so an attempt that fails to send still
        // counts toward the limit of 5.
        incrementSmartLockTryCount();
        try {
            status.startResolutionForResult(
                    getActivity(), REQUEST_CHOOSE_SMART_LOCK_ACCOUNT);
        } catch (IntentSender.SendIntentException e) {
            LOG.e("STATUS: Failed to send resolution.", e);
        }
        getActivity();
        Map<String, String> paramsMap = new LinkedHashMap<>();
        AnalyticsLogger.getEventLogger().logEvent("Smartlock_Dialogue_View", paramsMap);
    }


    /**
     * Connection callbacks only log; the request flow does not depend on them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LOG.i("onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        LOG.w("onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LOG.e("onConnectionFailed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes by request code; both picker launches share onLoginResult and differ only in the
        // analytics action name.
        switch (requestCode) {
            case REQUEST_CHOOSE_SMART_LOCK_ACCOUNT:
                onChooseSmartLockResult(resultCode, data);
                break;
            case REQUEST_LOGIN_ACCOUNT_MANAGER_ACCOUNT:
                onLoginResult(resultCode, data, "AccountManager");
                break;
            case REQUEST_LOGIN_SMART_LOCK_ACCOUNT:
                onLoginResult(resultCode, data, "Smartlock");
                // Only a successful Smart Lock picker login sets the flag that stops later Smart
                // Lock requests.
                if (resultCode == Activity.RESULT_OK) // if canceled don`t save login
                    saveLoginInSharedPreference();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * On RESULT_OK the host gets RESULT_OK and finishes. Analytics are sent only when the picker
     * returned a "selected_account" extra, with success true or false from the result code.
     */
    private void onLoginResult(int resultCode, Intent data, String action) {
        if (resultCode == Activity.RESULT_OK) {
            FragmentActivity activity = getActivity();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        String accountName = data == null ? null : data.getStringExtra("selected_account");
        if (accountName != null) {
            sendLoginSuggestFinish(action, accountName, resultCode == Activity.RESULT_OK);
        }
    }

    @Analytics(type = Analytics.Type.ACTION, name = "Smartlock", params = {
            @Analytics.Param(name = "Action", value = "Login"),
    })
    private void sendLoginSuggestFinish(@Analytics.Name String action,
                                        @Analytics.Param(name = "Domain", evaluatorClass = "ru.pelraro.auth.Authenticator.DomainLogEvaluator")
                                                   String paramDomain,
                                        @Analytics.Param(name = "Success") boolean success) {
        getActivity();
        // The event name adds "_Action" to the action, for example "Smartlock" becomes
        // "Smartlock_Action".
        String eventName = new StringBuffer().append(action).append("_Action").toString();
        Map<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("Action", String.valueOf("Login"));
        paramsMap.put("Domain", String.valueOf(new Authenticator.DomainLogEvaluator().evaluate(paramDomain)));
        paramsMap.put("Success", String.valueOf(success));
        AnalyticsLogger.getEventLogger().logEvent(eventName, paramsMap);
    }

    private void onChooseSmartLockResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The chosen credential follows the same path as a direct result; this try was already
            // counted in startSmartLockDialog.
            Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            onCredentialRetrieved(credential);
        } else {
            LOG.e("Credential Read onActivityResult: NOT OK");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with connect() in onStart.
        mCredentialsClient.disconnect();
    }

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
}
