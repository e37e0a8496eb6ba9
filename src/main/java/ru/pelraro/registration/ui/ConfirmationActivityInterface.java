/*
 * Host activity callback, given the session cookie, account data and account type of a finished
 * sign-up.
 */
package ru.pelraro.registration.ui;

public interface ConfirmationActivityInterface {
    void onAccountRegistered(String cookie, AccountData accountData, String accountType);
}
