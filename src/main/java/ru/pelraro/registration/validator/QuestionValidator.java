/*
 * Validates a security question after trimming: empty input and input longer than 64 characters
 * each get their own message, and everything else passes.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "QuestionValidator")
public class QuestionValidator extends BaseStringValidator
{
    private static final Log LOG = Log.getLog(QuestionValidator.class);

    public QuestionValidator(Context context)
    {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String value)
    {
        // Trimming first makes a whitespace-only question count as empty and keeps surrounding
        // spaces out of the length; value must be non-null because trim is called on it directly.
        value = value.trim();
        UserDataValidator.Result result = null;
        if (TextUtils.isEmpty(value))
            result = new UserDataValidator.ResStrResult(R.string.reg_err_qst);
        else if (value.length() < 1)
            result = new UserDataValidator.ResStrResult(R.string.reg_err_qst_small);
        else if (value.length() > 64)
            result = new UserDataValidator.ResStrResult(R.string.reg_err_qst_long);
        else
            result = new UserDataValidator.OkResult();
        return result;
    }
}
