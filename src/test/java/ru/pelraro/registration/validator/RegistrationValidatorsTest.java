/*
 * Checks that each sign-up field validator maps bad input to the string resource of its own error.
 * The check helper turns a result into that resource id, or 0 for valid input. The one exception
 * is the forbidden-characters message, which lists the characters found and so is compared as full
 * text from getErrorMessage.
 */
package ru.pelraro.registration.validator;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.Authenticator.R;

/**
 * The sign-up form's field rules: each error branch gives its own message (valid input takes the
 * sign-up job's path, SignUpTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationValidatorsTest {

    /**
     * Application context, used both to build the validators and to resolve expected strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The string resource of the error, 0 when the value is valid. */
    private static int check(UserDataValidator<String> validator, String value) {
        UserDataValidator.Result result = validator.getValidationResult(value);
        // The cast assumes every error result here is a ResStrResult; any other error type throws
        // ClassCastException and fails the test.
        return result.isError() ? ((UserDataValidator.ResStrResult) result).getStringResId() : 0;
    }

    private static String repeat(char c, int n) {
        // An array of n NUL chars becomes n copies of c: repeat('a', 3) gives "aaa".
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void names() {
        NameValidator first = new NameValidator(context);
        // Spaces alone give the too-small error, and 41 letters give the too-long one.
        assertEquals(R.string.reg_err_first_name_small, check(first, "   "));
        assertEquals(R.string.reg_err_first_name_long, check(first, repeat('a', 41)));
        assertEquals(R.string.reg_err_first_name_exist_charset, check(first, "Iv<an>"));
    }

    @Test
    public void mailboxName() {
        EmailValidator email = new EmailValidator(context);
        assertEquals(R.string.reg_err_email_write, check(email, ""));
        // Each case triggers only the rule under test: "abc" is too short, 32 letters too long,
        // "12345" has no letter, and a leading dot or trailing underscore breaks the first or last
        // char rule.
        assertEquals(R.string.invalid_email_too_short, check(email, "abc"));
        assertEquals(R.string.reg_err_email_long, check(email, repeat('a', 32)));
        assertEquals(R.string.reg_err_email_no_letter, check(email, "12345"));
        assertEquals(R.string.reg_err_email_first_char, check(email, ".ivan"));
        assertEquals(R.string.reg_err_email_last_char, check(email, "ivan_"));
        // The message lists the forbidden characters in the order they occur, "#" then "!", joined
        // by a comma; the last one, the space, follows the localized "and" and is named by its own
        // string.
        assertEquals(context.getString(R.string.reg_err_email_should_not_contain) + " #, ! " + context.getString(R.string.and)
                + " " + context.getString(R.string.space), email.getValidationResult("iv#a!n p2").getErrorMessage(context));
    }

    @Test
    public void password() {
        PasswordValidator password = new PasswordValidator(context);
        // The login is set first so the like-username rule has something to compare "ivan.petrov"
        // against.
        password.setLogin("ivan.petrov");
        assertEquals(R.string.reg_err_email_email_exist, check(password, ""));
        assertEquals(R.string.reg_err_password_small, check(password, "a1b2c"));
        assertEquals(R.string.reg_err_password_long, check(password, repeat('x', 41)));
        assertEquals(R.string.reg_err_password_like_username, check(password, "ivan.petrov"));
        assertEquals(R.string.reg_err_password_only_digit, check(password, "12345678"));
        // Three different patterns, separators among digits, a keyboard row with digits and a
        // repeated triple, all map to the same similar error.
        assertEquals(R.string.reg_err_password_similar, check(password, "12.34.56"));
        assertEquals(R.string.reg_err_password_similar, check(password, "qwerty123"));
        assertEquals(R.string.reg_err_password_similar, check(password, "abcabcabc"));
        // The space is the only character breaking the charset rule here; the length and the
        // letter-digit mix pass the earlier checks.
        assertEquals(R.string.reg_err_password_should_not_contain_charset, check(password, "Kl9 mpq7"));
    }

    @Test
    public void confirmationFields() {
        // Empty or blank input gives each field's empty error, and a wrong character gives its
        // charset or format error.
        assertEquals(R.string.reg_err_phone_exist, check(new PhoneNumberValidator(context), ""));
        assertEquals(R.string.reg_err_phone_characters, check(new PhoneNumberValidator(context), "+7 912 abc"));
        assertEquals(R.string.reg_err_code_small, check(new PhoneCodeValidator(context), ""));
        assertEquals(R.string.reg_err_code, check(new PhoneCodeValidator(context), "12a4"));
        assertEquals(R.string.reg_err_captcha_small, check(new CaptchaValidator(context), ""));
        assertEquals(R.string.reg_err_captcha_should_not_contain, check(new CaptchaValidator(context), "ab-c"));
        assertEquals(R.string.reg_err_qst, check(new QuestionValidator(context), "  "));
        // 65 characters is too long for both the question and the answer.
        assertEquals(R.string.reg_err_qst_long, check(new QuestionValidator(context), repeat('q', 65)));
        assertEquals(R.string.reg_err_answer, check(new AnswerValidator(context), " "));
        assertEquals(R.string.reg_err_answer_long, check(new AnswerValidator(context), repeat('a', 65)));
    }
}
