package ru.pelraro.auth;

import android.text.TextUtils;

import java.util.Locale;

import ru.pelraro.Authenticator.R;

/**
 * The mail services the login screens know: how each is named in extras ("EMAIL_SERVICE_TYPE"),
 * its logo, its default domain and whether the domain suggestions apply to it.
 */
public class EmailServiceResources {

    public enum MailServiceResources {
        MAILRU("LOGIN_TO_MAILRU_DOMAIN", true, R.drawable.logo_service_mailru, true, "@pelraro.ru"),
        MAILRU_DEFAULT("LOGIN_TO_MAILRU_DOMAIN", false, R.drawable.logo_service_mailru, true, "@pelraro.ru"),
        MYCOM("LOGIN_TO_MYCOM_DOMAIN", true, R.drawable.logo_service_mycom, false, "@pelraro.com"),
        GOOGLE("LOGIN_TO_GOOGLE_DOMAIN", true, R.drawable.logo_service_google, false, "@gmail.com"),
        OUTLOOK("LOGIN_TO_OUTLOOK_DOMAIN", true, R.drawable.logo_service_outlook, false, "@outlook.com"),
        HOTMAIL("LOGIN_TO_HOTMAIL_DOMAIN", true, R.drawable.logo_service_hotmail, false, "@hotmail.com"),
        YAHOO("LOGIN_TO_YAHOO_DOMAIN", true, R.drawable.logo_service_yahoo, false, "@yahoo.com"),
        EXCHANGE("LOGIN_TO_EXCHANGE_DOMAIN", false, R.drawable.logo_service_other, false, ""),
        OTHER("LOGIN_TO_OTHER_DOMAIN", false, R.drawable.logo_service_other, false, "");

        private final String mService;
        private final boolean mShowLogo;
        private final int mLogoResourceId;
        private final boolean mShowDomainsPanel;
        private final String mDefaultDomain;

        MailServiceResources(String service, boolean showLogo, int logoResourceId, boolean showDomainsPanel,
                             String defaultDomain) {
            mService = service;
            mShowLogo = showLogo;
            mLogoResourceId = logoResourceId;
            mShowDomainsPanel = showDomainsPanel;
            mDefaultDomain = defaultDomain;
        }

        public String getService() {
            return mService;
        }

        public boolean showLogo() {
            return mShowLogo;
        }

        public int getLogoResourceId() {
            return mLogoResourceId;
        }

        public boolean showDomainsPanel() {
            return mShowDomainsPanel;
        }

        public int getInvalidLoginTextId() {
            return R.string.mapp_err_auth;
        }

        /**
         * The domain with its '@', e.g. appended to a bare login; empty for services with no
         * single domain.
         */
        public String getDefaultDomain() {
            return mDefaultDomain;
        }

        /**
         * The service named in an extra; without one, the default service of the account type.
         */
        public static MailServiceResources fromString(String emailServiceType, String accountType) {
            if (!TextUtils.isEmpty(emailServiceType)) {
                for (MailServiceResources service : values()) {
                    if (service.mService.equals(emailServiceType)) {
                        return service;
                    }
                }
            }
            return Authenticator.ValidAccountTypes.MY_COM.getValue().equals(accountType) ? MYCOM : MAILRU_DEFAULT;
        }

        /**
         * The service whose default domain the login ends with; OTHER when none does.
         */
        public static MailServiceResources fromAccount(String login) {
            String domain = login == null || login.indexOf('@') < 0 ? "" : login.substring(login.lastIndexOf('@')).toLowerCase(Locale.ROOT);
            for (MailServiceResources service : values()) {
                if (!TextUtils.isEmpty(service.mDefaultDomain) && service.mDefaultDomain.equals(domain)) {
                    return service;
                }
            }
            return OTHER;
        }
    }
}
