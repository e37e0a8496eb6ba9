/*
 * Holds an account's name and type in public final fields, built from an Android Account or from
 * two strings. The string constructor rejects an empty type, while the name is checked only when
 * checkName is called.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.text.TextUtils;

import ru.pelraro.util.log.Log;

public class MailAccount {

    private final static Log LOG = Log.getLog(MailAccount.class);

    public final String name;
    public final String type;

    public MailAccount(final Account account) {
        this.name = account.name;
        this.type = account.type;
    }

    public MailAccount(final String name, final String type) {
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("the type must not be empty: " + type);
        }
        this.name = name;
        this.type = type;
    }

    /**
     * Throws for a null or empty name; callers must invoke it when they need a name.
     */
    public void checkName() {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("the name must not be empty: " + name);
        }
    }

}
