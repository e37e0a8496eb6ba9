/*
 * Holds the signed-in user's email, cookie, CSRF token and API key, and persists them as user data
 * on one AccountManager account of ACCOUNT_TYPE. Instances come only from restore, empty or
 * clearToken, because the constructor is private. restore reads the first account of that type or,
 * when none exists, migrates values from old preference keys into a new account. store writes the
 * fields back, creating the account if needed, and isAuthorized depends only on the cookie.
 */
package ru.pelraro.calendar.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.calendar.utils.PrefUtil;

public class UserSession {
    /**
     * User-data keys under which store writes and restore reads each field.
     */
    public static final String EMAIL_KEY = "e1";
    public static final String COOKIE_KEY = "e2";
    public static final String CSRF_TOKEN_KEY = "e3";
    public static final String API_KEY_KEY = "ak";
    private String cookie;
    private String email;
    private String csrfToken;
    private String apiKey;

    private UserSession() {
        // private constructor
    }

    public static final String ACCOUNT_TYPE = "ru.pelraro.calendar";

    public synchronized String getEmail() {
        return email;
    }

    public synchronized String getCookie() {
        return cookie;
    }

    /**
     * The CSRF token and API key accessors are not synchronized, unlike those for email and
     * cookie.
     */
    public String getCsrfToken() {
        return csrfToken;
    }

    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Sets email and cookie together under the instance lock; a non-null cookie makes isAuthorized
     * true.
     */
    public synchronized void startSession(String email, String cookie) {
        this.email = email;
        this.cookie = cookie;
    }

    public synchronized boolean isAuthorized() {
        return cookie != null;
    }

    /**
     * Clears only the in-memory fields; a later store writes the nulls into the account, since
     * store also accepts a totally empty session.
     */
    public synchronized void clearSession() {
        email = null;
        cookie = null;
        csrfToken = null;
        apiKey = null;
    }

    public void logout(Context context) {
        // Removes the first account of ACCOUNT_TYPE without waiting for the result, which the
        // empty callback ignores; the in-memory fields stay as they are.
        AccountManager am = AccountManager.get(context);
        Account[] account = am.getAccountsByType(ACCOUNT_TYPE);
        if (account.length > 0)
            am.removeAccount(account[0], new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> booleanAccountManagerFuture) {
                }
            }, null);
    }

    /**
     * Store session data in AccountManager
     *
     * @param context Context
     */
    public void store(Context context) {
        // Writes when email is non-empty or when every field is empty, so a cleared session
        // overwrites stored values; a session with no email but some other field set writes
        // nothing.
        if (!TextUtils.isEmpty(email) || isTotallyEmpty()) {
            AccountManager am = AccountManager.get(context);
            Account[] account = am.getAccountsByType(ACCOUNT_TYPE);

            // With no account yet, one is created carrying all four fields as its initial user
            // data; otherwise the first existing account is updated field by field.
            if (account.length == 0) {
                Account acc = new Account("calendar@app.example", ACCOUNT_TYPE);

                Bundle b = new Bundle();
                b.putString(EMAIL_KEY, email);
                b.putString(COOKIE_KEY, cookie);
                b.putString(API_KEY_KEY, apiKey);
                b.putString(CSRF_TOKEN_KEY, csrfToken);

                am.addAccountExplicitly(acc, "fakepasshere", b);
            } else {
                am.setUserData(account[0], EMAIL_KEY, email);
                am.setUserData(account[0], COOKIE_KEY, cookie);
                am.setUserData(account[0], API_KEY_KEY, apiKey);
                am.setUserData(account[0], CSRF_TOKEN_KEY, csrfToken);
            }
        }
    }

    /**
     * Restore data from AccountManager
     *
     * @param context Context
     * @return UserSession instance
     */
    public static UserSession restore(Context context) {
        AccountManager am = AccountManager.get(context);

        UserSession session = new UserSession();

        Account[] account = am.getAccountsByType(ACCOUNT_TYPE);
        // With no account, old preference values are moved into a new account and the old keys are
        // cleared. The migrated session is returned, or an empty one when nothing was stored.
        if (account.length == 0) {
            // try restore old
            session = restoreOld(context);
            if (!session.isTotallyEmpty()) {
                session.store(context);

                // and clear old store
                PrefUtil prefs = PrefUtil.getInstance(context);
                // The old keys are nulled only after store has been called with the migrated
                // values.
                prefs.saveString("user", null);
                prefs.saveString("cookie", null);
                prefs.saveString("csrftoken", null);
                prefs.saveString("api_key", null);
            } else {
                session = UserSession.empty();
            }
        } else {
            // Keys missing from the account read back as null.
            session.email = am.getUserData(account[0], EMAIL_KEY);
            session.apiKey = am.getUserData(account[0], API_KEY_KEY);
            session.cookie = am.getUserData(account[0], COOKIE_KEY);
            session.csrfToken = am.getUserData(account[0], CSRF_TOKEN_KEY);
        }

        return session;
    }

    /**
     * Old data restore. Just for migrate data to Account.
     *
     * @param context Context
     * @return UserSession
     */
    private static UserSession restoreOld(Context context) {
        // Reads the four old preference keys, each defaulting to null.
        UserSession session = new UserSession();

        // Restore saved email, cookie, csrfToken and api key
        PrefUtil prefs = PrefUtil.getInstance(context);
        String email = prefs.loadString("user", null);
        String token = prefs.loadString("cookie", null);
        session.startSession(email, token);

        String csrfToken = prefs.loadString("csrftoken", null);
        session.setCsrfToken(csrfToken);

        String apiKey = prefs.loadString("api_key", null);
        session.setApiKey(apiKey);

        return session;
    }

    /**
     * Returns true if all four values are null or empty.
     */
    public boolean isTotallyEmpty() {
        return TextUtils.isEmpty(apiKey) && TextUtils.isEmpty(cookie) && TextUtils.isEmpty(csrfToken) && TextUtils.isEmpty(email);
    }

    public static UserSession clearToken(Context context) {
        // Drops only the cookie, so isAuthorized becomes false while email, CSRF token and API key
        // are kept, then persists the result.
        UserSession session = restore(context);
        session.cookie = null;
        session.store(context);
        return session;
    }

    public static UserSession empty() {
        // All fields are null, so isAuthorized returns false and isTotallyEmpty returns true.
        return new UserSession();
    }
}
