/*
 * Checks an email value in a fixed order and stops at the first failure. The order is emptiness, a
 * minimum length from resources, a 31-character maximum, at least one ASCII letter, and an ASCII
 * letter or digit at both ends. Last comes a character whitelist whose violations are listed
 * through InvalidCharsResult.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "EmailValidator")
public class EmailValidator extends BaseStringValidator
{
    private static final int MAX_EMAIL_LENGTH = 31;
    private final int MIN_EMAIL_LENGTH;
    private static final Log LOG = Log.getLog(EmailValidator.class);
    private static final String EMAIL_PATTERN = "[^a-zA-Z0-9\\+\\.\\_\\-]+";

    public EmailValidator(Context context)
    {
        super(context);
        // The minimum comes from an integer resource, so unlike the maximum it is set per instance
        // and can differ by configuration.
        MIN_EMAIL_LENGTH = context.getResources().getInteger(R.integer.email_min_length);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String value)
    {
        UserDataValidator.Result result = null;
        if (TextUtils.isEmpty(value))
            result = new UserDataValidator.ResStrResult(R.string.reg_err_email_write);
        else if (value.length() < MIN_EMAIL_LENGTH)
            result = new UserDataValidator.ResStrResult(R.string.invalid_email_too_short);
        else if (value.length() > MAX_EMAIL_LENGTH)
            result = new UserDataValidator.ResStrResult(R.string.reg_err_email_long);
        else if (!hasLetter(value))
            result = new UserDataValidator.ResStrResult(R.string.reg_err_email_no_letter);
        else
        {
            // The value is non-empty here, so the first and last indexes are in range; a leading
            // or trailing dot, plus, underscore or hyphen is rejected before the whitelist is
            // consulted.
            char firstCh = value.charAt(0);
            if (isDigit(firstCh) || isLetter(firstCh))
            {
                char lastCh = value.charAt(value.length() - 1);
                if (isDigit(lastCh) || isLetter(lastCh))
                {
                    // Allowed characters are ASCII letters, digits, +, ., _ and -; for "john#doe"
                    // the error lists "#".
                    List<String> chars = getInvalidChars(EMAIL_PATTERN, value);
                    if (!chars.isEmpty())
                        result = new InvalidCharsResult(R.string.reg_err_email_should_not_contain, chars);
                    else
                        result = new UserDataValidator.OkResult();
                }
                else
                    result = new UserDataValidator.ResStrResult(R.string.reg_err_email_last_char);
            }
            else
                result = new UserDataValidator.ResStrResult(R.string.reg_err_email_first_char);
        }
        return result;
    }

    private boolean hasLetter(String value)
    {
        boolean hasLetter = false;
        char[] valueChars = value.toCharArray();
        for (char aCh : valueChars)
        {
            if (isLetter(aCh))
            {
                hasLetter = true;
                break;
            }

        }
        return hasLetter;
    }

    private boolean isDigit(char c)
    {
        return (c >= '0' && c <= '9');
    }

    /**
     * ASCII only, unlike Character.isLetter, so accented or non-Latin letters neither satisfy
     * hasLetter nor count as valid end characters.
     */
    private boolean isLetter(char c)
    {
        return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
    }

}
