/*
 * Serves the AccountManager binder for the application's accounts and holds static helpers that
 * the login screens use to classify and check logins. When the system binds the service, onCreate
 * builds one AccountAuthenticator and onBind hands out its binder. That authenticator answers
 * add-account requests, and token requests with no cached token, with an intent for the login
 * screen, resolved by ACTION_LOGIN within this package. The helpers sort a login into a sign-in
 * Type: phone-shaped logins are SMS, the listed Google and Microsoft mail domains are the OAuth
 * kinds, and any other login needs a password.
 */
package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import ru.pelraro.auth.request.OutlookOauthSendAgentRequest;

/**
 * The account authenticator service of the application (declared in the manifest for its account
 * type), and the login helpers the sign-in screens share.
 */
public class Authenticator extends Service {

    /**
     * Bundle key for the password in options; ExternalOAuthStrategy also uses it to carry the
     * external token.
     */
    public static final String KEY_PASSWORD = "password";
    public static final String ACTION_LOGIN = "ru.pelraro.auth.LOGIN";

    /**
     * How an account signs in: with a password, through Google's or Outlook's OAuth pages, or
     * by SMS (phone numbers).
     */
    public enum Type {
        DEFAULT, OAUTH, OUTLOOK_OAUTH, SMS;

        public static Type getTypeByDomain(String domain) {
            // The domain is compared lower-cased, so "GMail.com" gives OAUTH; a null domain
            // becomes "" and falls through to DEFAULT.
            String d = domain == null ? "" : domain.toLowerCase(Locale.ROOT);
            if (d.equals("gmail.com") || d.equals("googlemail.com")) {
                return OAUTH;
            } else if (d.equals("outlook.com") || d.equals("hotmail.com") || d.equals("live.com")) {
                return OUTLOOK_OAUTH;
            }
            return DEFAULT;
        }
    }

    /**
     * Account types of the mail services, as the AccountManager knows them.
     */
    public enum ValidAccountTypes {
        MAIL_RU("ru.pelraro"), MY_COM("com.my");

        private final String mValue;

        ValidAccountTypes(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Returns null for an unknown or null value, so callers must check the result before use.
         */
        public static ValidAccountTypes getEnumByValue(String value) {
            for (ValidAccountTypes type : values()) {
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    public static class CredentialsValidator {
        public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
                "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        /**
         * An optional leading plus and then 10 to 15 digits, nothing else: "+79001234567" matches,
         * "8-900-123" does not.
         */
        static final Pattern PHONE_PATTERN = Pattern.compile("\\+?[0-9]{10,15}");
    }

    /**
     * Gives the domain of a login for analytics ("" when it has none).
     */
    public static class DomainLogEvaluator {
        public DomainLogEvaluator() {
        }

        /**
         * An empty or null login gives ""; a login with no '@' is returned whole, because
         * getDomainWithoutCheck cuts from index -1 + 1 = 0.
         */
        public String evaluate(String login) {
            return TextUtils.isEmpty(login) ? "" : getDomainWithoutCheck(login);
        }
    }

    /**
     * Told when an external account must first be registered on the mail server.
     */
    public interface AuthVisitor {
        void visit(OutlookOauthSendAgentRequest request, Bundle data);
    }

    public static class AccountManagerWrapper {
        private final AccountManager mAccountManager;

        AccountManagerWrapper(Context context) {
            mAccountManager = AccountManager.get(context);
        }

        public Account[] getAccounts() {
            return mAccountManager.getAccounts();
        }

        public Account[] getAccountsByType(String type) {
            return mAccountManager.getAccountsByType(type);
        }
    }

    public static AccountManagerWrapper getAccountManagerWrapper(Context context) {
        return new AccountManagerWrapper(context);
    }

    public static Type getAccountType(String login, Bundle options) {
        // The phone test comes first, so an all-digit login is SMS before any domain is looked at.
        if (login != null && CredentialsValidator.PHONE_PATTERN.matcher(login).matches()) {
            return Type.SMS;
        }
        // For a login without '@', the whole login is taken as the domain; it matches no listed
        // domain and gives DEFAULT.
        return Type.getTypeByDomain(login == null ? null : getDomainWithoutCheck(login));
    }

    /**
     * A login must be an e-mail address (or a phone number, for SMS sign-in); a password is
     * needed unless the account signs in through OAuth or SMS.
     */
    public static boolean isUserDataValid(String login, String password) {
        // Rejects empty logins and any login that is neither an e-mail address nor a phone number.
        if (TextUtils.isEmpty(login) || !(CredentialsValidator.EMAIL_ADDRESS_PATTERN.matcher(login).matches()
                || CredentialsValidator.PHONE_PATTERN.matcher(login).matches())) {
            return false;
        }
        return getAccountType(login, null) != Type.DEFAULT || !TextUtils.isEmpty(password);
    }

    public static String getDomain(String login) {
        int at = login == null ? -1 : login.lastIndexOf('@');
        if (at < 0 || at == login.length() - 1) {
            throw new IllegalArgumentException("no domain in login " + login);
        }
        return login.substring(at + 1);
    }

    public static String getDomainWithoutCheck(String login) {
        // No checks here: with no '@' the index is -1 and the whole login comes back, and a null
        // login throws NullPointerException.
        return login.substring(login.lastIndexOf('@') + 1);
    }

    public static String getPassword(Bundle options) {
        return options == null ? null : options.getString(KEY_PASSWORD);
    }

    public static Intent getLoginActivityIntent(String packageName) {
        // setPackage limits resolution of the login action to activities of the given package.
        return new Intent(ACTION_LOGIN).setPackage(packageName);
    }

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // The authenticator is created once per service instance; onCreate runs before onBind in
        // the service lifecycle, so mAuthenticator is set when the binder is requested.
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * Adding an account opens the login screen; the session of a signed-in account is its auth
     * token, stored by the application.
     */
    private static class AccountAuthenticator extends AbstractAccountAuthenticator {

        private final Context mContext;

        AccountAuthenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // No account is created here. The bundle holds an intent to the login screen, which
            // carries the response so that screen can report back to the AccountManager caller.
            Intent intent = getLoginActivityIntent(mContext.getPackageName());
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            Bundle result = new Bundle();
            // Only the cached token is read; no network request is made here.
            String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
            // With no cached token, the login-screen intent is returned instead, with the
            // account's name under "add_account_login".
            if (TextUtils.isEmpty(token)) {
                Intent intent = getLoginActivityIntent(mContext.getPackageName());
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                intent.putExtra("add_account_login", account.name);
                result.putParcelable(AccountManager.KEY_INTENT, intent);
            } else {
                // A cached token is returned directly, together with the account's name and type.
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
            }
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Reports every requested feature as absent, whatever the list holds.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
