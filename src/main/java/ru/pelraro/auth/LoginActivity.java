/*
 * Drives an abstract login screen that collects an email login and password, checks them, and
 * starts authentication through the base activity or, when the server asks for it, through a
 * manual mail server settings form with an optional captcha. login() snapshots the fields into
 * mLogin and mPassword, then requestAuthorization either calls startAuthenticate or, while
 * mailServerParameters is non-null, hands the filled parameters to the fragment tagged
 * LOGIN_FRAGMENT. The fragment and captcha callbacks below toggle the settings form, captcha,
 * progress dialog and error text in response. setParamsFromExtra must run before showAuthView,
 * because most view setup reads mEmailServiceType. The editor action listener that starts login
 * sits on one field at a time and is moved by updateOnEditorActionListener whenever visibility
 * changes or an attempt ends.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.pelraro.Authenticator.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.registration.Statistic;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.CustomProgress;
import ru.pelraro.registration.ui.LoadCaptchaTask;
import ru.pelraro.registration.ui.UnknowDomainRequestErrors;
import ru.pelraro.uikit.dialog.AlertDialog;
import ru.pelraro.uikit.utils.TouchAreaUtil;
import ru.pelraro.uikit.view.FillAllBackgroundDrawable;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.Util;
import ru.pelraro.widget.DefaultValueEditText;
import ru.pelraro.widget.DomainSuggestionsAdapter;
import ru.pelraro.widget.RegView;

/**
 * Implements the fragment's auth and SMS callbacks, the captcha loader callback and the domains
 * dialog item listener, so each of those components reports back through methods of this activity.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "LoginActivity")
public abstract class LoginActivity extends BaseAuthActivity<AuthDelegate> implements MailLoginFragment.MailAuthFragmentCallback,
        LoadCaptchaTask.LoadCaptchaCallback, MailLoginFragment.SmsAuthCallback, DomainsDialog.OnDomainItemClickListener {

    private static final Log LOG = Log.getLog(LoginActivity.class);

    /**
     * Request code checked in onActivityResult; only a RESULT_OK reply to this code closes the
     * login screen.
     */
    public static final int REQUEST_REGISTRATION = 1;
    /**
     * Both bounds are exclusive in isPortValid, so the accepted range is 1 to 65535; 0, 65536 and
     * the -1 returned for unparsable text are all rejected.
     */
    private static final int MIN_VALID_PORT = 0;
    private static final int MAX_VALID_PORT = 65536;

    private CustomProgress mProgressDialog;
    private AutoCompleteTextView mLoginView;
    private EmailSuggestionsAdapter mEmailSuggestionsAdapter;
    private DomainSuggestionsAdapter mDomainSuggestionsAdapter;
    private TextView mErrorAuthView;
    private EditText mPasswordView;
    /**
     * Snapshot of the login taken at the last attempt, not the live field text;
     * requestAuthorization, onNeedSendMailServerSettings and setServerParametersFromViews all read
     * this value.
     */
    private String mLogin;
    /**
     * Password snapshot paired with mLogin; requestAuthorization sets it to null for non-default
     * account types.
     */
    private String mPassword;
    /**
     * Non-null only while the manual server settings form is in use: created in
     * onNeedSendMailServerSettings and set to null on settings success, and its presence makes
     * requestAuthorization send settings instead of authenticating.
     */
    private MailServerParameters mailServerParameters;
    private LoadCaptchaTask mLoadCaptchaTask;
    private View mDomainSettingsView;
    private TextView mDomainSettingsErrorView;

    private RadioGroup mProtocolView;
    private DefaultValueEditText mIncomingHostView;
    private DefaultValueEditText mIncomingPortView;
    private RadioGroup mIncomingSslView;

    private DefaultValueEditText mOutgoingHostView;
    private DefaultValueEditText mOutgoingPortView;
    private RadioGroup mOutgoingSslView;

    private EditText mCaptchaEditText;
    private String mLoginExtra;
    /**
     * Set to true once the server accepts manual settings and never reset in this class, so every
     * later onAuthSucceeded logs the manual settings success event.
     */
    private boolean mSendMailServerSettingsSuccess;

    /**
     * Resolved in setParamsFromExtra; showAuthView, setViewListeners and getEmailSuggestions read
     * it, so it must be set before the view is built.
     */
    private EmailServiceResources.MailServiceResources mEmailServiceType;

    private AdapterView.OnItemClickListener mEmailSuggestionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picking a saved address completes the login, so focus moves straight to the password
            // field.
            mPasswordView.requestFocus();
        }
    };

    private CompoundButton.OnCheckedChangeListener showPasswordListener = new CompoundButton.OnCheckedChangeListener() {
        @Analytics(name = "Login", type = Analytics.Type.ACTION, params = {@Analytics.Param(name = "Action", value = "View_Password")})
        @Override
        public void onCheckedChanged(CompoundButton buttonView, @Analytics.Param(name = "State") boolean isChecked) {
            // The caret position is read before the transformation swap and restored after it, so
            // the cursor stays where the user left it; a null transformation shows the password as
            // plain text.
            int selectIndex = mPasswordView.getSelectionStart();
            mPasswordView.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            mPasswordView.setSelection(selectIndex);
            // The map repeats by hand the action and state named in the @Analytics annotation
            // above.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("Action", "View_Password");
            map.put("State", String.valueOf(isChecked));
            AnalyticsLogger.getEventLogger().logEvent("Login_Action", map);
        }
    };

    private View.OnClickListener mRefreshCaptchaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each refresh starts a new captcha load task, replacing the one held in
            // mLoadCaptchaTask.
            startLoadCaptcha();
        }
    };

    private RadioGroup.OnCheckedChangeListener mDomainRadioButtonsListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any change of protocol or SSL choice recomputes the default host and port hints of
            // the settings form.
            updateDefaultDomainSettings();
        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            // IME_NULL is what a hardware Enter key sends, so Enter as well as the Done and Next
            // actions all start a login.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                // Detaches itself before logging in so a repeated IME action cannot start a second
                // login. It is attached again only when updateOnEditorActionListener runs, on a
                // domain settings or captcha visibility change or after a failed login.
                v.setOnEditorActionListener(null);
                login();
                handled = true;
            }
            // Other actions return false so the text view still applies its own default handling.
            return handled;
        }
    };

    public EmailServiceResources.MailServiceResources getMailServiceResource() {
        return mEmailServiceType;
    }

    protected void setParamsFromExtra() {
        // The extra is optional; when it is absent or empty, setExtraLogin leaves the login field
        // untouched.
        mLoginExtra = getIntent().getStringExtra("add_account_login");
        String emailServiceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
        // The raw extra string is resolved together with the delegate's account type; the same raw
        // string, possibly null, is also passed on to setEmailServiceType.
        mEmailServiceType = EmailServiceResources.MailServiceResources.fromString(emailServiceType, getAuthDelegate().getAccountType());
        setEmailServiceType(emailServiceType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Credentials are checked first, then the extras are read, and only then is the view
        // built, because showAuthView depends on mEmailServiceType.
        checkCredentials();
        setParamsFromExtra();
        showAuthView();
        initActionBar();
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps the progress dialog from staying attached once the activity is no
        // longer visible.
        dismissProgress();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful registration counts as a finished login, so this activity passes RESULT_OK
        // to its own caller and closes; any other result leaves the login screen open.
        if (requestCode == REQUEST_REGISTRATION && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void dismissProgress() {
        // mProgressDialog stays null until showAuthProgress first runs, and the isShowing check
        // skips a dialog that is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void showAuthView() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.authorization, null);
        initLoginView(v);
        // The suggestion list is computed once from device accounts; LoginTextWatcher switches the
        // adapter back to this same instance whenever the text has no '@'.
        String[] suggestions = getEmailSuggestions();

        mEmailSuggestionsAdapter = new EmailSuggestionsAdapter(this, suggestions);
        mLoginView.setAdapter(mEmailSuggestionsAdapter);
        mLoginView.setOnItemClickListener(mEmailSuggestionClickListener);

        mErrorAuthView = (TextView) v.findViewById(R.id.error_login);
        mPasswordView = (EditText) v.findViewById(R.id.password);

        setPasswordInputFilters();
        // At this point the captcha and outgoing port fields are still null, since they are looked
        // up after setContentView, so the editor action listener lands on the password field.
        updateOnEditorActionListener();
        setViewListeners(v);

        // The logo replaces the text title only for services whose resource enables it.
        if (mEmailServiceType.showLogo()) {
            setEmailServiceLogoImageView(v, mEmailServiceType.getLogoResourceId());
        }

        setContentView(v);
        setBackground();
        initDomainSettingsViews();
        initCaptchaViews();
        setRestorePwdViewEnabled();
        // Runs last so a login passed in the intent can fill the field and move focus to the
        // password.
        setExtraLogin();
    }

    private void initLoginView(View v) {
        mLoginView = (AutoCompleteTextView) v.findViewById(R.id.login);
        // Positions and sizes the suggestion dropdown from dimension resources rather than letting
        // it follow the field width.
        mLoginView.setDropDownHorizontalOffset(getResources().getDimensionPixelOffset(R.dimen.login_suggestions_dropdown_offset));
        mLoginView.setDropDownWidth(getResources().getDimensionPixelOffset(R.dimen.drop_down_item_width));
    }

    private void setBackground() {
        ImageView imageView = (ImageView) findViewById(R.id.picture_background);
        Drawable drawable = FillAllBackgroundDrawable.getDefaultInstance(this);
        imageView.setImageDrawable(drawable);
    }

    /**
     * The Cyrillic filter comes first, so rejected text is dropped before the length limit is
     * applied.
     */
    private void setPasswordInputFilters() {
        InputFilter cyrillicFilter = new CyrillicFilter();
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length));
        InputFilter[] inputFilters = {cyrillicFilter, lengthFilter};
        mPasswordView.setFilters(inputFilters);
    }

    /**
     * Rejects a whole inserted chunk when any of its characters lies in the ranges а to я or А to
     * Я; returning "" drops the chunk, while null keeps it unchanged, as the InputFilter contract
     * defines. Pasting "abcд" therefore inserts nothing, not just "abc", and the alert opens on
     * every such attempt.
     */
    private class CyrillicFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = null;
            // Only the newly inserted range start to end is scanned; text already in the field is
            // never re-checked.
            for (int currentIndex = start; currentIndex < end; currentIndex ++) {
                Character currentChar = source.charAt(currentIndex);
                if (((currentChar >= 'а' && currentChar <= 'я') || (currentChar >= 'А' && currentChar <= 'Я'))) {
                    showDialog();
                    result = "";
                    break;
                }
            }
            return result;
        }

        /**
         * The dialog cannot be cancelled by back or an outside tap; its single OK button has an
         * empty listener, so pressing it just closes the dialog.
         */
        private void showDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            final AlertDialog dialog = builder._create();
            dialog.setMessage(getString(R.string.mapp_russian_letters_password_alert));
            dialog.setTitle(R.string.mapp_password);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    private void setRestorePwdViewEnabled() {
        // The default form never forces the restore link hidden; only the service check decides.
        setRestorePwdViewEnabled(false);
    }

    /**
     * The link shows only when the service name equals that of the MAILRU resource and
     * forceDismiss is false; showDomainSettingsView passes its visible flag here, so an open
     * settings form hides the link for every service.
     */
    private void setRestorePwdViewEnabled(boolean forceDismiss) {
        String accountType = getMailServiceResource().getService();
        boolean isRestorePwdEnabled = EmailServiceResources.MailServiceResources.MAILRU.getService().equals(accountType);
        View restorePassword = findViewById(R.id.restore_password);
        restorePassword.setVisibility(isRestorePwdEnabled && !forceDismiss ? View.VISIBLE : View.GONE);
    }

    private void setViewListeners(View root) {
        View showPasswordCheckbox = root.findViewById(R.id.password_show);
        // The show-password checkbox is optional in the layout, so its listener is attached only
        // when it exists.
        if (showPasswordCheckbox != null) {
            CheckBox pwdCheckBox = (CheckBox) showPasswordCheckbox;
            pwdCheckBox.setOnCheckedChangeListener(showPasswordListener);
        }

        // Domain suggestions after '@' are wired in only for services that show the domains panel;
        // others keep the saved address suggestions.
        if (mEmailServiceType.showDomainsPanel()) {
            mLoginView.addTextChangedListener(new LoginTextWatcher());
        }

        mLoginView.setOnFocusChangeListener(new LoginFocusListener());

        // Password focus changes only feed analytics; they have no effect on the login flow.
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Analytics(name = "Login", type = Analytics.Type.ACTION, params = {@Analytics.Param(name = "Action", value = "Focus_Password")})
            @Override
            public void onFocusChange(View v, @Analytics.Param(name = "State") boolean hasFocus) {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("Action", "Focus_Password");
                map.put("State", String.valueOf(hasFocus));
                AnalyticsLogger.getEventLogger().logEvent("Login_Action", map);
            }
        });

        View restorePassword = root.findViewById(R.id.restore_password);
        restorePassword.setOnClickListener(new RestorePasswordButtonClickListener());

        View signIn = root.findViewById(R.id.sign_in);
        signIn.setOnClickListener(new LoginButtonClickListener());
    }

    /**
     * Opens the restore page in a browser as a new task; when no activity can handle the link, a
     * toast is shown instead, and the analytics event is logged in both cases.
     */
    private class RestorePasswordButtonClickListener implements View.OnClickListener {
        @Analytics(name = "Login", type = Analytics.Type.ACTION, params = {@Analytics.Param(name = "Action", value = "RestorePassword")})
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.restore_password_url)));
            try {
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                LOG.e("error", e);
                Toast.makeText(getApplicationContext(), R.string.no_browser_to_open_link, Toast.LENGTH_SHORT).show();
            }
            Map<String, String> map = new LinkedHashMap<>();
            map.put("Action", "RestorePassword");
            AnalyticsLogger.getEventLogger().logEvent("Login_Action", map);
        }
    }

    private class LoginButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            login();
        }
    }

    /**
     * Uses the window token of the focused view; with no focused view the keyboard is left as it
     * is.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clears the listener from all three candidate fields, then attaches it to exactly one, by
     * priority: a shown captcha field, then a shown outgoing port field, then a visible password
     * field, so the IME action on the last field of the form submits. isShown also requires every
     * ancestor to be visible, so a field inside a hidden layout is skipped, while the password
     * field is judged by its own visibility only.
     */
    private void updateOnEditorActionListener() {
        if (mCaptchaEditText != null) {
            mCaptchaEditText.setOnEditorActionListener(null);
        }

        if (mOutgoingPortView != null) {
            mOutgoingPortView.setOnEditorActionListener(null);
        }

        if (mPasswordView != null) {
            mPasswordView.setOnEditorActionListener(null);
        }

        if (mCaptchaEditText != null && mCaptchaEditText.isShown()) {
            mCaptchaEditText.setOnEditorActionListener(mOnEditorActionListener);
        } else if (mOutgoingPortView != null && mOutgoingPortView.isShown()) {
            mOutgoingPortView.setOnEditorActionListener(mOnEditorActionListener);
        } else if (mPasswordView != null && mPasswordView.getVisibility() == View.VISIBLE) {
            mPasswordView.setOnEditorActionListener(mOnEditorActionListener);
        }
    }

    private void initCaptchaViews() {
        mCaptchaEditText = (EditText) findViewById(R.id.captcha_code);
        // The refresh button reloads the captcha image without touching the rest of the form.
        findViewById(R.id.captcha_refresh_button).setOnClickListener(mRefreshCaptchaListener);
    }

    private void initDomainSettingsViews() {
        mDomainSettingsView = findViewById(R.id.domain_settings);
        mDomainSettingsErrorView = (TextView) mDomainSettingsView.findViewById(R.id.domain_settings_error);
        mProtocolView = (RadioGroup) mDomainSettingsView.findViewById(R.id.protocol);
        // All three radio groups share one listener, so any change recomputes every default host
        // and port hint.
        mProtocolView.setOnCheckedChangeListener(mDomainRadioButtonsListener);

        mIncomingHostView = (DefaultValueEditText) mDomainSettingsView.findViewById(R.id.incoming_host);
        mIncomingPortView = (DefaultValueEditText) mDomainSettingsView.findViewById(R.id.incoming_port);
        mIncomingSslView = (RadioGroup) mDomainSettingsView.findViewById(R.id.incoming_ssl);
        mIncomingSslView.setOnCheckedChangeListener(mDomainRadioButtonsListener);

        mOutgoingHostView = (DefaultValueEditText) mDomainSettingsView.findViewById(R.id.outgoing_host);
        mOutgoingPortView = (DefaultValueEditText) mDomainSettingsView.findViewById(R.id.outgoing_port);
        mOutgoingSslView = (RadioGroup) mDomainSettingsView.findViewById(R.id.outgoing_ssl);
        mOutgoingSslView.setOnCheckedChangeListener(mDomainRadioButtonsListener);

        expandsRadioButtonsTouchArea();
    }

    /**
     * Widens the touch area of each protocol and SSL radio button by the right margin dimension,
     * so taps next to a button still select it.
     */
    private void expandsRadioButtonsTouchArea() {
        int padding = (int) getResources().getDimension(R.dimen.domain_settings_radio_button_right_margin);
        TouchAreaUtil.expandTouchArea(mDomainSettingsView.findViewById(R.id.protocol_pop), padding);
        TouchAreaUtil.expandTouchArea(mDomainSettingsView.findViewById(R.id.protocol_imap), padding);
        TouchAreaUtil.expandTouchArea(mDomainSettingsView.findViewById(R.id.incoming_ssl_on), padding);
        TouchAreaUtil.expandTouchArea(mDomainSettingsView.findViewById(R.id.incoming_ssl_off), padding);
        TouchAreaUtil.expandTouchArea(mDomainSettingsView.findViewById(R.id.outgoing_ssl_on), padding);
        TouchAreaUtil.expandTouchArea(mDomainSettingsView.findViewById(R.id.outgoing_ssl_off), padding);
    }

    public void showDomainSettingsView(boolean visible) {
        // For the EXCHANGE service, opening the form preselects the active sync protocol, which
        // through the radio listener also switches the form to its active sync layout.
        mDomainSettingsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && mEmailServiceType.equals(EmailServiceResources.MailServiceResources.EXCHANGE)) {
            mProtocolView.check(R.id.protocol_active_sync);
        }

        View restorePassword = findViewById(R.id.restore_password);
        if (restorePassword != null) {
            // This is only a first pass; setRestorePwdViewEnabled at the end of the method applies
            // the service rule and decides the final visibility.
            restorePassword.setVisibility(visible? View.GONE : View.VISIBLE);
        }

        // Called after the visibility change so that isShown reflects the new state and the editor
        // action moves to or away from the outgoing port field.
        updateOnEditorActionListener();
        updateDefaultDomainSettings();
        scrollToDomainSettingsTop();
        setRestorePwdViewEnabled(visible);
    }

    public void showCaptchaView(boolean visible) {
        // The captcha image, code field and divider are toggled together; needCaptcha reads the
        // code layout's visibility as the only record of whether a captcha is required.
        findViewById(R.id.captcha_image_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.captcha_code_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.captcha_divider).setVisibility(visible ? View.VISIBLE : View.GONE);
        updateOnEditorActionListener();
        if (visible) {
            // Showing the captcha clears any old code, focuses the field and fetches a fresh
            // image, since a previous code would not match the new image.
            mCaptchaEditText.setText("");
            mCaptchaEditText.requestFocus();
            startLoadCaptcha();
        }
    }

    /**
     * No separate flag is kept; the captcha counts as required exactly while its code layout is
     * visible.
     */
    private boolean needCaptcha() {
        return findViewById(R.id.captcha_code_layout).getVisibility() == View.VISIBLE;
    }

    /**
     * Switches the settings form between its IMAP or POP3 layout and its active sync layout:
     * active sync hides the incoming port and every outgoing server row, shows the separate active
     * sync login field, and renames the incoming host title from host to server.
     */
    private void setProtocolControls(boolean isActiveSync) {
        int[] imapViewIds = {
                R.id.incoming_port_layout,
                R.id.divider3,
                R.id.incoming_server,

                R.id.outgoing_server,
                R.id.divider6,
                R.id.outgoing_host_layout,
                R.id.divider7,
                R.id.outgoing_port_layout,
                R.id.divider8,
                R.id.outgoing_ssl_layout,
        };

        int[] activeSyncIds = {
                R.id.active_sync_login,
                R.id.divider2,
        };

        int imapViewIdsVisible = isActiveSync ? View.GONE : View.VISIBLE;
        int activeSyncVisible = isActiveSync ? View.VISIBLE : View.GONE;

        // This divider may be absent from a layout, so it is null-checked, unlike the views in the
        // two id arrays.
        View divider = findViewById(R.id.active_sync_login_divider);
        if (divider != null) {
            divider.setVisibility(activeSyncVisible);
        }

        for (int rId : imapViewIds) {
            mDomainSettingsView.findViewById(rId).setVisibility(imapViewIdsVisible);
        }

        for (int rId : activeSyncIds) {
            findViewById(rId).setVisibility(activeSyncVisible);
        }

        int textResId = isActiveSync ? R.string.server : R.string.host;
        ((RegView) mDomainSettingsView.findViewById(R.id.incoming_host_layout))
                .setTitleText(getString(textResId));

        // A resource flag decides whether the login field shows a domain-select drawable on its
        // right while active sync is chosen; with the flag off the drawables are left unchanged.
        boolean showRightDrawable = getResources().getBoolean(R.bool.show_right_login_drawable_for_exchange);
        if (showRightDrawable) {
            ((EditText) findViewById(R.id.login)).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    isActiveSync? R.drawable.mail_app_domain_select : 0,
                    0);
        }
    }

    private void updateDefaultDomainSettings() {
        Protocol incomingProtocol = Protocol.getByRadioButton(mProtocolView.getCheckedRadioButtonId());
        setProtocolControls(incomingProtocol.equals(Protocol.ACTYVE_SYNC));
        boolean incomingSsl = mIncomingSslView.getCheckedRadioButtonId() == R.id.incoming_ssl_on;
        // getLogin reads the live field, so the hints follow the current text rather than the
        // mLogin snapshot.
        mIncomingHostView.setDefaultValue(incomingProtocol.getDefaultHost(getLogin()));
        mIncomingPortView.setDefaultValue(String.valueOf(incomingProtocol.getDefaultPort(incomingSsl)));
        if (!incomingProtocol.equals(Protocol.ACTYVE_SYNC)) {
            boolean outgoingSsl = mOutgoingSslView.getCheckedRadioButtonId() == R.id.outgoing_ssl_on;
            mOutgoingHostView.setDefaultValue(Protocol.SMTP.getDefaultHost(getLogin()));
            mOutgoingPortView.setDefaultValue(String.valueOf(Protocol.SMTP.getDefaultPort(outgoingSsl)));
        }
    }

    public TextView getErrorAuthView() {
        return mErrorAuthView;
    }

    /**
     * Replacing this view redirects where showAuthError and startMailAuth write and hide the
     * error.
     */
    public void setErrorAuthView(TextView mErrorAuthView) {
        this.mErrorAuthView = mErrorAuthView;
    }

    public EditText getPasswordView() {
        return mPasswordView;
    }

    public void setPasswordView(EditText mPasswordView) {
        this.mPasswordView = mPasswordView;
    }

    @Override
    public void onSmsCodeSendSuccess(int delta, int attempts, String phone) {
        dismissProgress();
    }

    @Override
    public void onSmsCodeSendFail(int code, int messageId, Bundle parameters) {
        dismissProgress();
        // messageId is a string resource id supplied by the caller and is shown directly as the
        // toast text.
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /* mail server parameters */

    private MailServerParameters.INCOMING_SERVER_TYPE getProtocol() {
        // Maps the checked protocol radio to the request's server type; active sync maps to
        // EXCHANGE.
        Protocol incomingProtocol = Protocol.getByRadioButton(mProtocolView.getCheckedRadioButtonId());
        return incomingProtocol.getMailServerParametersType();
    }

    private String getIncomingHost() {
        return mIncomingHostView.getText().toString();
    }

    /**
     * Returns -1 for empty or non-numeric text, for example "" or "abc"; -1 then fails
     * isPortValid. Numeric text out of range, such as "99999", parses and is rejected there
     * instead.
     */
    private int getIncomingPort() {
        int port = -1;
        try {
            port = Integer.parseInt(mIncomingPortView.getText().toString());
        } catch (NumberFormatException e) {
        }
        return port;
    }

    private boolean incomingSsl() {
        return mIncomingSslView.getCheckedRadioButtonId() == R.id.incoming_ssl_on;
    }

    private String getOutgoingHost() {
        return mOutgoingHostView.getText().toString();
    }

    /**
     * Same parsing rule as getIncomingPort: -1 for anything that is not an integer.
     */
    private int getOutgoingPort() {
        int port = -1;
        try {
            port = Integer.parseInt(mOutgoingPortView.getText().toString());
        } catch (NumberFormatException e) {
        }
        return port;
    }

    private boolean outgoingSsl() {
        return mOutgoingSslView.getCheckedRadioButtonId() == R.id.outgoing_ssl_on;
    }

    /**
     * Has an effect only when the layout holds the logo image view; then the text title is hidden
     * and the image title shown, each only if present.
     */
    protected static void setEmailServiceLogoImageView(View v, int resId) {
        ImageView image = (ImageView) v.findViewById(R.id.email_service_logo_imageview);
        if (image != null) {
            image.setImageResource(resId);
            View textLayout = v.findViewById(R.id.login_title_text_layout);
            if (textLayout != null) {
                textLayout.setVisibility(View.GONE);
            }

            View imageView = v.findViewById(R.id.login_title_image_layout);
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs only when the domain adapter is not already set, so typing after '@' does not rebuild
     * it. The local part is the text before the first '@': "john@" splits to ["john"], because
     * trailing empty pieces are dropped, and a bare "@" splits to an empty array, which leaves
     * potentialLogin as "".
     */
    protected void showDomainsSuggestions() {
        if (mLoginView.getAdapter() != mDomainSuggestionsAdapter) {
            String[] splitResult = mLoginView.getEditableText().toString().split("@");
            String potentialLogin = "";
            if (splitResult.length > 0) {
                potentialLogin = splitResult[0];
            }

            mDomainSuggestionsAdapter = new DomainSuggestionsAdapter(getApplication(), potentialLogin, mEmailServiceType);
            mLoginView.setAdapter(mDomainSuggestionsAdapter);

            // The item click listener is swapped together with the adapter, so a click is
            // interpreted as a domain and not as a saved address.
            AdapterView.OnItemClickListener clickListener = new DomainSuggestionsClickListener();
            mLoginView.setOnItemClickListener(clickListener);
        }
    }

    private class DomainSuggestionsClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onDomainClick(position);
        }
    }

    /**
     * Long addresses are shortened in the middle, so both the start of the name and the domain
     * stay readable in the dropdown.
     */
    private static class EmailSuggestionsAdapter extends ArrayAdapter<String> {

        public EmailSuggestionsAdapter(Context context, String[] suggestions) {
            super(context, android.R.layout.simple_spinner_dropdown_item, suggestions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            return view;
        }
    }

    private void setExtraLogin() {
        // A login passed in the intent fills the field, and focus goes straight to the password.
        if (!TextUtils.isEmpty(mLoginExtra)) {
            fillLoginViewFromExtra();
            mPasswordView.requestFocus();
        }
    }

    protected void fillLoginViewFromExtra() {
        if (!TextUtils.isEmpty(mLoginExtra)) {
            mLoginView.setText(mLoginExtra.trim());
        }
    }

    private void showAuthError(String errorMessage) {
        // Besides showing the message, this clears the password and reattaches the editor action
        // listener that the IME handler removed, so the user can type a new password and submit
        // again.
        mErrorAuthView.setText(errorMessage);
        mErrorAuthView.setVisibility(View.VISIBLE);
        mPasswordView.setText("");
        updateOnEditorActionListener();
    }

    private boolean hasInternetConnection() {
        // Shows the reconnect toast itself, so callers only need to branch on the returned result.
        boolean connected = true;
        if (!Util.hasInternetConnection(this)) {
            Toast.makeText(this,
                    R.string.mapp_restore_inet,
                    Toast.LENGTH_LONG)
                    .show();
            connected = false;
        }
        return connected;
    }

    protected void startMailAuth() {
        // A previous error message is hidden before each new request.
        mErrorAuthView.setVisibility(View.GONE);
        requestAuthorization();
    }

    protected void requestAuthorization() {
        // The account type is derived from the mLogin snapshot, not from the live field.
        Authenticator.Type type = Authenticator.getAccountType(mLogin, null);

        // An SMS-type login under this one account type shows a toast pointing elsewhere and
        // closes the screen without authenticating.
        if (type == Authenticator.Type.SMS && getAuthDelegate().getAccountType().equals(Authenticator.ValidAccountTypes.MY_COM.getValue())) {
            Toast.makeText(this, getString(R.string.go_to_my_com_auth), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // OUTLOOK_OAUTH is handled here like a plain password login.
            if (type == Authenticator.Type.OUTLOOK_OAUTH) {
                type = Authenticator.Type.DEFAULT;
            }

            // Every non-default type authenticates without a password, so both the field and the
            // snapshot are cleared before the request.
            if (type != Authenticator.Type.DEFAULT) {
                mPasswordView.setText("");
                mPassword = null;
            }

            // While manual settings are pending, the attempt resends the settings form instead of
            // authenticating directly.
            if (mailServerParameters != null) {
                sendMailServerSettings();
            } else {
                startAuthenticate(mLogin, mPassword, type);
            }

            Account[] accounts =
                    Authenticator.getAccountManagerWrapper(getApplicationContext()).getAccountsByType(getAuthDelegate().getAccountType());
            // Records enter type 3 when accounts of the delegate's type already exist on the
            // device, and 2 when this is the first one.
            Statistic.setEnterType(PreferenceManager.getDefaultSharedPreferences(this), accounts.length > 0 ? 3 : 2);
        }
    }

    protected void showAuthProgress() {
        // The dialog is built once and reused; cancelling it by the user runs
        // authProgressDialogCancelled, which by default clears the password.
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgress(this);
            mProgressDialog.getTextView().setText(R.string.progress_auth);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LOG.d("Auth cancelled");
                    authProgressDialogCancelled();
                }
            });
        }
        mProgressDialog.show();
    }

    protected void authProgressDialogCancelled() {
        mPasswordView.setText("");
    }

    @Analytics(name = "Login", type = Analytics.Type.ACTION, params = {@Analytics.Param(name = "Action", value = "Check")})
    private void login() {
        // Both values are snapshot here and read again inside isUserDataValid, which sets them
        // once more from the same fields.
        mLogin = getLogin();
        mPassword = mPasswordView.getEditableText().toString();
        if (isUserDataValid()) {
            // Without a connection the listener is reattached, because the IME handler detached it
            // before calling this method and no auth callback will come to restore it.
            if (hasInternetConnection()) {
                hideKeyboard();
                startMailAuth();
            } else {
                updateOnEditorActionListener();
            }
        } else {
            onLoginError();
        }
        // The Check event is logged on every attempt, whether it passed validation or not.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", "Check");
        AnalyticsLogger.getEventLogger().logEvent("Login_Action", map);
    }

    @Analytics(name = "Login", type = Analytics.Type.ERROR, params = {@Analytics.Param(name = "Error", value = "Error"),
            @Analytics.Param(name = "Domain_name", getter = "getDomain")})
    private void onLoginError() {
        // The editor action listener is restored, since an invalid entry sent through the keyboard
        // has already detached it.
        updateOnEditorActionListener();
        Toast.makeText(this, getInvalidLoginText(), Toast.LENGTH_LONG).show();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", "Error");
        map.put("Domain_name", String.valueOf(getDomain()));
        AnalyticsLogger.getEventLogger().logEvent("Login_Error", map);
    }

    /**
     * The message is chosen by the service matched from the login text, so a login on another
     * service's domain shows that service's wording.
     */
    private int getInvalidLoginText() {
        EmailServiceResources.MailServiceResources mailService = EmailServiceResources.MailServiceResources.fromAccount(getLogin());
        return mailService.getInvalidLoginTextId();
    }

    protected String getLogin() {
        return mLoginView.getText().toString().toLowerCase(Locale.ROOT).trim();
    }

    @Analytics(name = "Login", type = Analytics.Type.ERROR, params = {@Analytics.Param(name = "Error", value = "invalid_login_or_password"),
            @Analytics.Param(name = "Domain_name", getter = "getDomain")})
    public void onBadAuth() {
        // Reuses the invalid-login text chosen from the login's domain, and showAuthError also
        // clears the password.
        showAuthError(getResources().getString(getInvalidLoginText()));
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", "invalid_login_or_password");
        map.put("Domain_name", String.valueOf(getDomain()));
        AnalyticsLogger.getEventLogger().logEvent("Login_Error", map);
    }

    /**
     * Besides checking, this refreshes the mLogin and mPassword snapshots; onDomainClick and
     * LoginFocusListener rely on that side effect before calling login.
     */
    private boolean isUserDataValid() {
        mLogin = getLogin();
        mPassword = mPasswordView.getText().toString();
        return Authenticator.isUserDataValid(mLogin, mPassword);
    }

    /* captcha callbacks */

    @Override
    public void loadCaptchaSuccess(String cookie) {
        // The cookie is kept only while manual settings are pending; otherwise it is discarded.
        if (mailServerParameters != null) {
            mailServerParameters.setMrcuCookie(cookie);
        }
    }

    @Override
    public void loadCaptchaFail() {
        Toast.makeText(this, getString(R.string.authenticator_network_error), Toast.LENGTH_LONG).show();
    }

    public String getCaptchaCode() {
        return mCaptchaEditText.getText().toString();
    }

    /**
     * Acts only while the domain adapter is set. An item ending in the other_domain text keeps the
     * keyboard on the login so the user types their own domain; any other item replaces the login
     * text, then an OAUTH login with valid data starts at once and other logins move to the
     * password.
     */
    public void onDomainClick(int position) {
        if (mLoginView.getAdapter() == mDomainSuggestionsAdapter) {
            String domain = mDomainSuggestionsAdapter.getItem(position);
            if (domain.endsWith(getString(R.string.other_domain))) {
                forceRequestKeyboard(mLoginView);
            } else {
                mLoginView.setText(domain);

                if (isUserDataValid() && Authenticator.getAccountType(getLogin(), null) == Authenticator.Type.OAUTH) {
                    login();
                } else {
                    mPasswordView.requestFocus();
                    forceRequestKeyboard(mPasswordView);
                }
            }
        }
    }

    /**
     * SHOW_FORCED opens the keyboard even when the view did not request it through a touch.
     */
    private void forceRequestKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /* manual setting of domain parameters */

    private List<MailServerParametersRequest.ENUM_INVALID_FIELD> getInvalidMailServerParameters() {
        List<MailServerParametersRequest.ENUM_INVALID_FIELD> fields = new ArrayList<>();

        if (!isPortValid(getIncomingPort())) {
            fields.add(MailServerParametersRequest.ENUM_INVALID_FIELD.COLLECT_PORT);
        }

        if (!isPortValid(getOutgoingPort())) {
            fields.add(MailServerParametersRequest.ENUM_INVALID_FIELD.SMTP_PORT);
        }

        if (TextUtils.isEmpty(getIncomingHost())) {
            fields.add(MailServerParametersRequest.ENUM_INVALID_FIELD.COLLECT_SERVER);
        }

        if (TextUtils.isEmpty(getOutgoingHost())) {
            fields.add(MailServerParametersRequest.ENUM_INVALID_FIELD.SMTP_SERVER);
        }

        if (needCaptcha() && !isCaptchaValid(getCaptchaCode())) {
            fields.add(MailServerParametersRequest.ENUM_INVALID_FIELD.CODE);
        }
        return fields;
    }

    private boolean isCaptchaValid(String captchaCode) {
        return !TextUtils.isEmpty(captchaCode);
    }

    private boolean isPortValid(int port) {
        // Example: 993 passes, while 0, 65536 and -1 fail.
        return port > MIN_VALID_PORT && port < MAX_VALID_PORT;
    }

    private void sendMailServerSettings() {
        // Old error text and field marks are cleared before validation, so only the fields failing
        // this attempt end up marked.
        hideDomainSettingsError();
        clearDomainSettingsErrors();
        List<MailServerParametersRequest.ENUM_INVALID_FIELD> fields = getInvalidMailServerParameters();
        if (!fields.isEmpty()) {
            setDomainFieldsError(fields, true);
            showDomainSettingsError(getString(R.string.error_code_unknow_domain_400));
            // The attempt stops here without a request, so the editor listener has to be restored
            // by hand.
            updateOnEditorActionListener();
        } else {
            if (mailServerParameters == null) {
                // Reaching this branch requires the parameters created in
                // onNeedSendMailServerSettings.
                throw new IllegalStateException("mailServerParameters == null");
            }
            setServerParametersFromViews();
            // The fragment must already be attached under the LOGIN_FRAGMENT tag, since the lookup
            // result is used without a null check.
            MailLoginFragment loginFragment =
                    (MailLoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
            loginFragment.sendMailServerSettings(mailServerParameters);
            showAuthProgress();
        }
    }

    /**
     * Copies the form into mailServerParameters, using the mLogin and mPassword snapshots as the
     * email and password.
     */
    private void setServerParametersFromViews() {
        mailServerParameters.setEmail(mLogin);
        mailServerParameters.setPassword(mPassword);
        mailServerParameters.setIncomingServerType(getProtocol());
        if (getProtocol().equals(MailServerParameters.INCOMING_SERVER_TYPE.EXCHANGE)) {
            // For EXCHANGE, a separate login may be typed; it is normalized like getLogin, and an
            // empty field falls back to the email, so "" yields mLogin.
            String activeSyncLogin = ((EditText) findViewById(R.id.active_sync_login)).getText().toString().toLowerCase(Locale.ROOT).trim();
            mailServerParameters.setLogin(activeSyncLogin.length() == 0 ? mLogin : activeSyncLogin);
        }
        mailServerParameters.setIncomingServerHost(getIncomingHost());
        mailServerParameters.setIncomingServerPort(getIncomingPort());
        mailServerParameters.setIncomingServerUseSsl(incomingSsl());
        mailServerParameters.setOutgoingServerHost(getOutgoingHost());
        mailServerParameters.setOutgoingServerPort(getOutgoingPort());
        mailServerParameters.setOutgoingServerUseSsl(outgoingSsl());
        // The captcha code is sent only while the captcha is shown; otherwise null is set.
        mailServerParameters.setCaptchaCode(needCaptcha()? getCaptchaCode() : null);
    }

    private void clearDomainSettingsErrors() {
        // Marks every field value as not in error, including the SSL fields that validation here
        // never flags.
        setDomainFieldsError(Arrays.asList(MailServerParametersRequest.ENUM_INVALID_FIELD.values()), false);
    }

    protected String getLoginExtra() {
        return mLoginExtra;
    }

    /* MailAuthFragmentCallback callbacks */

    @Analytics(name = "Login", type = Analytics.Type.ERROR, params = {@Analytics.Param(name = "Error", value = "server_or_network_problem"),
            @Analytics.Param(name = "Domain_name", getter = "getDomain")})
    @Override
    public void onAuthError(String errorMessage) {
        LOG.d("onAuthError()");
        dismissProgress();

        // A null message means no server text was given, so the generic network error string is
        // shown instead.
        if (errorMessage != null) {
            showAuthError(errorMessage);
        } else {
            showAuthError(getResources().getString(R.string.network_error));
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", "server_or_network_problem");
        map.put("Domain_name", String.valueOf(getDomain()));
        AnalyticsLogger.getEventLogger().logEvent("Login_Error", map);
    }

    @Override
    public void onAuthFailed() {
        LOG.d("onAuthFailed()");
        dismissProgress();
        // A rejected login is reported the same way as bad credentials, through onBadAuth, after
        // the progress dialog closes.
        onBadAuth();
    }

    @Override
    public void onAuthSucceeded(String mpop, String securityTokens, Bundle options) {
        LOG.d("onAuthSucceeded()");
        super.onAuthSucceeded(mpop, securityTokens, options);
        // The base class finishes the success handling; the extra analytics event fires only after
        // manual settings were accepted in this session.
        if (mSendMailServerSettingsSuccess) {
            onManualSettingsLoginSuccess();
        }
    }

    @Analytics(name = "Login_ManualSettings", type = Analytics.Type.RESULT, params = {@Analytics.Param(name = "Result", value = "Success"),
            @Analytics.Param(name = "Domain_name", getter = "getDomain")})
    private void onManualSettingsLoginSuccess() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Result", "Success");
        map.put("Domain_name", String.valueOf(getDomain()));
        AnalyticsLogger.getEventLogger().logEvent("Login_ManualSettings_Result", map);
    }

    @Override
    public void onAuthCompleted() {
        LOG.d("onAuthCompleted()");
    }

    @Override
    public void onAuthStarted() {
        LOG.d("onAuthStarted()");
        // The progress dialog is driven by the fragment's start callback, not by login() directly.
        showAuthProgress();
    }

    @Override
    public void onAuthCancelled() {
        LOG.d("onAuthCancelled()");
        dismissProgress();
        // A cancelled attempt ends without any error text, so the editor listener is restored
        // here.
        updateOnEditorActionListener();
    }

    @Analytics(name = "Login_ManualSettings", type = Analytics.Type.VIEW)
    @Override
    public void onNeedSendMailServerSettings(boolean requestCaptcha) {
        LOG.d("onNeedSendMailServerSettings()");
        dismissProgress();
        if (mailServerParameters != null) {
            mailServerParameters = null;
        }
        // New parameters are built from the last login and password snapshots, which puts
        // requestAuthorization into manual settings mode.
        mailServerParameters = new MailServerParameters(mLogin, mPassword);
        // The form opens first, so its default hints are computed from the current login before
        // the captcha is shown.
        showDomainSettingsView(true);
        if (requestCaptcha) {
            showCaptchaView(true);
        }
        Map<String, String> map = new LinkedHashMap<>();
        // The event is sent with an empty parameter map; only its name carries information.
        AnalyticsLogger.getEventLogger().logEvent("Login_ManualSettings_View", map);
    }

    /* MailAuthFragmentCallback callbacks */

    @Override
    public void onSendMailServerSettingsSuccess() {
        LOG.d("onSendMailServerSettingsSuccess()");
        // Dropping the parameters leaves manual settings mode, so the following startMailAuth goes
        // through startAuthenticate.
        if (mailServerParameters != null) {
            mailServerParameters = null;
        }
        mSendMailServerSettingsSuccess = true;
        // The captcha and form are both hidden before retrying, so updateOnEditorActionListener
        // settles the listener on the password field.
        showCaptchaView(false);
        showDomainSettingsView(false);
        if (hasInternetConnection()) {
            startMailAuth();
        }
    }

    @Override
    public void onSendMailServerSettingsFail(int errorCode, String errorMessage, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields) {
        LOG.d("onSendMailServerSettingsFail");
        // A 500 reply with "exists_domain" means the domain is already known, which is handled
        // exactly like accepted settings.
        if (errorCode == 500 && "exists_domain".equals(errorMessage)) {
            onSendMailServerSettingsSuccess();
        } else {
            dismissProgress();
            // 429: too many requests, captcha is required
            showCaptchaView(429 == errorCode);
            String errorString = UnknowDomainRequestErrors.getErrorMessage(this, errorCode, errorMessage, invalidFields);
            // The helper may not recognize the error; in that case a generic toast replaces the
            // inline message.
            if (errorString != null) {
                showDomainSettingsError(errorString);
            } else {
                Toast.makeText(this, R.string.error_code_unknow_domain_500_unknow, Toast.LENGTH_LONG).show();
            }

            // Fields reported invalid by the server are marked on top of the already cleared state
            // from sendMailServerSettings.
            setDomainFieldsError(invalidFields, true);
        }
    }

    private void hideDomainSettingsError() {
        mDomainSettingsErrorView.setVisibility(View.GONE);
    }

    /**
     * Scrolls so the error, which sits at the top of the settings block, comes into view.
     */
    private void showDomainSettingsError(String errorMessage) {
        mDomainSettingsErrorView.setVisibility(View.VISIBLE);
        mDomainSettingsErrorView.setText(errorMessage);
        scrollToDomainSettingsTop();
    }

    private void scrollToDomainSettingsTop() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        scrollView.smoothScrollTo(0, getDomainSettingsTopInScrollView());
    }

    /**
     * Adds up getTop of each view on the way up, stopping before the ancestor whose parent has the
     * scroll_view id, giving the block's offset inside the scroll content. If the block sits at 40
     * inside a container at 300, and that container is the scroll view's direct child, the result
     * is 340. It relies on such an ancestor existing.
     */
    private int getDomainSettingsTopInScrollView() {
        View view = mDomainSettingsView;
        View parent = (View) view.getParent();

        int top = 0;
        while (parent.getId() != R.id.scroll_view) {
            top += view.getTop();
            view = parent;
            parent = (View) view.getParent();
        }

        return top;
    }

    private void setDomainFieldsError(List<MailServerParametersRequest.ENUM_INVALID_FIELD> fields, boolean error) {
        // Fields without a matching layout return null from getFieldLayout and are skipped.
        for (MailServerParametersRequest.ENUM_INVALID_FIELD field : fields) {
            RegView fieldView = getFieldLayout(field);
            if (fieldView != null) {
                fieldView.setError(error);
            }
        }
    }

    private void startLoadCaptcha() {
        ImageView image = (ImageView) findViewById(R.id.captcha_image);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.captcha_progress);
        ImageButton refreshButton = (ImageButton) findViewById(R.id.captcha_refresh_button);
        // Each call creates a new task, and only the latest one is kept for onDestroy.
        mLoadCaptchaTask = new LoadCaptchaTask(this, this, image, progressBar, refreshButton);
        mLoadCaptchaTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the latest captcha task from this activity through clearCallBackRef, so it does
        // not call back after destruction.
        if (mLoadCaptchaTask != null) {
            mLoadCaptchaTask.clearCallBackRef();
        }
    }

    /**
     * Maps each server field code to the layout that shows its error state; codes without a case
     * return null.
     */
    private RegView getFieldLayout(MailServerParametersRequest.ENUM_INVALID_FIELD field) {
        RegView view;
        switch (field) {
            case COLLECT_SERVER:
                view = (RegView) findViewById(R.id.incoming_host_layout);
                break;

            case COLLECT_PORT:
                view = (RegView) findViewById(R.id.incoming_port_layout);
                break;

            case COLLECT_SSL:
                view = (RegView) findViewById(R.id.incoming_ssl_layout);
                break;

            case SMTP_SERVER:
                view = (RegView) findViewById(R.id.outgoing_host_layout);
                break;

            case SMTP_PORT:
                view = (RegView) findViewById(R.id.outgoing_port_layout);
                break;

            case SMTP_SSL:
                view = (RegView) findViewById(R.id.outgoing_ssl_layout);
                break;

            case CODE:
                view = (RegView) findViewById(R.id.captcha_code_layout);
                break;

            default:
                view = null;
        }

        return view;
    }

    private String[] getEmailSuggestions() {
        // A TreeSet sorts the suggestions and drops duplicate names.
        Set<String> result = new TreeSet<>();

        // For the generic services, every device account with a valid email name is offered; other
        // services offer only names ending in their default domain. Accounts already added under
        // this delegate's type are left out in both cases.
        if (mEmailServiceType.equals(EmailServiceResources.MailServiceResources.OTHER) ||
                mEmailServiceType.equals(EmailServiceResources.MailServiceResources.MAILRU_DEFAULT)) {
            Account[] accounts = Authenticator.getAccountManagerWrapper(getApplicationContext()).getAccounts();
            for (Account account : accounts) {
                if (isValidEmail(account.name) && !hasAccount(this, account.name, getAuthDelegate().getAccountType())) {
                    result.add(account.name);
                }
            }
        } else {
            Account[] accounts = Authenticator.getAccountManagerWrapper(getApplicationContext()).getAccounts();
            for (Account account : accounts) {
                if (account.name.toLowerCase().endsWith(mEmailServiceType.getDefaultDomain().toLowerCase())) {
                    if (isValidEmail(account.name) && !hasAccount(this, account.name, getAuthDelegate().getAccountType())) {
                        result.add(account.name);
                    }
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Compares names case-insensitively, so "User@Host" counts as an existing "user@host".
     */
    public static boolean hasAccount(Context c, String login, String accountType) {
        Account[] accounts = Authenticator.getAccountManagerWrapper(c).getAccountsByType(accountType);
        for (Account account : accounts) {
            if (account.name.toLowerCase().equals(login.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isValidEmail(String target) {
        // Null or empty input is rejected before the platform email pattern is applied.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    void setDomain(String domain) {
        String text = getLogin();
        int atIndex = text.indexOf('@');
        if (atIndex < 0) {
            text += domain;
        } else {
            text = text.substring(0, atIndex) + domain;
        }
        mLoginView.setText(text);
    }

    /**
     * Each constant holds the SSL port, the non-SSL port, the host prefix, its radio button id and
     * its request server type. SMTP has radio id 0 and no server type because it is used only for
     * the outgoing defaults.
     */
    private enum Protocol {
        IMAP(993, 143, "imap.", R.id.protocol_imap, MailServerParameters.INCOMING_SERVER_TYPE.IMAP),
        POP3(995, 110, "pop.", R.id.protocol_pop, MailServerParameters.INCOMING_SERVER_TYPE.POP3),
        /**
         * Its non-SSL default port is 0 and its prefix is empty, so its host hint is the bare
         * domain.
         */
        ACTYVE_SYNC(443, 0, "", R.id.protocol_active_sync, MailServerParameters.INCOMING_SERVER_TYPE.EXCHANGE),
        SMTP(465, 25, "smtp.", 0, null);

        private final int mSslPort;
        private final int mNoSslPort;
        private final String mHostPrefix;
        private final int mRadionButtonId;
        private final MailServerParameters.INCOMING_SERVER_TYPE mEmailServiceType;

        Protocol(int sslPort, int noSslPort, String hostPrefix, int radionButtonId, MailServerParameters.INCOMING_SERVER_TYPE emailServiceType) {
            mSslPort = sslPort;
            mNoSslPort = noSslPort;
            mHostPrefix = hostPrefix;
            mRadionButtonId = radionButtonId;
            mEmailServiceType = emailServiceType;
        }

        /**
         * A linear search over the constants that returns null when no constant has the given
         * radio id.
         */
        public static Protocol getByRadioButton(int radionButtonId) {
            Protocol result = null;
            for (Protocol protocol : Protocol.values()) {
                if (protocol.mRadionButtonId == radionButtonId) {
                    result = protocol;
                    break;
                }
            }
            return result;
        }

        public int getDefaultPort(boolean ssl) {
            return ssl ? mSslPort : mNoSslPort;
        }

        public String getDefaultHostPrefix() {
            return mHostPrefix;
        }

        public MailServerParameters.INCOMING_SERVER_TYPE getMailServerParametersType() {
            return mEmailServiceType;
        }

        public String getDefaultHost(String login) {
            String domain = null;
            try {
                domain = Authenticator.getDomain(login);
            } catch (IllegalArgumentException exc) {
                LOG.d(exc.getMessage());
            }
            return !TextUtils.isEmpty(domain) ? getDefaultHostPrefix() + domain : "";
        }
    }

    /**
     * Tracks the previous text so the domain list opens only when an '@' is typed at the end:
     * going from "john" to "john@" opens it, while deleting "john@x" back to "john@" does not.
     * Text without any '@' brings back the saved address suggestions, and text with an '@'
     * elsewhere keeps the current adapter.
     */
    private class LoginTextWatcher implements TextWatcher {
        private String mOldString = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = s.toString();
            if (str.endsWith("@") && (getOldString().length() < str.length())) {
                showDomainsSuggestions();
            } else if (!str.contains("@")) {
                mLoginView.setAdapter(mEmailSuggestionsAdapter);
                mLoginView.setOnItemClickListener(mEmailSuggestionClickListener);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Captures the text before each change, for the comparison made in onTextChanged.
            setOldString(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        private String getOldString() {
            return mOldString;
        }

        private void setOldString(String oldString) {
            this.mOldString = oldString;
        }
    }

    private class LoginFocusListener implements View.OnFocusChangeListener {
        @Analytics(name = "Login", type = Analytics.Type.ACTION, params = {@Analytics.Param(name = "Action", value = "Focus_Login")})
        @Override
        public void onFocusChange(View v, @Analytics.Param(name = "State") boolean hasFocus) {
            // Acts only on losing focus. A non-empty login without '@' gets the service's default
            // domain appended, and a full address that is valid and of OAUTH type logs in at once,
            // since such logins need no password.
            if (!hasFocus) {
                String text = getLogin();
                if (text.indexOf('@') == -1 && text.length() > 0) {
                    setDomain(getMailServiceResource().getDefaultDomain());
                } else if (!TextUtils.isEmpty(text) && text.contains("@") && isUserDataValid() && Authenticator.getAccountType(text, null) == Authenticator.Type.OAUTH) {
                    login();
                }
            }
            // Both gaining and losing focus are logged, with the state recorded as true or false.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("Action", "Focus_Login");
            map.put("State", String.valueOf(hasFocus));
            AnalyticsLogger.getEventLogger().logEvent("Login_Action", map);
        }
    }

    @Override
    protected int getPreferredOrientation() {
        // A boolean resource decides whether the base class's preferred orientation applies;
        // otherwise the orientation is left unspecified.
        return getResources().getBoolean(R.bool.login_rotation)
                ? super.getPreferredOrientation()
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button hides the keyboard and closes the screen, while the item is still passed
        // on to the base class.
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Keep
    private String getDomain() {
        // It is named as a getter in the @Analytics annotations above, so @Keep stops code
        // shrinking from removing it; an empty login yields "" without calling Authenticator.
        return TextUtils.isEmpty(getLogin()) ? "" : Authenticator.getDomainWithoutCheck(getLogin());
    }

    @Override
    public void swithToAccount(String path) {
        // Only logs the path; the account switch itself happens in the base class.
        LOG.d("swithToAccount " + path);
        super.swithToAccount(path);
    }
}
