/*
 * Abstract login screen that lists email services read from an XML resource and sends each choice
 * to a login flow started for a result. On first creation only, onCreate may skip the list: it
 * reads intent extras and launches an account login, a web view, the Google flow or SMS
 * registration directly. Each sub-flow is passed the account authenticator response.
 * onActivityResult closes this screen with RESULT_OK when an add-account request succeeds, reruns
 * SMS login after the tutorial, and forwards any other result to the login suggestions fragment.
 * Auth callbacks show and dismiss one progress dialog held in a field, and they log analytics
 * events.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.Authenticator.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.registration.ui.CustomProgress;
import ru.pelraro.uikit.view.FillAllBackgroundDrawable;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.Util;
import ru.pelraro.widget.EmailServicesAdapter;
import ru.pelraro.widget.EmailServicesView;

@Log.LogConfig (logLevel = Log.Level.D, logTag = "EmailServiceChooserActivity")
public abstract class EmailServiceChooserActivity extends BaseAuthActivity implements MailLoginFragment.MailAuthFragmentCallback,
        EmailServiceChooserCallback, LoginSuggestFragment.LoginSuggestInterface {

    // Request codes read back in onActivityResult: RESULT_OK for 3463 to 3466 finishes this
    // screen, and RESULT_OK for 135 reruns SMS login.
    public static final int REQUEST_ADD_ACCOUNT_FROM_CHOOSER = 3463;
    public static final int REQUEST_ADD_NEW_MYCOM = 3464;
    public static final int REQUEST_SELECT_GOOGLE_ACCOUNT_FROM_CHOOSER = 3465;
    public static final int REQUEST_ADD_NEW_MAILRU_ACCOUNT = 3466;
    public static final int REQUEST_MY_COM_TUTORIAL = 135;

    private static final Log LOG = Log.getLog(EmailServiceChooserActivity.class);

    // The same tag is used to add the suggestions fragment and to find it again when forwarding
    // results, so both uses must agree.
    public static final String LOGIN_SUGGESTS_FRAGMENT_TAG = "suggest_fragment";
    public static final String PREF_KEY_SHOW_MYCOM_SERVICE_TUTORIAL = "tutorial_my_com_service";

    // A new dialog is created on each onAuthStarted and stays null until then, which
    // dismissProgress allows for.
    private CustomProgress mProgressDialog;

    // Intents with this action, and with ACTION_PICK_GOOGLE, are always limited to this app's own
    // package by setPackage.
    public static final String ACTION_LOGIN_SMS = "com.my.auth.LOGIN_SMS";

    public static final String ACTION_PICK_GOOGLE = "com.my.auth.PICK_GOOGLE_ACCOUNT";

    @Override
    @Analytics (name = "Login", type = Analytics.Type.VIEW)
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routing runs only on first creation; on recreation the sub-activity started before
        // already exists, and launching it again would open a duplicate.
        if (savedInstanceState == null) {
            String serviceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
            String accountType = getIntent().getStringExtra("mailru_accountType");
            String accountLogin = getIntent().getStringExtra("add_account_login");
            boolean isRegisterMycomActionAllowed = getIntent().getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false);
            // When both a service type and a login are given, that account's login starts
            // directly; otherwise the account type decides between a web view and the other cases.
            if (serviceType != null && accountLogin != null) {
                requestAddAccount(serviceType, accountType, accountLogin);
            } else if (needWebView(accountType)) {
                // Inside the web-view case, the OAUTH type goes to the Google flow and every other
                // type opens startWebView with that type.
                if (accountType.equals(Authenticator.Type.OAUTH.toString())) {
                    loginGoogle();
                } else {
                    startWebView(accountType);
                }
            } else {
                // An account type that needs no web view gets the generic login, because
                // getLoginActivityIntent maps "LOGIN_TO_OTHER_DOMAIN" to the plain LOGIN action.
                // With no type, the screen offers registration only if the extra asks for it, and
                // otherwise just shows the list.
                if(accountType != null) {
                    requestAddAccount("LOGIN_TO_OTHER_DOMAIN");
                } else if(isRegisterMycomActionAllowed){
                    startRegistrationActivity();
                }
            }
        }
        // The layout is set even when a sub-flow was launched above, so the chooser is ready when
        // the user returns to it.
        setContentView(R.layout.email_service_chooser_activity);
        initActionBar();
        EmailServicesView serviceList = (EmailServicesView) findViewById(R.id.email_services);
        // The adapter gets the services in XML order, and it gets this activity as the callback
        // that receives onServiceClick.
        serviceList.setAdapter(new EmailServicesAdapter(parse(), this));
        findViewById(R.id.add_account_container).setOnClickListener(mRegBtnClickListener);
        ImageView backgroundImageView = (ImageView) findViewById(R.id.picture_background);
        Drawable uiAttributesDrawable = FillAllBackgroundDrawable.getDefaultInstance(this);
        backgroundImageView.setImageDrawable(uiAttributesDrawable);
        // The map is empty, so only the event name is logged.
        Map<String, String> params = new LinkedHashMap<String, String>();
        AnalyticsLogger.getEventLogger().logEvent("Login_View", params);
    }

    @Override
    @Analytics (name = "Login", type = Analytics.Type.VIEW)
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Map<String, String> params = new LinkedHashMap<String, String>();
        AnalyticsLogger.getEventLogger().logEvent("Login_View", params);
    }

    protected void addLoginSuggestFragment(LoginSuggestFragment.LoginSuggestSettings settings) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LOGIN_SUGGESTS_FRAGMENT_TAG);
        // The fragment is added only when the settings enable Smart Lock or account manager
        // suggestions and no fragment already has the tag, so repeated calls never stack copies.
        if (settings != null && (settings.isSmartLockEnabled() || settings.isAccountManagerEnabled())) {
            if (fragment == null) {
                fragment = new LoginSuggestFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("settings", settings);
                fragment.setArguments(bundle);
                // commitAllowingStateLoss lets this run even after state was saved, and
                // executePendingTransactions attaches the fragment at once so a lookup by tag
                // finds it right away.
                getSupportFragmentManager().beginTransaction().add(R.id.email_service_chooser_container, fragment, LOGIN_SUGGESTS_FRAGMENT_TAG).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
    }

    @Override
    protected int getPreferredOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected boolean isRootScreen() {
        return true;
    }

    // Tapping the add-account area starts registration only when a connection exists; otherwise it
    // shows a short toast.
    private final View.OnClickListener mRegBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Util.hasInternetConnection(getApplicationContext())) {
                startRegistration();
                return;
            }
            Toast.makeText(getApplication(), R.string.registration_unavailable, Toast.LENGTH_SHORT).show();
        }
    };

    // Limiting the REGISTRATION action to this app's package means only its own activity handles
    // it, and the result comes back under REQUEST_ADD_NEW_MAILRU_ACCOUNT.
    private void startRegistration() {
        Intent intent = new Intent();
        intent.setAction("ru.pelraro.auth.REGISTRATION");
        String packageName = getApplicationContext().getPackageName();
        intent.setPackage(packageName);
        startActivityForResult(intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, getAccountAuthenticatorResponse()), REQUEST_ADD_NEW_MAILRU_ACCOUNT);
    }


    // Reads the list of offered services from the authorization_services XML resource
    private List<EmailServiceResources.MailServiceResources> parse() {
        List<EmailServiceResources.MailServiceResources> services = new ArrayList<EmailServiceResources.MailServiceResources>();
        XmlResourceParser xrp = getResources().getXml(R.xml.authorization_services);
        try {
            // Pull loop: it walks parser events until END_DOCUMENT, handles each "service" start
            // tag, and advances with next() at the bottom of every pass.
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    String name = xrp.getName();
                    LOG.d("tag name = " + name);
                    if (name.equals("service")) {
                        // A null namespace reads the plain "name" attribute with no namespace
                        // prefix.
                        final String valueAttrName = null;
                        // The attribute text must equal an enum constant name; valueOf throws
                        // IllegalArgumentException otherwise, and that exception is not caught
                        // here.
                        final EmailServiceResources.MailServiceResources mailService = EmailServiceResources.MailServiceResources.valueOf(xrp.getAttributeValue(valueAttrName, "name"));
                        services.add(mailService);
                    }

                }
                xrp.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The parser is closed after the loop whether it ended normally or through a caught
        // exception.
        xrp.close();
        return services;
    }

    @Override
    public void onServiceClick(EmailServiceResources.MailServiceResources service, int position) {
        onServiceClick(service);
    }

    @Analytics (name = "Login", type = Analytics.Type.ACTION,
            params = {@Analytics.Param (name = "Action", value = "SelectService") })
    private void onServiceClick(@Analytics.Param (name = "Name", value = "getService") EmailServiceResources.MailServiceResources service) {
        // MYCOM goes to SMS login and GOOGLE to the picker or OAuth. OUTLOOK and HOTMAIL share
        // Outlook OAuth, and every other service goes to the generic login with its getService()
        // string as the domain.
        switch (service) {
            case MYCOM:
                loginMyCom();
                break;
            case GOOGLE:
                loginGoogle();
                break;
            case OUTLOOK:
                loginOutlook();
                break;
            case HOTMAIL:
                loginOutlook();
                break;
            default:
                requestAddAccount(service.getService());
                break;
        }
        // The analytics event is logged after the flow is launched and records the service in its
        // string form.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("SelectService"));
        params.put("Name", String.valueOf(service));
        AnalyticsLogger.getEventLogger().logEvent("Login_Action", params);
    }

    // Protected so subclasses can change what MYCOM does; by default it is SMS login.
    protected void loginMyCom() {
        requestSmsLogin();
    }

    public void requestSmsLogin() {
        // Forwards this screen's own account type extra, which may be null, and marks the service
        // type so the login screen knows it is the MYCOM flow.
        String requestedDomain = getIntent().getStringExtra("mailru_accountType");
        Intent loginIntent = getMyComLoginIntent(requestedDomain, getPackageName());
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, getAccountAuthenticatorResponse());
        loginIntent.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_MYCOM_DOMAIN");
        startActivityForResult(loginIntent, REQUEST_ADD_ACCOUNT_FROM_CHOOSER);
    }

    // True only when the wrapper returns a non-empty array of "com.google" accounts; a null array
    // counts as none.
    boolean hasGoogleAccount() {
        Account[] accounts = Authenticator.getAccountManagerWrapper(getApplicationContext())
                .getAccountsByType("com.google");
        return accounts != null && accounts.length > 0;
    }

    // Hook for subclasses; by default the picker is shown whenever a Google account exists on the
    // device.
    protected boolean needShowGoogleAccountPicker() {
        return hasGoogleAccount();
    }

    private void loginGoogle() {
        LOG.d("loginGoogle()");
        // With Google accounts present, the user picks one through ACTION_PICK_GOOGLE; otherwise
        // OAuth starts with a null login and a null password.
        if (needShowGoogleAccountPicker()) {
            Intent intent = getPickGoogleAccountIntent(this);
            startActivityForResult(intent, REQUEST_SELECT_GOOGLE_ACCOUNT_FROM_CHOOSER);
        } else {
            startAuthenticate(null, null, Authenticator.Type.OAUTH);
        }
    }

    private void loginOutlook() {
        LOG.d("loginOutlook()");
        startAuthenticate(null, null, Authenticator.Type.OUTLOOK_OAUTH);
    }

    // Registration here means SMS login, and it is allowed only while a connection exists.
    public void startRegistrationActivity() {
        if (Util.hasInternetConnection(this)) {
            requestSmsLogin();
        } else {
            Toast.makeText(this, R.string.registration_no_internet_sign_up, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestAddAccount(String requestedDomain) {
        // The account type comes from the intent that launched this screen, not from the chosen
        // service.
        String mailruAccountType = getIntent().getStringExtra("mailru_accountType");
        Intent loginIntent = getLoginActivityIntent(requestedDomain, getPackageName(),
                mailruAccountType);
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                getAccountAuthenticatorResponse());
        loginIntent.putExtra("EMAIL_SERVICE_TYPE", requestedDomain);
        startActivityForResult(loginIntent, REQUEST_ADD_ACCOUNT_FROM_CHOOSER);
    }

    // Unlike the one-argument form, this passes the given account type and login along as extras
    // so the login screen can fill them in.
    void requestAddAccount(String requestedDomain, String accountType, String accountLogin) {
        Intent loginIntent = getLoginActivityIntent(requestedDomain, getPackageName(), accountType);
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, getAccountAuthenticatorResponse());
        loginIntent.putExtra("EMAIL_SERVICE_TYPE", requestedDomain);
        loginIntent.putExtra("mailru_accountType", accountType);
        loginIntent.putExtra("add_account_login", accountLogin);
        startActivityForResult(loginIntent, REQUEST_ADD_ACCOUNT_FROM_CHOOSER);
    }

    // Only "LOGIN_TO_MYCOM_DOMAIN" maps to the SMS intent; null or any other domain falls through
    // to the LOGIN action. For example, "LOGIN_TO_OTHER_DOMAIN" gives ru.pelraro.auth.LOGIN scoped
    // to packageName.
    static Intent getLoginActivityIntent(String requestedDomain, String packageName, String mailruAccountType) {
        Intent intent = null;
        if (requestedDomain != null) {
            if (requestedDomain.equals("LOGIN_TO_MYCOM_DOMAIN")) {
                intent = getMyComLoginIntent(mailruAccountType, packageName);
            }
        }
        if (intent == null) {
            intent = new Intent();
            intent.setAction("ru.pelraro.auth.LOGIN");
            intent.setPackage(packageName);
        }
        return intent;
    }

    // Copies the account type and login extras from the launching intent so the picker gets the
    // same context the chooser had.
    private Intent getPickGoogleAccountIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PICK_GOOGLE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, getAccountAuthenticatorResponse());
        intent.putExtra("mailru_accountType", getIntent().getStringExtra("mailru_accountType"));
        intent.putExtra("add_account_login", getIntent().getStringExtra("add_account_login"));
        return intent;
    }

    private static Intent getMyComLoginIntent(String mailruAccountType, String packageName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOGIN_SMS);
        intent.setPackage(packageName);
        intent.putExtra("mailru_accountType", mailruAccountType);
        return intent;
    }

    @Override
    public void onAuthSucceeded(final String mpop, final String securityTokens, Bundle options) {
        super.onAuthSucceeded(mpop, securityTokens, options);
    }

    @Override
    @Analytics (name = "Login", type = Analytics.Type.ERROR,
            params = {@Analytics.Param (name = "Error", value = "server_or_network_problem")})
    public void onAuthError(String message) {
        // A null message falls back to the generic network error string; either way the progress
        // dialog is closed first.
        LOG.d("onAuthError()");
        dismissProgress();
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Error", String.valueOf("server_or_network_problem"));
        AnalyticsLogger.getEventLogger().logEvent("Login_Error", params);
    }

    @Override
    @Analytics (name = "Login", type = Analytics.Type.ERROR,
            params = {@Analytics.Param (name = "Error", value = "invalid_login_or_password")})
    public void onAuthFailed() {
        LOG.d("onAuthFailed()");
        // Wrong credentials get a fixed error toast and a "Login_Error" event, whose parameter
        // differs from the one in onAuthError.
        dismissProgress();
        Toast.makeText(this, R.string.mapp_err_auth, Toast.LENGTH_LONG).show();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Error", String.valueOf("invalid_login_or_password"));
        AnalyticsLogger.getEventLogger().logEvent("Login_Error", params);
    }

    @Override
    public void onAuthStarted() {
        showAuthProgress();
    }

    // Left empty; the dialog is closed by the error, failure and cancel callbacks or by onStop.
    @Override
    public void onAuthCompleted() {
    }

    @Override
    public void onAuthCancelled() {
        dismissProgress();
    }

    // The three mail server settings callbacks below are empty in this class.
    @Override
    public void onNeedSendMailServerSettings(boolean isMopCaptchaEnable) {

    }

    @Override
    public void onSendMailServerSettingsSuccess() {

    }

    @Override
    public void onSendMailServerSettingsFail(int statusCode, String httpStatusMsg, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields) {

    }

    @Override
    public String getAccountType() {
        return getAuthDelegate().getAccountType();
    }

    // The cancel listener only logs; cancelling the dialog does not stop the auth request.
    private void showAuthProgress() {
        mProgressDialog = new CustomProgress(this);
        mProgressDialog.getTextView().setText(R.string.progress_auth);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LOG.d("Auth cancelled");
            }
        });
        mProgressDialog.show();
    }

    @Override
    public void dismissProgress() {
        // Guarded so a call with no dialog, or with one already dismissed, does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK for any of the four add-account codes passes success on and closes the
        // chooser; a cancel for those codes falls through to the fragment branch.
        if ((requestCode == REQUEST_SELECT_GOOGLE_ACCOUNT_FROM_CHOOSER || requestCode == REQUEST_ADD_ACCOUNT_FROM_CHOOSER || requestCode == REQUEST_ADD_NEW_MYCOM || requestCode == REQUEST_ADD_NEW_MAILRU_ACCOUNT) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_MY_COM_TUTORIAL && resultCode == RESULT_OK) {
            requestSmsLogin();
        } else {
            // The fragment is absent when addLoginSuggestFragment never added it, and then the
            // result is dropped.
            LoginSuggestFragment fragment = (LoginSuggestFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_SUGGESTS_FRAGMENT_TAG);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onStop() {
        // The dialog is dismissed before super.onStop so its window does not stay attached after
        // the activity leaves the screen.
        dismissProgress();
        super.onStop();
    }

    @Override
    public void swithToAccount(String login) {
        LOG.d("swithToAccount " + login);
        super.swithToAccount(login);
    }

    @Override
    public String getFlurryFrom() {
        return "SelectService";
    }

}
