/*
 * Secret-question confirmation screen. A captcha loads as soon as the view exists, and the cookie
 * it reports through LoadCaptchaCallback is stored in the account data. confirm validates
 * question, answer and captcha together, stores the typed captcha as the code and runs
 * SecretRegistrationCmd in the background. A returned cookie goes to onAccountRegistered;
 * otherwise the errors are shown and a fresh captcha loads. onDestroyView detaches the running
 * captcha task's callback, and a switch button returns to the SMS code screen.
 */
package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;


import ru.pelraro.Authenticator.R;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.SecretRegistrationCmd;
import ru.pelraro.registration.validator.AnswerValidator;
import ru.pelraro.registration.validator.CaptchaValidator;
import ru.pelraro.registration.validator.QuestionValidator;

/**
 * Confirms a sign-up without a phone: a secret question and answer, and a captcha
 * (SecretRegistrationCmd: sign-up, captcha check, then the new account's session).
 */
public class ConfirmationQuestionFragment extends ConfirmationBaseFragment implements LoadCaptchaTask.LoadCaptchaCallback {

    private EditText mQuestion;
    private EditText mAnswer;
    private EditText mCaptcha;
    private ImageView mCaptchaImage;
    private ProgressBar mCaptchaProgress;
    private ImageButton mCaptchaRefresh;
    /**
     * The latest captcha task, kept so onDestroyView can detach its callback; each loadCaptcha
     * replaces it.
     */
    private LoadCaptchaTask mLoadCaptchaTask;

    @Override
    protected String getCodeFieldName() {
        return getString(R.string.captcha_code);
    }

    @Override
    protected String getAction() {
        return "confirmation_question_action";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reg_confirm_question, container, false);
        mQuestion = (EditText) v.findViewById(R.id.reg_question);
        mAnswer = (EditText) v.findViewById(R.id.reg_answer);
        mCaptcha = (EditText) v.findViewById(R.id.captcha_code);
        mCaptchaImage = (ImageView) v.findViewById(R.id.captcha_image);
        mCaptchaProgress = (ProgressBar) v.findViewById(R.id.captcha_progress);
        mCaptchaRefresh = (ImageButton) v.findViewById(R.id.captcha_refresh_button);
        mCaptchaRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptcha();
            }
        });
        v.findViewById(R.id.reg_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
        // The host activity must implement ConfirmSwitcherInterface, or this click throws
        // ClassCastException.
        v.findViewById(R.id.reg_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ConfirmSwitcherInterface) getActivity()).switchToCodeFragment();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here, after onCreateView has set the views the task writes into.
        loadCaptcha();
    }

    @Override
    public void onDestroyView() {
        // Null if no load has started. Clearing the callback stops loadCaptchaSuccess or
        // loadCaptchaFail from running once the view is gone, though the task still sets the image
        // it holds.
        if (mLoadCaptchaTask != null) {
            mLoadCaptchaTask.clearCallBackRef();
        }
        super.onDestroyView();
    }

    private void loadCaptcha() {
        // A new task is built on each call, since an AsyncTask instance can run only once.
        mLoadCaptchaTask = new LoadCaptchaTask(getActivity(), this, mCaptchaImage, mCaptchaProgress, mCaptchaRefresh);
        mLoadCaptchaTask.execute();
    }

    @Override
    public void loadCaptchaSuccess(String cookie) {
        // The cookie ties the typed captcha to the image shown, and it reaches
        // SecretRegistrationCmd inside the account data.
        getAccountData().setCookie(cookie);
    }

    @Override
    public void loadCaptchaFail() {
        // A failed captcha load is shown as a network error.
        addError(getString(R.string.network_error));
        showErrors();
    }

    private void confirm() {
        removeErrors();
        boolean valid = isValid(new QuestionValidator(getActivity()), mQuestion);
        // &= rather than && so every field is checked even after an earlier one fails, and all
        // errors show at once.
        valid &= isValid(new AnswerValidator(getActivity()), mAnswer);
        valid &= isValid(new CaptchaValidator(getActivity()), mCaptcha);
        if (!valid) {
            showErrors();
            return;
        }
        // The typed captcha is stored as the account data's code for SecretRegistrationCmd.
        getAccountData().setCode(mCaptcha.getText().toString().trim());
        final SecretRegistrationCmd cmd = new SecretRegistrationCmd(getAccountData(), getActivity().getApplicationContext());
        startProgress();
        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // If the fragment is no longer added, the result is dropped and progress is not
                // stopped.
                if (!isAdded()) {
                    return;
                }
                stopProgress();
                if (cmd.getCookie() != null) {
                    onAccountRegistered(cmd.getCookie(), getAccountData());
                } else {
                    // On failure a new captcha and cookie are loaded for the next attempt.
                    onErrors(cmd.getErrList());
                    loadCaptcha();
                }
            }
        }.execute();
    }
}
