/*
 * Two-step SMS confirmation screen. sendCode validates the phone, stores it in the account data
 * and runs RegistrationCmd in the background; on OK it shows the code block. confirm then
 * validates the typed code and runs SignUpWithCookie, passing the resulting cookie and account
 * data to onAccountRegistered, or the command's error list to onErrors. Both steps show progress
 * while running and drop the result if the fragment is no longer added. A switch button asks the
 * host activity for the secret-question screen instead.
 */
package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;


import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.RegistrationCmd;
import ru.pelraro.registration.request.SignUpWithCookie;
import ru.pelraro.registration.validator.PhoneCodeValidator;
import ru.pelraro.registration.validator.PhoneNumberValidator;

/**
 * Confirms a sign-up by SMS: sends the account and phone (RegistrationCmd: sign-up, then the code
 * by SMS), then checks the typed code and gets the new account's session (SignUpWithCookie).
 */
public class ConfirmationCodeFragment extends ConfirmationBaseFragment {

    private EditText mPhone;
    private EditText mCode;
    private View mCodeBlock;

    @Override
    protected String getCodeFieldName() {
        return getString(R.string.reg_code);
    }

    @Override
    protected String getAction() {
        return "confirmation_code_action";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reg_confirm_code, container, false);
        mPhone = (EditText) v.findViewById(R.id.reg_phone);
        mCode = (EditText) v.findViewById(R.id.reg_code);
        mCodeBlock = v.findViewById(R.id.reg_code_block);
        v.findViewById(R.id.reg_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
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
                ((ConfirmSwitcherInterface) getActivity()).switchToQuestionFragment();
            }
        });
        return v;
    }

    private void sendCode() {
        // Earlier errors are cleared first, so a retry shows only the current ones.
        removeErrors();
        // On an invalid phone no request starts; showErrors is called instead.
        if (!isValid(new PhoneNumberValidator(getActivity()), mPhone)) {
            showErrors();
            return;
        }
        // The trimmed phone goes into the account data before the command is built, since
        // RegistrationCmd takes that account data.
        getAccountData().setPhone(mPhone.getText().toString().trim());
        // The application context is passed, so the background command does not keep the activity.
        final RegistrationCmd cmd = new RegistrationCmd(getActivity().getApplicationContext(), getAccountData());
        startProgress();
        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // The task can finish after the fragment has been detached, when its views and
                // resources are unusable; the result is then dropped and stopProgress is not
                // called.
                if (!isAdded()) {
                    return;
                }
                stopProgress();
                // Only ResponseStatus.OK opens code entry; any other status shows the command's
                // error list.
                if (cmd.getStatus() == Request.ResponseStatus.OK) {
                    mCodeBlock.setVisibility(View.VISIBLE);
                    mCode.requestFocus();
                } else {
                    onErrors(cmd.getErrorList());
                }
            }
        }.execute();
    }

    private void confirm() {
        removeErrors();
        if (!isValid(new PhoneCodeValidator(getActivity()), mCode)) {
            showErrors();
            return;
        }
        // Combines the account data as sendCode left it with the trimmed code from the field.
        final SignUpWithCookie cmd = new SignUpWithCookie(getActivity().getApplicationContext(), getAccountData(),
                mCode.getText().toString().trim());
        startProgress();
        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (!isAdded()) {
                    return;
                }
                stopProgress();
                // Success is judged by a non-null cookie, not by a status; without one, the
                // command's errors are shown.
                if (cmd.getCookie() != null) {
                    onAccountRegistered(cmd.getCookie(), getAccountData());
                } else {
                    onErrors(cmd.getErrorList());
                }
            }
        }.execute();
    }
}
