/*
 * Runs the first registration form: first name, surname, an email login field with server
 * suggestions, and a user-agreement checkbox that enables the Next button. Validators are attached
 * to each field. Focusing the email field starts an asynchronous command: it either checks the
 * typed login or asks for logins built from the names, and the returned alternatives appear as a
 * dropdown. Next runs local validation, fills the shared error container, and, when online, hands
 * over to the subclass's processNextButtonClicked. Results from the confirmation screen come back
 * through onActivityResult, which either finishes the activity or shows the returned server errors
 * on the fields.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.Authenticator.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.validator.AbstractUserDataCheck;
import ru.pelraro.registration.validator.EmailValidator;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.FillAllBackgroundDrawable;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.Util;
import ru.pelraro.widget.DisableBrowserMovementMethod;
import ru.pelraro.widget.RegErrorsViewInterface;
import ru.pelraro.widget.RegViewInterface;

public abstract class AbstractRegistrationFragment extends Fragment {

    public static final String CONFIRMATION_ACTION = "confirmation_action";
    /**
     * Used both as the field name in email error messages and as the error key that
     * showErrorExistEmail matches.
     */
    public static final String E_MAIL = "e-mail";
    /**
     * Extra key for the AccountData passed to the confirmation screen and read back from its
     * cancel result.
     */
    public static final String ACCOUNT_DATA = "account_data";
    /**
     * Extra key for the ArrayList of ErrorValues returned with a cancelled confirmation.
     */
    public static final String ERRORS_LIST = "errors_list";
    /**
     * onActivityResult reacts only to this request code.
     */
    protected static final int REQUEST_CONFIRM = 1;
    /**
     * Largest list shown in full; with 5 alternatives the dropdown holds the first 3 plus a
     * show-more row, 4 rows in all.
     */
    private static final int SHOW_EMAILS = 3;
    private static final Log LOG = Log.getLog(AbstractRegistrationFragment.class);
    /**
     * Built lazily by getAccountData, replaced by each suggestion request, and restored from the
     * confirmation result; later calls update whichever object is held.
     */
    private AccountData mAccountData;
    private RegErrorsViewInterface mErrors;
    private CheckEditTextInterface mFirstNameCheck;
    private CheckEditTextInterface mSecondNameCheck;
    private CheckEditTextInterface mEmailCheck;
    private EditText mFirstNameEditText;
    private EditText mSecondNameEditText;
    private AutoCompleteTextView mEmailTextView;
    private RegViewInterface mFirstNameRegView;
    private RegViewInterface mSecondNameRegView;
    private RegViewInterface mEmailRegView;
    private Button mNextButton;
    private ScrollView mScrollView;
    private CheckBox mUserAgreementCheckBox;
    /**
     * Set when the server says the typed login is taken and cleared by any edit of the email text;
     * isAccountDataValid adds the already-exists message while it is set, without changing its
     * return value.
     */
    private boolean mIsEmailExist = false;
    private ProgressDialog mRequestDialog;
    /**
     * Any email edit drops the exists flag and the error container, so a server verdict never
     * outlives the text it was about.
     */
    private TextWatcher mEmailWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            setEmailExists(false);
            hideErrorContainer();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };
    /**
     * Shared by both name fields; an edit only empties the error container and leaves the row
     * marks alone.
     */
    private TextWatcher mNamesWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            hideErrorContainer();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };
    private View.OnClickListener mOnClickNext = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onNextButtonClicked();
        }
    };
    /**
     * Keeps Next enabled exactly while the agreement box is checked.
     */
    private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            mNextButton.setEnabled(isChecked);
        }
    };
    /**
     * Suggestions are fetched only when the field is enabled, but gaining focus clears the email
     * row mark and the container either way.
     */
    private View.OnFocusChangeListener mFocusEmailChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if(hasFocus && v.isEnabled()) {
                getEmailSuggests();
            }
            if(hasFocus) {
                mEmailRegView.setError(false);
                hideErrorContainer();
            }
        }
    };

    /**
     * With the agreement unchecked this submits nothing and scrolls the form down by its bottom
     * coordinate instead.
     */
    protected void onNextButtonClicked() {
        if (mUserAgreementCheckBox.isChecked()) {
            startRegConfirmActivity();
        } else {
            mScrollView.scrollTo(0, mScrollView.getBottom());
        }
    }

    protected void setEmailExists(final boolean emailExists) {
        mIsEmailExist = emailExists;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root.
        View view = inflater.inflate(R.layout.reg_create_account, null);
        setBackground(view);
        // The name rows come from overridable getters. The same id is then cast to both EditText
        // and CheckEditTextInterface, so the view at that id must implement both.
        mFirstNameRegView = getFirstNameRegView(view);
        mFirstNameEditText = (EditText) view.findViewById(R.id.username);
        mFirstNameCheck = (CheckEditTextInterface) view.findViewById(R.id.username);
        mSecondNameRegView = getSurNameRegView(view);
        mSecondNameEditText = (EditText) view.findViewById(R.id.last_name);
        mSecondNameCheck = (CheckEditTextInterface) view.findViewById(R.id.last_name);
        // The email view is cast three ways, so it must be an AutoCompleteTextView that also
        // implements RegViewInterface and CheckEditTextInterface.
        mEmailTextView = (AutoCompleteTextView) view.findViewById(R.id.email);
        mEmailRegView = (RegViewInterface) view.findViewById(R.id.email);
        mEmailCheck = (CheckEditTextInterface) view.findViewById(R.id.email);
        mErrors = (RegErrorsViewInterface) view.findViewById(R.id.reg_erros);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mUserAgreementCheckBox = (CheckBox) view.findViewById(R.id.agreement_checkbox);
        TextView userAgreementText = (TextView) view.findViewById(R.id.agreement_text);
        userAgreementText.setMovementMethod(DisableBrowserMovementMethod.getInstance());
        // The link resource is put into the HTML agreement string, and the movement method set
        // just above handles taps on the link.
        userAgreementText.setText(Html.fromHtml(getResources().getString(R.string.signup_lisence_agreement_link, getString(R.string.user_agreement_link))));
        mNextButton = (Button) view.findViewById(R.id.next);
        // Listeners are attached last because they use every field bound above.
        initUIListeners();
        return view;
    }

    private void setBackground(View v) {
        ImageView imageView = (ImageView) v.findViewById(R.id.picture_background);
        Drawable drawable = FillAllBackgroundDrawable.getDefaultInstance(getActivity());
        imageView.setImageDrawable(drawable);
    }

    protected RegViewInterface getSurNameRegView(View v) {
        return (RegViewInterface) v.findViewById(R.id.reg_last_name);
    }

    protected RegViewInterface getFirstNameRegView(View v) {
        return (RegViewInterface) v.findViewById(R.id.reg_username);
    }

    /**
     * Each field gets a UserDataCheck around its own validator. Email focus goes to
     * mFocusEmailChange, while the name fields get their focus handlers in initFocusListeners.
     */
    private void initUIListeners() {
        mFirstNameEditText.addTextChangedListener(mNamesWatcher);
        mFirstNameCheck.setOnCheck(new UserDataCheck(new NameValidator(getActivity())));
        mSecondNameEditText.addTextChangedListener(mNamesWatcher);
        mSecondNameCheck.setOnCheck(new UserDataCheck(new SurnameValidator(getActivity())));
        mEmailTextView.addTextChangedListener(mEmailWatcher);
        mEmailTextView.setOnFocusChangeListener(mFocusEmailChange);
        mEmailCheck.setOnCheck(new UserDataCheck(new EmailValidator(getActivity())));
        mUserAgreementCheckBox.setOnCheckedChangeListener(mCheckListener);
        mNextButton.setOnClickListener(mOnClickNext);

        initFocusListeners();
    }

    /**
     * setOnFocusChangeListener replaces any earlier listener, so an override that skips this body
     * leaves focus on the name fields unable to clear their errors.
     */
    protected void initFocusListeners() {
        ErrorViewHolder firstNameHolder = new ErrorViewHolder(mFirstNameRegView);
        ErrorViewHolder secondNameHolder = new ErrorViewHolder(mSecondNameRegView);
        mFirstNameEditText.setOnFocusChangeListener(firstNameHolder);
        mSecondNameEditText.setOnFocusChangeListener(secondNameHolder);
    }

    /**
     * RESULT_OK passes the data on to the hosting activity and finishes it. RESULT_CANCELED with
     * data restores the account and shows the returned errors. Other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    // After this, getAccountData updates the restored object in place rather than
                    // building a new one.
                    mAccountData = (AccountData) data.getSerializableExtra(ACCOUNT_DATA);

                    // Unchecked cast; the extra must hold an ArrayList of ErrorValues.
                    ArrayList<ErrorValues> errList = (ArrayList<ErrorValues>) data.getSerializableExtra(ERRORS_LIST);

                    if (errList != null) {
                        showResErrors(errList);
                    }
                }
            }
        }
    }

    /**
     * Earlier messages and row marks are cleared first so old rounds don't linger. An empty list
     * therefore just clears the form and leaves the container hidden.
     */
    public void showResErrors(ArrayList<ErrorValues> errList) {
        hideErrorContainer();
        hideErrorViews();
        for (int i = 0; i < errList.size(); i++) {
            ErrorValues value = errList.get(i);
            processError(value);
        }
        if (!errList.isEmpty()) {
            showErrors();
        }
    }

    /**
     * Branches on the error key. Reached-accounts on auth_token is tested first, login and email
     * share one message built with E_MAIL as field name, domain only marks the email row, and
     * password goes to the subclass hook. Every value, matched or not, is logged as a
     * Registration_Error event with its string form.
     */
    @Analytics(name = "Registration", type = Analytics.Type.ERROR)
    protected void processError(@Analytics.Param(name = "Error") ErrorValues value) {
        if (value.getErr().equals(ErrorStatus.REACHED_ACCOUNTS) && value.getKey().equals("auth_token")) {
            addError(getString(R.string.reg_err_to_many_accounts));
        } else if (value.getKey().equals("login") || (value.getKey().equals("email"))) {
            addError(getErrorMessage(E_MAIL, value));
            mEmailRegView.setError(true);
        } else if (value.getKey().equals("domain")) {
            mEmailRegView.setError(true);
        } else if (value.getKey().equals("name.first")) {
            addError(getErrorMessage(mFirstNameRegView.getTitleText(), value));
            mFirstNameRegView.setError(true);
        } else if (value.getKey().equals("name.last")) {
            addError(getErrorMessage(mSecondNameRegView.getTitleText(), value));
            mSecondNameRegView.setError(true);
        } else if (value.getKey().equals("password")) {
            processPasswordError(value);
        }
        getActivity();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf(value));
        AnalyticsLogger.getEventLogger().logEvent("Registration_Error", map);
    }

    /**
     * True for exactly the six field keys processError handles, so it excludes the
     * reached-accounts auth_token case.
     */
    public static boolean canProcessError(ErrorValues value) {
        if (value.getKey().equals("login") || (value.getKey().equals("email")) || value.getKey().equals("domain") ||
                value.getKey().equals("name.first") || value.getKey().equals("name.last") || value.getKey().equals("password")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hook for subclasses with a password field; the base form does nothing here.
     */
    protected void processPasswordError(final ErrorValues value) {

    }

    protected void hideErrorContainer() {
        mErrors.removeAndHide();
    }

    protected void hideErrorViews() {
        mFirstNameRegView.setError(false);
        mSecondNameRegView.setError(false);
        mEmailRegView.setError(false);
    }

    protected String getErrorMessage(String fieldName, ErrorValues value) {
        return getErrorMessage(getActivity(), fieldName, value);
    }

    /** The same message for a screen that is no registration form (the confirmation screens). */
    static String getErrorMessage(Context context, String fieldName, ErrorValues value) {
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(value.getErr().getErrorMsg()));
        if (value.getErr() == ErrorStatus.INVALID) {
            sb.append(" ");
            sb.append(fieldName);
            sb.append(" ").append(context.getString(ErrorStatus.INVALID_END.getErrorMsg()));
        }
        return sb.toString();
    }

    /**
     * Clears the container and row marks, then checks all three fields without stopping early, so
     * every failing field is marked and logged. The method returns false if any check fails.
     */
    protected boolean isAccountDataValid() {
        hideErrorContainer();
        hideErrorViews();
        boolean isValid = true;
        // isCheck is assumed to run the field's validator, which reports through
        // UserDataCheck.addError.
        if (mFirstNameCheck.isCheck()) {
            mFirstNameRegView.setError(false);
        } else {
            firstNameValidatorFailed();
            isValid = false;
        }
        if (mSecondNameCheck.isCheck()) {
            mSecondNameRegView.setError(false);
        } else {
            secondNameValidatorFailed();
            isValid = false;
        }
        if (mEmailCheck.isCheck()) {
            mEmailRegView.setError(false);
        } else {
            emailValidatorFailed();
            isValid = false;
        }
        if (mIsEmailExist) {
            mErrors.addError(getString(R.string.reg_err_email_already_exists));
        }
        return isValid;
    }

    /**
     * Marks the first-name row and logs a fixed error code; the surname and email variants below
     * differ only in row and code.
     */
    @Analytics(name = "Registration", params = @Analytics.Param(name = "Error", value = "first_name_local_validator_failed"), type = Analytics.Type.ERROR)
    private void firstNameValidatorFailed() {
        mFirstNameRegView.setError(true);
        getActivity();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf("first_name_local_validator_failed"));
        AnalyticsLogger.getEventLogger().logEvent("Registration_Error", map);
    }

    @Analytics(name = "Registration", params = @Analytics.Param(name = "Error", value = "second_name_local_validator_failed"), type = Analytics.Type.ERROR)
    private void secondNameValidatorFailed() {
        mSecondNameRegView.setError(true);
        getActivity();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf("second_name_local_validator_failed"));
        AnalyticsLogger.getEventLogger().logEvent("Registration_Error", map);
    }

    @Analytics(name = "Registration", params = @Analytics.Param(name = "Error", value = "email_local_validator_failed"), type = Analytics.Type.ERROR)
    private void emailValidatorFailed() {
        mEmailRegView.setError(true);
        getActivity();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf("email_local_validator_failed"));
        AnalyticsLogger.getEventLogger().logEvent("Registration_Error", map);
    }

    protected void addError(String errorText) {
        mErrors.addError(errorText);
    }

    /**
     * The empty Rect sits at the container's origin, so the scroll view scrolls just enough to
     * bring its top-left corner on screen.
     */
    protected void showErrors() {
        mErrors.show();
        mScrollView.requestChildRectangleOnScreen((View) mErrors, new Rect(), false);
    }

    protected RegErrorsViewInterface getErrors() {
        return mErrors;
    }

    /**
     * Valid data goes to the subclass only with a connection; otherwise a toast appears. Invalid
     * data shows the errors collected during validation.
     */
    private void startRegConfirmActivity() {
        if (isAccountDataValid()) {
            hideErrorContainer();
            if (Util.hasInternetConnection(getActivity())) {
                processNextButtonClicked();
            } else {
                Toast.makeText(getActivity(), R.string.network_error_no_connection, Toast.LENGTH_SHORT).show();
            }
        } else {
            showErrors();
        }
    }

    /**
     * Called only after local validation passed and a connection was found.
     */
    abstract protected void processNextButtonClicked();

    /**
     * Reads the fields on every call. It creates the object once and then updates it in place, so
     * holders of the returned reference see later edits.
     */
    public AccountData getAccountData() {
        if (mAccountData == null) {
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(), getPassword());
        } else {
            mAccountData.setAccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(), getPassword());
        }
        return mAccountData;
    }

    /**
     * Uses the same key that onActivityResult reads the account back from.
     */
    protected void putExtrasInConfirmationIntent(Intent intent) {
        intent.putExtra(AbstractRegistrationFragment.ACCOUNT_DATA, getAccountData());
    }

    private String getUserName() {
        return mFirstNameEditText.getText().toString();
    }

    /**
     * Runs only with a valid login and both names filled. It snapshots a fresh AccountData before
     * the overridable factory builds the command from it.
     */
    private void requestAlternativeEmails() {
        hideErrorContainer();
        if (mEmailCheck.isCheck() && !TextUtils.isEmpty(mFirstNameEditText.getText()) && !TextUtils.isEmpty(mSecondNameEditText.getText())) {
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(), getPassword());
            final CheckEmailCmd cmd = getCheckEmailCmd();
            AsyncTaskCmd async = new AsyncTaskCmd(cmd) {
                @Override
                protected void onAsyncCommandCompleted() {
                    // The callback may arrive after the fragment is detached or the activity is
                    // closing. It touches views and resources, so it does nothing then.
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        if (cmd.getStatus() == Request.ResponseStatus.OK) {
                            if (cmd.isEmailExist()) {
                                // Flags the login as taken only if the server's login and domain
                                // equal what is typed now, so a reply for older text can't mark
                                // new text. Alternatives are offered either way.
                                if (cmd.getEmail().equals(getLogin()) && getDomain().equals(cmd.getDomain())) {
                                    setEmailExistsError(getString(R.string.reg_err_email_already_exists));
                                }
                                setEmailSuggestions(cmd.getAlternatives());
                            }
                        } else if (cmd.getStatus() == Request.ResponseStatus.ERROR) {
                            if (cmd.getErrList() != null) {
                                List<ErrorValues> errList = cmd.getErrList();
                                showErrorExistEmail(errList);
                            }
                        }
                    }
                }
            };
            async.execute();
        }
    }

    protected CheckEmailCmd getCheckEmailCmd() {
        return new CheckEmailCmd(getAccountData(), getActivity());
    }

    /**
     * Each matching entry adds the message again, so two E_MAIL errors add it twice.
     */
    private void showErrorExistEmail(List<ErrorValues> errList) {
        for (ErrorValues errValues : errList) {
            if (errValues.getKey().equals(E_MAIL)) {
                setEmailExistsError(getString(R.string.reg_err_email_exist));
            }
        }
    }

    /**
     * Adds the text, sets the flag the email watcher clears, shows the container at once, marks
     * the email row and logs the event.
     */
    @Analytics(name = "Registration", params = @Analytics.Param(name = "Error", value = "email_already_exists"), type = Analytics.Type.ERROR)
    protected void setEmailExistsError(String emailExistsText) {
        mErrors.addError(emailExistsText);
        setEmailExists(true);
        mErrors.show();
        mEmailRegView.setError(true);
        getActivity();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Error", String.valueOf("email_already_exists"));
        AnalyticsLogger.getEventLogger().logEvent("Registration_Error", map);
    }

    /**
     * Shown only while the email field still has focus, so a late reply doesn't open a dropdown
     * after the user moved on.
     */
    protected void setEmailSuggestions(final List<String> emails) {
        if (mEmailTextView.isFocused()) {
            showAltEmails(emails);
        }
    }

    /**
     * The adapter and the click listener are swapped together, so row positions match the
     * listener's meaning. Exactly 3 alternatives give 3 plain rows; 4 or more give 3 rows plus
     * show-more, whose listener keeps the full list.
     */
    private void showAltEmails(final List<String> emails) {
        List<String> items;
        if (emails.size() > SHOW_EMAILS) {
            items = new ArrayList<>(emails.subList(0, SHOW_EMAILS));
            items.add(getActivity().getString(R.string.show_more));
            mEmailTextView.setOnItemClickListener(new EmailsSuggestShowMoreListener(emails));
        } else {
            items = emails;
            mEmailTextView.setOnItemClickListener(new EmailsSuggestClickListener());
        }
        ArrayAdapter<String> adapter = createSuggestsAdapter(items);
        mEmailTextView.setAdapter(adapter);
        mEmailTextView.showDropDown();
    }

    /**
     * Keeps the part before the first "@", e.g. "ivan.p@host" becomes "ivan.p" with the cursor at
     * 6. Text without "@" stays whole. setText fires the email watcher, clearing the exists flag.
     */
    protected void onEmailSuggestClicked(final String selectedItem) {
        String[] email = selectedItem.split("@");
        mEmailTextView.setText(email[0]);
        mEmailTextView.setSelection(email[0].length());
    }

    /**
     * Clearing the text also fires the watcher. The dropdown is posted to the view's handler so it
     * opens on a later pass, after the text change and adapter swap are handled.
     */
    private void onShowMoreClicked(final List<String> emails) {
        ArrayAdapter<String> adapter = createSuggestsAdapter(emails);
        mEmailTextView.setText("");
        mEmailTextView.setAdapter(adapter);
        mEmailTextView.setOnItemClickListener(new EmailsSuggestClickListener());
        mEmailTextView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mEmailTextView.showDropDown();
            }
        });
    }

    /**
     * Uses the platform dropdown row, with text1 as the label view.
     */
    private ArrayAdapter<String> createSuggestsAdapter(final List<String> items) {
        return new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, items);
    }

    /**
     * Null by default for forms without this field; subclasses override it. The same holds for
     * getSex and getPassword.
     */
    protected Calendar getBirthday() {
        return null;
    }

    protected AccountData.Sex getSex() {
        return null;
    }

    /**
     * Needs both names filled. The OK reply offers alternatives. An error reply is treated as a
     * taken login only when the login isn't empty, and only isAdded guards this callback.
     */
    private void requestEmailSuggestsByName() {
        hideErrorContainer();
        String firstName = mFirstNameEditText.getText().toString();
        String secondName = mSecondNameEditText.getText().toString();
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(secondName)) {
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(), getPassword());
            final GetAltEmailByNameCmd cmd = getGetAltEmailByNameCmd();
            AsyncTaskCmd async = new AsyncTaskCmd(cmd) {
                @Override
                protected void onAsyncCommandCompleted() {
                    if (isAdded()) {
                        if (cmd.getStatus() == Request.ResponseStatus.OK) {
                            setEmailSuggestions(cmd.getAlternatives());
                        } else if (cmd.getStatus() == Request.ResponseStatus.ERROR) {
                            List<ErrorValues> errList = cmd.getErrList();
                            if (!getLogin().equals("") && errList != null) {
                                showErrorExistEmail(errList);
                            }
                        }
                    }
                }
            };
            async.execute();
        }
    }

    protected GetAltEmailByNameCmd getGetAltEmailByNameCmd() {
        return new GetAltEmailByNameCmd(getAccountData(), getActivity());
    }

    protected String getPassword() {
        return null;
    }

    /**
     * Paired with getLogin in AccountData and compared with the domain in the server's exists
     * reply.
     */
    abstract protected String getDomain();

    private String getSurName() {
        return mSecondNameEditText.getText().toString();
    }

    /**
     * A valid, non-empty login is checked directly; anything else falls back to suggestions built
     * from the names.
     */
    protected void getEmailSuggests() {
        if (mEmailCheck.isCheck() && !getLogin().equals("")) {
            requestAlternativeEmails();
        } else {
            requestEmailSuggestsByName();
        }
    }

    protected final String getLogin() {
        return mEmailTextView.getText().toString().toLowerCase(Locale.ROOT);
    }

    /**
     * One dialog is created and reused; its message and cancelable flag are reset on each call.
     */
    protected void startProgress() {
        if (mRequestDialog == null) {
            mRequestDialog = new ProgressDialog(getActivity());
        }
        mRequestDialog.setMessage(getResources().getString(
                R.string.check_email_available));
        mRequestDialog.setCancelable(true);
        mRequestDialog.show();
    }

    /**
     * Safe to call before startProgress, since it dismisses only a dialog that was created.
     */
    protected void stopProgress() {
        if (mRequestDialog != null) {
            mRequestDialog.dismiss();
        }
    }

    /**
     * Focus on a name field clears that row's error mark and empties the shared container.
     */
    private class ErrorViewHolder implements View.OnFocusChangeListener {
        private final RegViewInterface mErrorView;

        public ErrorViewHolder(RegViewInterface view) {
            mErrorView = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                getErrorView().setError(false);
                hideErrorContainer();
            }
        }

        protected RegViewInterface getErrorView() {
            return mErrorView;
        }
    }

    /**
     * Used only when the adapter ends with the show-more row; in a 4-row list position 3 opens the
     * full list and 0 to 2 pick a login.
     */
    private class EmailsSuggestShowMoreListener implements AdapterView.OnItemClickListener {
        private final List<String> mAllEmails;

        private EmailsSuggestShowMoreListener(@NotNull final List<String> allEmails) {
            mAllEmails = allEmails;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            boolean isLastItem;
            if (position == parent.getAdapter().getCount() - 1) {
                isLastItem = true;
            } else {
                isLastItem = false;
            }
            if (isLastItem) {
                onShowMoreClicked(mAllEmails);
            } else {
                onEmailSuggestClicked(parent.getAdapter().getItem(position).toString());
            }
        }
    }

    private class EmailsSuggestClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            onEmailSuggestClicked(parent.getAdapter().getItem(position).toString());
        }
    }

    /**
     * Connects a field validator to this fragment's error container and to the hosting activity as
     * Context.
     */
    protected class UserDataCheck extends AbstractUserDataCheck {
        private final Log LOG = Log.getLog(UserDataCheck.class);

        public UserDataCheck(final UserDataValidator userDataValidator) {
            super(userDataValidator);
        }

        @Override
        protected void addError(final String errorStr) {
            AbstractRegistrationFragment.this.addError(errorStr);
        }

        @Override
        protected Context getContext() {
            return AbstractRegistrationFragment.this.getActivity();
        }
    }
}
