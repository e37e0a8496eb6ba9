/*
 * Builds the sign-up form on top of the base registration fragment: a domain spinner, a birthday
 * editor capped at one year before today, a password field with a show toggle and a local
 * validator, and a gender choice preset from the typed name. It overrides the base class's getters
 * for domain, birthday, password and sex, and its validation and error hooks. Pressing next checks
 * the email in the background. If the email is free, a confirmation activity is started for result
 * with the current confirmation action. That activity may hand back a new action, which the next
 * start passes along.
 */
package ru.pelraro.registration.ui;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.Authenticator.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.validator.PasswordValidator;
import ru.pelraro.uikit.dialog.DatePickerDialog;
import ru.pelraro.uikit.view.FontEditText;
import ru.pelraro.widget.DateEditor;
import ru.pelraro.widget.RegViewInterface;

public class RegistrationMailRuFragment extends AbstractRegistrationFragment {

    private RadioGroup mGender;
    private Spinner mDomains;
    private DomainsAdapter mDomainAdapter;
    private DateEditor mBirthDay;
    private String mCurAction;
    private EditText mPassword;
    private RegViewInterface mViewPassword;
    /**
     * Latest allowed birthday, shared by the picker's max date, the check in mDialogListener and
     * the editor's initial date; onCreateView replaces this first value.
     */
    private GregorianCalendar mMaxDate = new GregorianCalendar();

