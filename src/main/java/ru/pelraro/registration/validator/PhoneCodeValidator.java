/*
 * Accepts a code only when it is non-empty and consists entirely of ASCII digits; no length limit
 * is applied.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "PhoneCodeValidator")
public class PhoneCodeValidator extends BaseStringValidator
{
    private static final Log LOG = Log.getLog(PhoneCodeValidator.class);

    private static final String PATTERN = "[0-9]+";

    public PhoneCodeValidator(Context context)
    {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String value)
    {
        UserDataValidator.Result result = null;
        if (TextUtils.isEmpty(value))
            result = new UserDataValidator.ResStrResult(R.string.reg_err_code_small);
        else
        {
            // The pattern is compiled on every call, and matches() requires the whole string to
            // fit, so "12a4" or " 1234" gets reg_err_code rather than a character list.
            Pattern pattern = Pattern.compile(PATTERN);
            Matcher matcher = pattern.matcher(value);
            if (!matcher.matches())
                result = new UserDataValidator.ResStrResult(R.string.reg_err_code);
            else
                result = new UserDataValidator.OkResult();
        }
        return result;
    }
}
