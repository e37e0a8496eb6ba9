/*
 * Checks only the character set of a phone number: digits, hyphen, plus and space are allowed, and
 * every other character is listed in the error. Order, count and length are not checked.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "PhoneNumberValidator")
public class PhoneNumberValidator extends BaseStringValidator
{
    private static final Log LOG = Log.getLog(PhoneNumberValidator.class);
    private static final String PHONE_PATTERN = "[^0-9\\-+ ]+";

    public PhoneNumberValidator(Context context)
    {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String value)
    {
        UserDataValidator.Result result = null;
        if (TextUtils.isEmpty(value))
        {
            result = new UserDataValidator.ResStrResult(R.string.reg_err_phone_exist);
        }
        else
        {
            // For "+7 (900)" the list is "(" and ")"; space is allowed, so the space label never
            // appears here.
            List<String> list = getInvalidChars(PHONE_PATTERN, value);
            result = list.isEmpty() ? new UserDataValidator.OkResult() : new InvalidCharsResult(R.string.reg_err_phone_characters, list);
        }
        return result;
    }
}
