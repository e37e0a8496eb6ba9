/*
 * Base for the confirmation step fragments. onAttach keeps the host as a
 * ConfirmationActivityInterface, onCreate reads the AccountData from the host's Intent, and
 * onViewCreated finds the error list and scroll view; the error helpers need that last step to
 * have run. Subclasses check input with isValid and pass server errors to onErrors. onErrors
 * either shows the messages here or ends the activity with RESULT_CANCELED, returning the errors,
 * the action and the account data.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.widget.RegErrorsViewInterface;

public abstract class ConfirmationBaseFragment extends Fragment {

    public static final String KEY_CONFIRMATION_ACTION = "confirmation_action";
    private static final String KEY_ACCOUNT_DATA = "account_data";

    private ConfirmationActivityInterface mActivity;

    private AccountData mAccountData;

    private RegErrorsViewInterface mRegErrors;

    private ScrollView mScrollView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time if the host does not implement
        // ConfirmationActivityInterface.
        mActivity = (ConfirmationActivityInterface) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onAccountRegistered works only while the fragment is attached.
        mActivity = null;
    }

    abstract protected String getAction();

    /** The name of the field the user types the code in, that the server's errors call "code". */
    abstract protected String getCodeFieldName();

    protected void onAccountRegistered(String cookie, AccountData accountData) {
        // Passes the default authenticator type as text; the host stores it as the account type.
        mActivity.onAccountRegistered(cookie, accountData, Authenticator.Type.DEFAULT.toString());
    }

    protected void startProgress() {
        // The host must also implement ProgressActivityInterface, or this cast throws.
        ProgressActivityInterface activity = ((ProgressActivityInterface) getActivity());
        activity.showProgress(getString(R.string.reg_dialog_text));
    }

    protected void stopProgress() {
        ProgressActivityInterface activity = ((ProgressActivityInterface) getActivity());
        activity.dismissProgress();
    }

    /**
     * Returns the action, the errors under "errors_list" and the account data to the calling
     * activity, marked RESULT_CANCELED, and then closes this screen.
     */
    protected void moveInPreviousActivity(ArrayList<ErrorValues> errorsList) {
        Intent intent = new Intent();
        intent.putExtra(KEY_CONFIRMATION_ACTION, getAction());
        intent.putExtra("errors_list", errorsList);
        intent.putExtra(KEY_ACCOUNT_DATA, mAccountData);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        if(intent != null){
            // Stays null when the extra is missing, and getAccountData then returns null.
            mAccountData = (AccountData) intent.getSerializableExtra(KEY_ACCOUNT_DATA);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRegErrors = getErrorsView(view);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
    }

    protected RegErrorsViewInterface getErrorsView(View v){
        return (RegErrorsViewInterface) v.findViewById(R.id.reg_errors);
    }

    protected AccountData getAccountData() {
        return mAccountData;
    }

    protected void addError(String error) {
        mRegErrors.addError(error);
    }

    protected void showErrors() {
        mRegErrors.show();
        // An empty rect at the child's origin asks the scroll view to bring the top of the error
        // list into view.
        mScrollView.requestChildRectangleOnScreen((View) mRegErrors, new Rect(), false);
    }

    protected void removeErrors() {
        mRegErrors.removeAndHide();
    }

    /** Adds the validator's message for the field's text; true when the text is valid. */
    protected boolean isValid(UserDataValidator<String> validator, EditText field) {
        UserDataValidator.Result result = validator.getValidationResult(field.getText().toString());
        if (result.isError()) {
            addError(result.getErrorMessage(getActivity()));
        }
        return !result.isError();
    }

    /**
     * Errors about the form's own fields send the user back to the form; the others are shown
     * here.
     */
    protected void onErrors(List<ErrorValues> errors) {
        // With no errors from the server, a generic "registration unavailable" message is shown
        // instead.
        if (errors == null || errors.isEmpty()) {
            addError(getString(R.string.registration_unavailable));
        } else {
            for (ErrorValues error : errors) {
                // The first error canProcessError accepts sends the whole list back and skips
                // showErrors. Messages added for earlier errors in the loop are then never shown.
                // Example: for errors [A, B] where only B is accepted, A's message is added, then
                // both go back.
                if (AbstractRegistrationFragment.canProcessError(error)) {
                    moveInPreviousActivity(new ArrayList<>(errors));
                    return;
                }
                // The server calls the entered code "code", so that key is swapped for the
                // subclass's field name before the message is looked up.
                addError(AbstractRegistrationFragment.getErrorMessage(getActivity(),
                        "code".equals(error.getKey()) ? getCodeFieldName() : error.getKey(), error));
            }
        }
        showErrors();
    }
}
