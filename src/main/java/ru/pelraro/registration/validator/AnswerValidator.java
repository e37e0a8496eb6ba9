/*
 * Validates a free-text answer after trimming: empty input gets one message, more than 64
 * characters another, and anything else passes.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "AnswerValidator")
public class AnswerValidator extends BaseStringValidator
{
    private static final Log LOG = Log.getLog(AnswerValidator.class);

    public AnswerValidator(Context context)
    {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String value)
    {
        // Trimming comes first, so a whitespace-only answer counts as empty and the 64-character
        // limit applies to the trimmed text; value must be non-null because trim is called on it
        // directly.
        value = value.trim();
        UserDataValidator.Result result = null;
        if (TextUtils.isEmpty(value))
            result = new UserDataValidator.ResStrResult(R.string.reg_err_answer);
        else if (value.length() < 1)
            result = new UserDataValidator.ResStrResult(R.string.reg_err_answer_small);
        else if (value.length() > 64)
            result = new UserDataValidator.ResStrResult(R.string.reg_err_answer_long);
        else
            result = new UserDataValidator.OkResult();
        return result;
    }
}
