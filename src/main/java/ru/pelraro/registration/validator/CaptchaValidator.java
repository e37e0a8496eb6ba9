/*
 * Accepts a non-empty captcha made only of ASCII letters and digits; an empty value gets the
 * too-short message, and any other characters are listed in the error.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "CaptchaValidator")
public class CaptchaValidator extends BaseStringValidator
{
    private static final Log LOG = Log.getLog(CaptchaValidator.class);

    private static final String PATTERN = "[^a-zA-Z0-9]+";

    public CaptchaValidator(Context context)
    {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String value)
    {
        UserDataValidator.Result result = null;
        if (TextUtils.isEmpty(value))
            result = new UserDataValidator.ResStrResult(R.string.reg_err_captcha_small);
        else
        {
            // Input "ab-1 2" matches "-" and " ", so the error names "-" and the space label.
            List<String> chars = getInvalidChars(PATTERN, value);
            if (!chars.isEmpty())
                result = new InvalidCharsResult(R.string.reg_err_captcha_should_not_contain, chars);
            else
                result = new UserDataValidator.OkResult();
        }
        return result;
    }
}
