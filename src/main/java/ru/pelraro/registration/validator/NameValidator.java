/*
 * Validates a name: null or whitespace-only input, more than 40 characters, or any character
 * matched by PATTERN_INVALID_CHARSET is an error. The message ids come from three overridable
 * getters, which SurnameValidator replaces to reuse the same checks.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.util.List;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "NameValidator")
public class NameValidator extends BaseStringValidator
{
    private static final int MAX_NAME_LENGTH = 40;
    /**
     * Protected and static so subclasses can apply the same character set.
     */
    protected static final String PATTERN_INVALID_CHARSET = "[\\x00-\\x1F\\x22\\x3C\\x3E\\x26\\x3A]";
    private static final Log LOG = Log.getLog(NameValidator.class);

    public NameValidator(Context context)
    {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String value)
    {
        UserDataValidator.Result result = null;
        // Emptiness is judged on the trimmed text, but the 40-character limit below counts the
        // untrimmed value, including surrounding spaces.
        if (value == null || value.trim().length() == 0)
            result = new UserDataValidator.ResStrResult(getSmallNameRes());
        else if (value.length() > MAX_NAME_LENGTH)
            result = new UserDataValidator.ResStrResult(getLongNameRes());
        else
        {
            List<String> chars = getInvalidChars(PATTERN_INVALID_CHARSET, value);
            if (!chars.isEmpty())
                result = new InvalidCharsResult(getWrongCharsetRes(), chars);
            else
                result = new UserDataValidator.OkResult();
        }
        return result;
    }

    protected int getSmallNameRes()
    {
        return R.string.reg_err_first_name_small;
    }

    protected int getLongNameRes()
    {
        return R.string.reg_err_first_name_long;
    }

    protected int getWrongCharsetRes()
    {
        return R.string.reg_err_first_name_exist_charset;
    }
}