    private View.OnClickListener mOnBirthdayClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The month taken from Calendar is zero-based, the same convention the
            // GregorianCalendar constructor in mDialogListener uses, so the picked date
            // round-trips without shifting.
            Calendar date = mBirthDay.getDate();
            showDatePickerDialog(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        }
    };
    DatePickerDialog.OnDateSetListener mDialogListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, final int monthOfYear, int dayOfMonth) {
            final GregorianCalendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            // The picked day is built at midnight while mMaxDate keeps the time of day it was
            // created at, so picking exactly the boundary day still passes; any later day only
            // shows a toast and leaves the editor unchanged.
            if (date.before( mMaxDate )) {
                mBirthDay.setDate(date);
            } else {
                Toast.makeText(getActivity(), R.string.date_incorrect, Toast.LENGTH_SHORT).show();
            }
        }
    };


    private CompoundButton.OnCheckedChangeListener showPasswordListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Analytics(name = "Registration", type = Analytics.Type.ACTION, params = {@Analytics.Param(name = "Action", value = "View_Password")})
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, @Analytics.Param(name = "State") boolean b) {
                    final FontEditText password = (FontEditText) getView().findViewById(R.id.password);
                    // Swapping the transformation method can move the cursor, so its position is
                    // saved here and restored right after.
                    final int selectIndex = password.getSelectionStart();
                    // Checked shows plain text (no transformation); unchecked masks it again with
                    // a fresh PasswordTransformationMethod.
                    password.setTransformationMethod(b ? null : new PasswordTransformationMethod());
                    password.setSelection(selectIndex);
                    password.resetTypeface();
                    // The same Action/State pair named in the annotation is also logged by hand;
                    // LinkedHashMap keeps the keys in insertion order.
                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("Action", "View_Password");
                    map.put("State", String.valueOf(b));
                    AnalyticsLogger.getEventLogger().logEvent("Registration_Action", map);
                }
            };

    private View.OnFocusChangeListener mPasswordFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only gaining focus matters: suggestions are refreshed and any stale error box and
            // password error flag are cleared as the user returns to the field.
            if (hasFocus) {
                getEmailSuggests();
                hideErrorContainer();
                mViewPassword.setError(false);
            }
        }
    };


    View.OnKeyListener mOnNextKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Only the key-down of Enter is consumed, even when no next view exists, so the field
            // never handles Enter itself; key-up and other keys return false and pass on.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                final int id = view.getNextFocusDownId();
                if (id != View.NO_ID) {
                    final View next = getView().findViewById(id);
                    if (next != null) {
                        // Focus is moved in a posted runnable so it changes after the current key
                        // event has finished dispatching.
                        next.post(new Runnable() {
                            @Override
                            public void run() {
                                next.requestFocus();
                            }
                        });
                    }
                }
                return true;
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // IME_NULL arrives for a hardware Enter; together with Done and Next, it submits the
            // form as if the next button were pressed.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                onNextButtonClicked();
                return true;
            }
            return false;
        }
    };

    private TextWatcher mPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any edit of the password hides the error box at once, before the next validation.
            hideErrorContainer();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher mNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The gender guess is redone on every change of the name, so the last matching
            // spelling decides.
            setSexByName(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Default action sent to the confirmation screen until onActivityResult stores another.
        mCurAction = "confirmation_code_action";

        mDomains = (Spinner) view.findViewById(R.id.domains);
        // Each entry is expected to start with '@', as getDomain and setDomain both assume.
        String[] domains = getResources().getStringArray(R.array.domain_values);
        mDomainAdapter = new DomainsAdapter(
                getActivity(), android.R.layout.simple_spinner_item, android.R.id.text1, domains);
        mDomainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDomains.setAdapter(mDomainAdapter);
        mDomains.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Keeps the adapter told which item is selected, on every selection change.
                mDomainAdapter.setSelectedItemPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mBirthDay = (DateEditor ) view.findViewById(R.id.birth);
        // roll on YEAR subtracts one year and keeps month and day, so the latest allowed birthday
        // is this same day one year ago. mMaxDate starts from the current date on each call of
        // onCreateView, so it is rolled back only once.
        mMaxDate = new GregorianCalendar();
        mMaxDate.roll( Calendar.YEAR,  -1);

        // The birthday editor is wired only if the layout has one; its start date is the
        // one-year-ago cap.
        if (mBirthDay != null) {
            mBirthDay.setOnClickListener(mOnBirthdayClick);
            mBirthDay.setDate( mMaxDate );
        }

        CheckBox mPasswordCheck = (CheckBox) view.findViewById(R.id.password_show);
        if (mPasswordCheck != null) {
            mPasswordCheck.setOnCheckedChangeListener(showPasswordListener);
        }
        mViewPassword = (RegViewInterface) view.findViewById(R.id.reg_password);
        mPassword = (EditText) view.findViewById(R.id.password);
        mPassword.setOnFocusChangeListener(mPasswordFocusListener);
        mPassword.addTextChangedListener(mPasswordWatcher);

        mPassword.setOnEditorActionListener(mOnEditorActionListener);

        // The validator gets the login as it stands when the view is created, not as it is when
        // the password is later checked.
        PasswordValidator passwordValidator = new PasswordValidator(getActivity());
        passwordValidator.setLogin(getLogin());
        CheckEditTextInterface check = (CheckEditTextInterface) mPassword;
        // The check result is read later through isCheck in isAccountDataValid.
        check.setOnCheck(new UserDataCheck(passwordValidator));

        view.findViewById(R.id.email).setOnKeyListener(mOnNextKeyListener);

        EditText name = (EditText) view.findViewById(R.id.username);
        name.addTextChangedListener(mNameWatcher);
        mGender = (RadioGroup) view.findViewById(R.id.gender_radio_group);

        return view;
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
    }

    @Override
    protected void hideErrorViews() {
        super.hideErrorViews();
        mViewPassword.setError(false);
    }

    protected void showDatePickerDialog(int year, int month, int day) {

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), mDialogListener, year, month, day);
            DatePicker picker = dialog.getDatePicker();
            // The picker itself refuses dates after the cap; mDialogListener checks again when a
            // date is set.
            picker.setMaxDate( mMaxDate.getTimeInMillis() );
            // The dialog is passed as the click listener for both its own buttons.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), dialog);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), dialog);
            dialog.show();
    }

    @Override
    protected String getDomain() {
        // For a selected "@example.org" the substring yields "example.org".
        String item = mDomainAdapter.getItem(mDomains.getSelectedItemPosition());
        // drop the leading '@'
        return item.substring(1, item.length());
    }
    @Override
    protected void onEmailSuggestClicked(String email) {
        super.onEmailSuggestClicked(email);
        String[ ] data = email.split("@");
        setDomain("@" + data[ 1 ]);
        if( mPassword != null ) {
            mPassword.requestFocus();
        }

    }

    protected void setDomain(String domen) {
        // The match is exact and includes the '@'; no match leaves the selection unchanged, and if
        // an entry repeats, the last one is selected.
        for (int i = 0; i < mDomainAdapter.getCount(); i++) {
            String item = mDomainAdapter.getItem(i);
            if(domen.equals(item)) {
                mDomains.setSelection(i);
            }
        }
    }


    @Override
    protected boolean isAccountDataValid() {
        // Password failure can only turn the base result to false, never true; on success the
        // password error flag is cleared.
        boolean valid = super.isAccountDataValid();

        CheckEditTextInterface check = (CheckEditTextInterface) mPassword;

        if (check.isCheck()) {
            mViewPassword.setError(false);
        } else {
            passwordValidatorFailed();
            valid = false;
        }

        return valid;
    }

    /**
     * The event is both declared by the annotation and logged by hand with the same Error value.
     */
    @Analytics(name = "Registration", type = Analytics.Type.ERROR, params = {@Analytics.Param(name = "Error", value = "password_local_validator_failed")})
    private void passwordValidatorFailed() {
        mViewPassword.setError(true);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", "password_local_validator_failed");
        AnalyticsLogger.getEventLogger().logEvent("Registration_Error", map);
    }

    @Override
    protected Calendar getBirthday() {
        return mBirthDay.getDate();
    }

    @Override
    protected String getPassword(){
        return mPassword.getText().toString();
    }

    @Override
    protected AccountData.Sex getSex() {
        // Any id other than the male button, including -1 when nothing is checked, maps to WOMAN.
        return mGender.getCheckedRadioButtonId() == R.id.gender_male ? AccountData.Sex.MAN : AccountData.Sex.WOMAN;
    }

    // Preselects the gender radio button when the entered name is a known male or female name
    private void setSexByName(String text) {
        // Names shorter than two characters are ignored; a name in both lists counts as male, and
        // a name in neither leaves the current choice as it is.
        if( text.length() >= 2 ) {
            String[] male = getResources().getStringArray(R.array.male);
            String[] female = getResources().getStringArray(R.array.female);
            boolean isMale = containsName(male, text);
            boolean isFemale = containsName(female, text);
            if (isMale) {
                RadioButton radioMale = (RadioButton) mGender.findViewById(R.id.gender_male);
                radioMale.setChecked(true);
            } else if (isFemale) {
                RadioButton radioFemale = (RadioButton) mGender.findViewById(R.id.gender_female);
                radioFemale.setChecked(true);
            }
        }
    }


    /**
     * A name matches only as a whole word, ignoring case via toLowerCase in the default locale; an
     * empty array gives false.
     */
    private boolean containsName(String[] array, String text) {
        String ctext = text.toLowerCase();
        for( String str : array ) {
            if( str.toLowerCase().equals(ctext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void processPasswordError(ErrorValues error) {
        // The message uses the password view's title, and the view is marked as erroneous
        // alongside it.
        addError(getErrorMessage(mViewPassword.getTitleText(), error));
        mViewPassword.setError(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches startConfirmationActivity, and result code 0 is RESULT_CANCELED,
        // so an action is picked up only when the confirmation screen is left with data; the next
        // start then sends that action.
        if (requestCode == 1 && resultCode == 0 && data != null) {
            mCurAction = data.getStringExtra("confirmation_action");
        }
    }

    @Override
    protected void processNextButtonClicked() {
        // Progress stays shown until the background email check completes.
        startProgress();
        final CheckEmailCmd cmd = new CheckEmailCmd(getAccountData(), getActivity());
        AsyncTaskCmd async = new AsyncTaskCmd(cmd){
            @Override
            protected void onAsyncCommandCompleted() {
                // The task can finish after the fragment is detached, when getString and starting
                // activities would fail; then the result is dropped and progress is not stopped
                // here.
                if (isAdded()) {
                    stopProgress();
                    // An existing email shows an error and keeps the user on the form; a free one
                    // moves on to confirmation.
                    if (cmd.isEmailExist()) {
                        setEmailExistsError(getString(R.string.reg_err_email_already_exists));
                    } else {
                        startConfirmationActivity();
                    }
                }
            }
        };
        async.execute();
    }

    @Analytics(name = "Registration", type = Analytics.Type.ACTION, params = {@Analytics.Param(name = "Action", value = "SignUp")})
    private void startConfirmationActivity() {
        Intent intent = new Intent(getString(R.string.action_confirm_registration));
        // Limiting the implicit intent to this app's package keeps another app from handling the
        // registration action.
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("confirmation_action", mCurAction);
        // The account authenticator response from the host activity is forwarded so the
        // confirmation screen can answer the AccountManager request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                (Parcelable) getActivity().getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        putExtrasInConfirmationIntent(intent);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", "SignUp");
        AnalyticsLogger.getEventLogger().logEvent("Registration_Action", map);
    }


}
