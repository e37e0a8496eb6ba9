/*
 * Bridges a text field to a UserDataValidator. onCheck validates the field's current text and
 * returns whether it passed. On failure it resolves the error message with the subclass's Context
 * and hands it to the subclass through addError.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.widget.EditText;

import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.util.log.Log;

public abstract class AbstractUserDataCheck implements ICheckable
{
    private static final Log LOG = Log.getLog(AbstractUserDataCheck.class);
    private UserDataValidator validator;

    public AbstractUserDataCheck(UserDataValidator validator)
    {
        this.validator = validator;
    }

    @Override
    public boolean onCheck(EditText tv)
    {
        boolean result = true;
        UserDataValidator.Result validationResult = validator.getValidationResult(tv.getText().toString());
        if (validationResult.isError())
        {
            addError(validationResult.getErrorMessage(getContext()));
            // Only an error result reaches addError, so getErrorMessage is never asked of an
            // OkResult here, whose message would be null.
            result = false;
        }
        return result;
    }


    protected abstract void addError(String msg);
    protected abstract Context getContext();

}
