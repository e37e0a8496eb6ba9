/*
 * Runs the sign-in screen: it shows a login form fragment, trims and restyles that fragment's
 * header, and adds a bottom bar that opens a signup page in the browser. Credentials come back
 * either from the base class's auth delegate or from a registration result, and both end in
 * onAuthSuccess. That method stores a session holding the cookie and asks a retained, view-less
 * LoginFragment to load data in stages. The fragment reports each stage through the
 * LoginStateListener callbacks: required data, then installApp and first tasks, then
 * prepareMovingToHome and primary tasks, then moveToHome, which opens HomeActivity. UserSession is
 * re-read from storage before most uses rather than trusted in memory.
 */
package ru.pelraro.calendar.activity;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import ru.pelraro.auth.LoginActivity;
import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.fragment.CalendarLoginFragment;
import ru.pelraro.calendar.fragment.LoginFragment;
import ru.pelraro.calendar.gcm.GcmHelper;
import ru.pelraro.calendar.utils.thirdparty.Util;
import ru.pelraro.registration.ui.AuthDelegate;

@SuppressLint("NewApi")
public class MailRuLoginActivity extends LoginActivity implements LoginFragment.LoginStateListener {

    /**
     * Request code checked in onActivityResult; any other code, or a result other than RESULT_OK,
     * goes to the base class.
     */
    private static final int REQUEST_REGISTRATION = 1;
    /**
     * Tag used to find the view-less LoginFragment again, so a retained instance is reused after
     * recreation instead of a second one being added.
     */
    private final static String TAG_LOGIN = "login";
    private CalendarApplication mApp;

    private LoginFragment mAuthorizeFragment;

    private EditText mLoginView, mPasswordView;

    private CalendarDatabase mDatabase;
    private UserSession mSession;

    /**
     * Set only in onDataFirstSuccess and sent to HomeActivity as an extra.
     */
    private boolean justAuthorized;
    /**
     * Makes prepareMovingToHome start primary loading at most once per activity instance.
     */
    private boolean isMovedToHome;
    /**
     * Set on back press; after that, prepareMovingToHome does nothing, so a load finishing late
     * cannot open the home screen.
     */
    private boolean isUserLeft;
    /**
     * Records whether the keyboard was open at the last layout pass, so the bar is shown again
     * only when the keyboard goes from open to closed.
     */
    boolean isOpened = false;
    private LinearLayout createAccountView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the secure flag is in place before any content appears; it
        // blocks screenshots of the password screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the login fragment itself, so it is only
        // added on the first start. executePendingTransactions makes its views exist at once, so
        // the lookups below can find them.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, CalendarLoginFragment.newInstance(getAuthDelegate().getAccountType(), args), "LOGIN_FRAGMENT").commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        FrameLayout contentView = (FrameLayout) findViewById(android.R.id.content);
        View topicon = contentView.findViewById(R.id.action_bar_container);
        if (topicon != null) {
            topicon.setVisibility(View.GONE);
        }
        setEmailServiceLogoImageView(contentView, R.drawable.logo);
        // Dereferenced without a null check, so the login fragment's layout must contain this id.
        View layout = contentView.findViewById(R.id.login_title_image_layout);
        layout.setBackground(getResources().getDrawable(R.drawable.auth_top_bar_background));
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // 64 dp converted to pixels for the header height.
        params.height = (int) Util.dpToPx(layout, 64);
        layout.setLayoutParams(params);
        View restorePassword = findViewById(R.id.restore_password);
        if (restorePassword != null) {
            restorePassword.setVisibility(View.VISIBLE);
        }


        mApp = (CalendarApplication) getApplication();
        mDatabase = CalendarApplication.openDatabase();
        mSession = UserSession.restore(this);

        mLoginView = (EditText) findViewById(R.id.login);
        mPasswordView = (EditText) findViewById(R.id.password);

        // initLoginFragment registers this activity as the fragment's listener, so it has to run
        // before notifyCurrentState is called.
        initLoginFragment();

        mAuthorizeFragment.notifyCurrentState();

