/*
 * Base activity for the registration confirmation steps. It owns one progress dialog, used both
 * for indeterminate waits and for a determinate bar with a button. When registration succeeds it
 * records a flag, packs the account into a Bundle and hands it to the authentication path, which
 * shows progress until onAccountAdded hides it. The mail-login callbacks are left empty, so those
 * events do nothing unless overridden.
 */
package ru.pelraro.registration.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.Authenticator.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.auth.MailLoginFragment;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.registration.Statistic;
import ru.pelraro.widget.FileSendingProgressDialog;

public abstract class BaseRegistrationConfirmActivity extends
		BaseAuthActivity implements MailLoginFragment.MailAuthFragmentCallback, ProgressActivityInterface, ConfirmationActivityInterface {

	private FileSendingProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created after super.onCreate because it needs this activity as its context;
        // dismissProgress guards against the field still being null.
        mProgressDialog = new FileSendingProgressDialog(this, getString(R.string.registration_title), "");
	}

	/**
	 * These mail-login callbacks have empty bodies, so a subclass must override any of them it
	 * wants to react to.
	 */
	@Override
	public void onAuthError(String status) {
	}

	@Override
	public void onAuthFailed() {
	}


	@Override
	public void onAuthStarted() {
	}

	@Override
	public void onAuthCompleted() {
	}

	@Override
	public void onAuthCancelled() {
	}

	@Override
	public void onNeedSendMailServerSettings(boolean isShowSecurityAuthProtocol) {
	}

	@Override
	public void onSendMailServerSettingsSuccess() {
	}

	@Override
	public void onSendMailServerSettingsFail(int code, String errorMessage,
			List<MailServerParametersRequest.ENUM_INVALID_FIELD> errors) {
	}

	@Override
	protected void onStop() {
		// Hides the dialog before the activity leaves the screen, so a restart does not find it
		// still open.
		dismissProgress();
		super.onStop();
	}

	@Override
	public void showProgress(String message) {
		// Indeterminate and not cancelable, so the user waits until dismissProgress is called.
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

    /**
     * Determinate variant: the bar follows updateProgress, and the positive button shows the
     * cancel text and calls the given listener.
     */
    public void showProgress(String title, String message, String cancel, DialogInterface.OnClickListener listener) {
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, cancel, listener);
        mProgressDialog.show();
    }

    public void updateProgress(long progress, long size) {
        // Both longs are cast to int, so sizes above Integer.MAX_VALUE wrap around. Example:
        // progress 512 of size 2048 fills a quarter of the bar.
        mProgressDialog.setMax((int) size);
        mProgressDialog.setProgress((int) progress);
    }

	@Override
	public void dismissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
	}

	@Override
	public void onAuthSucceeded(final String cookie, final String body, final Bundle extraAuthParameter) {
	    // The dialog opens before the parent's handling starts, and onAccountAdded closes it.
	    showProgress(getString(R.string.progress_auth));
		super.onAuthSucceeded(cookie, body, extraAuthParameter);
	}

	@Override
	public void onAccountAdded() {
		dismissProgress();
	    super.onAccountAdded();
	}

	@Override
	public void swithToAccount(String login) {
	    super.swithToAccount(login);
	}

    @Analytics(name = "Registration", type = Analytics.Type.RESULT, params = @Analytics.Param(name = "Result", value = "Success"))
	@Override
	public void onAccountRegistered(String cookie, AccountData accountData, String accountType) {
        // Sets the registration flag in the default shared preferences before the account is
        // added.
        Statistic.setRegistrationFlag(PreferenceManager.getDefaultSharedPreferences(this), true);
        // The Bundle carries the built e-mail, the password, the account type and both names;
        // onAuthSucceeded gets a null body.
        Bundle bundle = new Bundle();
        bundle.putString("authAccount", accountData.getEmail());
        bundle.putString("password", accountData.getPassword());
        bundle.putString("mailru_accountType", accountType);
        bundle.putString("account_key_first_name", accountData.getUserName());
        bundle.putString("account_key_last_name", accountData.getSurName());
        onAuthSucceeded(cookie, null, bundle);
        final Map<String, String> args = new LinkedHashMap<String, String>();
        // Also logs "Registration_Result" with Result=Success directly to the event logger.
        args.put("Result", String.valueOf("Success"));
        AnalyticsLogger.getEventLogger().logEvent("Registration_Result", args);
	}
}
