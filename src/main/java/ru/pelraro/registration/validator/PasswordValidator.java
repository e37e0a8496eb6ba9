/*
 * Validates a password through a chain of checks that stops at the first failure. The checks are:
 * empty, under 6 or over 40 characters, equal to the login, digits only, digits and dots only,
 * repetitive as judged by isSimplePassword, an exact entry of BAD_PASSWORDS, and any character
 * outside '!'..'~', which is listed in the error. The login comes from setLogin and must be set
 * before validation for that comparison to apply.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "PasswordValidator")
public class PasswordValidator extends BaseStringValidator
{

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 40;
    private static final Log LOG = Log.getLog(PasswordValidator.class);
    /**
     * Compared with equals, so matching is exact and case-sensitive: "Qwerty" does not match
     * "qwerty".
     */
    private static final String[] BAD_PASSWORDS = { "qwerty", "1q2w3e", "1q2w3e4r", "q1w2e3", "q1w2e3r4", "123qwe", "qazwsx", "qazwsxedc", "qweasd", "qweasdzxc", "asdfgh", "asdfghjkl", "zxcvbn", "gfhjkm", "qwerty123", "password",};

    private String login;

    public PasswordValidator(Context context)
    {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String value)
    {
        UserDataValidator.Result result = null;
        if (TextUtils.isEmpty(value))
        {
            result = new UserDataValidator.ResStrResult(R.string.reg_err_email_email_exist);
        }
        else if (value.length() < MIN_PASSWORD_LENGTH)
        {
            result = new UserDataValidator.ResStrResult(R.string.reg_err_password_small);
        }
        else if (value.length() > MAX_PASSWORD_LENGTH)
        {
            result = new UserDataValidator.ResStrResult(R.string.reg_err_password_long);
        }
        else if (value.equals(login))
        {
            // If setLogin was never called, login is null and equals returns false, so this branch
            // is not taken.
            result = new UserDataValidator.ResStrResult(R.string.reg_err_password_like_username);
        }
        else
        {
            String regex = "[0-9]+";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(value);
            // matches() needs the whole value to fit the regex, so "123456" stops here while
            // "12345a" continues.
            if (m.matches())
                result = new UserDataValidator.ResStrResult(R.string.reg_err_password_only_digit);
            else
            {
                regex = "[0-9\\.]+";
                p = Pattern.compile(regex);
                m = p.matcher(value);
                // Values of only digits and dots, such as "12.05.90", get the same message as
                // repetitive and listed passwords.
                if (m.matches())
                    result = new UserDataValidator.ResStrResult(R.string.reg_err_password_similar);
                else
                {
                    // Only a true result goes on to the list and character checks; false means the
                    // value was judged repetitive.
                    if (isSimplePassword(value))
                    {
                        for (int i = 0; i < BAD_PASSWORDS.length; i++)
                        {
                            if (value.equals(BAD_PASSWORDS[i]))
                                return new UserDataValidator.ResStrResult(R.string.reg_err_password_similar);
                        }
                        ArrayList<String> arrayCh = new ArrayList<String>();
                        for (int i = 0; i < value.length(); i++)
                        {
                            char ch = value.charAt(i);
                            // Spaces and characters below '!' or above '~' are collected once
                            // each, with space shown by its label; "pass wörd" yields the space
                            // label and "ö".
                            if ((ch < '!' || ch > '~') && !arrayCh.contains(ch == ' ' ? getSpaceLabel() : "" + ch))
                                arrayCh.add(ch == ' ' ? getSpaceLabel() : String.valueOf(ch));
                        }
                        if (arrayCh.size() > 0)
                        {
                            result = new InvalidCharsResult(R.string.reg_err_password_should_not_contain_charset, arrayCh);
                        }
                        else
                        {
                            result = new UserDataValidator.OkResult();
                        }
                    }
                    else { result = new UserDataValidator.ResStrResult(R.string.reg_err_password_similar); }
                }
            }
        }
        return result;
    }

    public boolean isSimplePassword(final String psd)
    {
        boolean simple = false;

        // When reached from getValidationResult the value has at least 6 characters, so these
        // indexes and the substrings from 3 and 4 are in range.
        char[] arrCh = new char[] { psd.charAt(0), psd.charAt(1), psd.charAt(2) };
        // begins
        String subStr = psd.substring(3, psd.length() - 1);
        int len = subStr.length();
        for (int i = 0; i < arrCh.length; i++)
        {
            // Returns false when the slice from index 3 up to but excluding the last character is
            // made entirely of one of the first three characters; for "aaaaaz" the slice "aa" is
            // all 'a'. The next loop runs the same test on the tail from index 4.
            if (getNumCh(subStr, arrCh[i]) == len)
                return simple;
        }

        // ends
        subStr = psd.substring(4, psd.length());
        len = subStr.length();
        for (int i = 0; i < arrCh.length; i++)
        {
            if (getNumCh(subStr, arrCh[i]) == len)
                return simple;
        }

        // Returns false when every character from index 3 on occurs among the first three:
        // "abcabc" has tail "abc" and is rejected, while "qwerty" breaks on 'r' and returns true.
        subStr = psd.substring(3, psd.length());
        for (int i = 0; i < subStr.length(); i++)
        {
            char ch = subStr.charAt(i);
            boolean isExist = false;
            for (int j = 0; j < arrCh.length; j++)
            {
                if (arrCh[j] == ch)
                    isExist = true;
            }
            if (!isExist)
                break;
            else if (i == subStr.length() - 1)
                return simple;
        }

        return true;
    }

    public int getNumCh(final String str, final char ch)
    {
        int num = 0;
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c == ch)
                num++;
        }
        return num;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }
}