        // Inflated with contentView only for its layout params, then attached at the bottom, where
        // it overlays the form.
        createAccountView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.add_account_container, contentView, false);

        contentView.addView(createAccountView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        createAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://m.pelraro.ru/cgi-bin/signup"));
                startActivity(intent);
            }
        });
        setListenerToRootView();
    }

    public void setListenerToRootView(){
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout() {

                        // A large height difference means the soft keyboard is shown
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        // The threshold is in raw pixels, not dp. For example, a root height of
                        // 1920 and a content height of 1100 give 820, so the bar is hidden.
                        if (heightDiff > 100) {
                            createAccountView.setVisibility(View.INVISIBLE);
                            isOpened = true;
                        }else if(isOpened == true){
                            createAccountView.setVisibility(View.VISIBLE);
                            isOpened = false;
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fills the form from the registration extras, then goes through the same onAuthSuccess
        // path as a delegate login.
        if (Activity.RESULT_OK == resultCode && REQUEST_REGISTRATION == requestCode) {
            String profile = data.getExtras().getString("authAccount");
            String password = data.getExtras().getString("password");
            String mpop = data.getExtras().getString(MailRuConfirmationActivity.EXT_MPOP);

            mLoginView.setText(profile);
            mPasswordView.setText(password);

            showAuthProgress();
            onAuthSuccess(profile, mpop);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is re-read on each resume and written back in onPause.
        mSession = UserSession.restore(this);
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSession.store(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected AuthDelegate createDelegate() {
        // Takes the account name from the base class's auth result and passes it to onAuthSuccess
        // along with the cookie value; the account-switch callback does nothing.
        return new AuthDelegate<MailRuLoginActivity>() {
            @Override
            public void onAuthSucceeded(MailRuLoginActivity activity, String mpop, String extra, Bundle authResult) {

                String profile = authResult.getString(AccountManager.KEY_ACCOUNT_NAME);
                activity.onAuthSuccess(profile, mpop);
            }

            @Override
            public void swithToAccount(String s, MailRuLoginActivity mailLoginActivity) {
            }
        };
    }

    @Override
    public void onBackPressed() {
        // The session is cleared and saved before leaving, so the next start finds no user logged
        // in.
        isUserLeft = true;
        mSession = UserSession.restore(this);
        mSession.clearSession();
        mSession.store(this);

        super.onBackPressed();
    }

    private void initLoginFragment() {
        mAuthorizeFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);
        if (mAuthorizeFragment == null) {
            mAuthorizeFragment = new LoginFragment();
            // Retained across configuration changes so loading goes on while the activity is
            // recreated; it is added with no container and has no view.
            mAuthorizeFragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().add(mAuthorizeFragment, TAG_LOGIN).commit();
        }
        // Set again on every creation so the retained fragment calls back into the current
        // activity instance.
        mAuthorizeFragment.setLoginStateListener(this);
    }

    private void moveToHome() {
        Intent intentArgs = getIntent();
        Bundle b = null;
        if (intentArgs != null) {
            // Forwarded to HomeActivity unchanged; it is null when the starting intent lacks it.
            b = intentArgs.getBundleExtra("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE");
        }
        finish();
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.JUST_AUTHORIZED", justAuthorized);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", b);
        // CLEAR_TOP reuses an existing HomeActivity in the task and drops the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        SplashScreenActivity.initTimeUpdater(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onIdle() {
        mSession = UserSession.restore(this);
        // Three cases: the caller marked the user unauthorized (log out), a stored session exists
        // (go home), or neither (the login form stays).
        boolean isUserUnauthorized = getIntent().getBooleanExtra("biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED", false);
        if (isUserUnauthorized) {
            // Session is no longer valid: clear it and log the user out
            SplashScreenActivity.tryInvalidateCookieOnServer(UserSession.restore(this));

            mSession.clearSession();
            mSession.store(this);
            mSession.logout(this);

            SplashScreenActivity.clearData(mApp);

        } else if (mSession.isAuthorized()) {
            // User is already logged in
            prepareMovingToHome();
        } // else, show login screen.
    }

    public void onAuthSuccess(final String login, final String mrCookie) {

        // For example, mrCookie "abc" becomes "Mpop=abc".
        String validCookie = "Mpop=" + mrCookie;

        // The new-user check reads the stored email, so it must run before startSession overwrites
        // it. A new user also gets preferences wiped and a load with both flags true.
        if (isNewUser(login)) {
            startSession(login, validCookie);
            processNewUser();
        } else {
            startSession(login, validCookie);
            processExistingUser();
        }
    }

    @Override
    public void onDataLoading() {
    }

    @Override
    public void onDataRequiredSuccess() {
        // The first stage is done; installApp starts the next one.
        installApp();
    }

    @Override
    public void onDataFirstSuccess() {
        // Marks this launch as a fresh login for HomeActivity and starts the primary stage.
        justAuthorized = true;
        prepareMovingToHome();
    }

    @Override
    public void onDataPrimarySuccess() {
        // This is the last stage, so the activity hands off to the home screen.
        moveToHome();
    }

    @Override
    public void onDataFailed(Exception error) {
        // On any loading failure the token is dropped, the progress view is closed, and the error
        // is reported with a load-data message; the user stays on the form.
        mSession = UserSession.clearToken(this);
        dismissProgress();
        CalendarApplication.CrashReporter.handleCaughtException(this, error, null, R.string.err__get_load_data);
    }

    private void startSession(final String login, final String token) {
        mSession = UserSession.restore(this);
        mSession.startSession(login, token);
        mSession.store(this);
        // In order to update widget
        BaseFragmentActivity.updateWidget(this);

        GcmHelper context = GcmHelper.getInstance(this);
        context.init();
    }

    private boolean isNewUser(final String login) {
        String oldLogin = UserSession.restore(this).getEmail();
        // An empty stored email, or one that differs from the new login, counts as a new user. A
        // stored "a" with login "a" is an existing user.
        return TextUtils.isEmpty(oldLogin) || !login.equals(oldLogin);
    }


    private void processNewUser() {
        clearPreferences();
        mAuthorizeFragment.loadRequiredTasks(mApp, true, mSession, true);
    }

    private void processExistingUser() {
        mAuthorizeFragment.loadRequiredTasks(mApp, false, mSession, false);
    }

    private void prepareMovingToHome() {
        if (!isMovedToHome && !isUserLeft) {
            isMovedToHome = true;

            // clear database cache
            mDatabase.clearDeletedCalendars();
            mDatabase.clearDeletedEvents();
            mDatabase.clearDeletedTodo();

            mAuthorizeFragment.loadPrimaryTasks(mApp, mSession);
        }
    }

    public boolean getBooleanPreference(final String name) {
        // Missing keys read as false.
        return mApp.getPreference().loadBoolean(name, false);
    }

    public void setBooleanPreference(final String name, final boolean value) {
        mApp.getPreference().saveBoolean(name, value);
    }

    private void installApp() {
        // Resets the reload flag if set, otherwise restarts the updater when the database is outdated
        boolean forceUpdate = getBooleanPreference("reload");
        if (forceUpdate) {
            setBooleanPreference("reload", false);
        } else if (SplashScreenActivity.isDbOutdated(this)) {
            mApp.stopServiceUpdater();
            SplashScreenActivity.resetLastTimeToUpdate(this);
        }

        // Whichever branch ran above, the first-stage load always starts.
        mAuthorizeFragment.loadFirstTasks(mApp, mSession);
    }

    private void clearPreferences() {
        mApp.getPreference().clear();
    }

    public void showDomainSettingsView(boolean b) {
        super.showDomainSettingsView(b);
        // The signup bar is hidden while the domain settings view is open and comes back after the
        // server settings are sent.
        createAccountView.setVisibility(View.GONE);

    }

    public void onSendMailServerSettingsSuccess() {
        super.onSendMailServerSettingsSuccess();
        createAccountView.setVisibility(View.VISIBLE);
    }
}
