/*
 * Supplies OAuth client id and secret pairs through three OauthParamsProvider subclasses. Each
 * subclass turns the account type string into Authenticator.ValidAccountTypes with getEnumByValue
 * and throws IllegalArgumentException when no constant matches. It then builds an OauthParams from
 * a client id and a secret, passing the four trailing constructor arguments as null.
 * MailRuOauthParamsProvider chooses between a MY_COM pair, a MAILRU pair and a test pair, using a
 * boolean preference to select the test pair. The two Cloud providers serve only MAIL_RU and throw
 * for every other type.
 */
package ru.pelraro.auth;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.OauthParams;
import ru.pelraro.util.log.Log;

public class MailRuO2Params {

	private static final Log LOG = Log.getLog(MailRuO2Params.class);

    public static class MailRuOauthParamsProvider extends OauthParamsProvider {

        /**
         * Key looked up in the default SharedPreferences by useTestClientId; when it is true, the
         * test id and the test secret together replace the account's own pair.
         */
        private static final String USE_TEST_CLIENT_ID = "use_mailru_oauth_test_client_id";
        private static final String MAILRU_CLIENT_ID = "MAILRU_CLIENT_ID_PLACEHOLDER";
        private static final String MAILRU_SECRET_ID = "MAILRU_SECRET_PLACEHOLDER";
        private static final String MYCOM_CLIENT_ID = "MYCOM_CLIENT_ID_PLACEHOLDER";
        private static final String MYCOM_SECRET_ID = "MYCOM_SECRET_PLACEHOLDER";
        private static final String TEST_CLIENT_ID = "TEST_CLIENT_ID_PLACEHOLDER";
        private static final String TEST_SECRET_ID = "TEST_SECRET_PLACEHOLDER";
        private static final Log LOG = Log.getLog(MailRuOauthParamsProvider.class);

        public MailRuOauthParamsProvider() {
        }

        @Override
        public OauthParams getParams(String accountType, Context context) {
            final Authenticator.ValidAccountTypes type = Authenticator.ValidAccountTypes.getEnumByValue(accountType);
            // An account type string that resolves to no constant gives null and fails here, so no
            // preference is read for it.
            if (type == null || !Arrays.asList(Authenticator.ValidAccountTypes.values()).contains(type)) {
                throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'. QAuth parameters not exist for this account type.");
            }
            // Example: a type that resolves to MY_COM with the preference unset gives
            // MYCOM_CLIENT_ID and MYCOM_SECRET_ID. Every other resolved type, MAIL_RU included,
            // falls to the MAILRU pair. The preference is read once for each argument, so a change
            // made between the reads could mix a test id with a regular secret.
            return type == Authenticator.ValidAccountTypes.MY_COM ? new OauthParams(
                    useTestClientId(context, USE_TEST_CLIENT_ID) ? TEST_CLIENT_ID : MYCOM_CLIENT_ID,
                    useTestClientId(context, USE_TEST_CLIENT_ID) ? TEST_SECRET_ID : MYCOM_SECRET_ID, null, null,
                    null, null) : new OauthParams(
                    useTestClientId(context, USE_TEST_CLIENT_ID) ? TEST_CLIENT_ID : MAILRU_CLIENT_ID,
                    useTestClientId(context, USE_TEST_CLIENT_ID) ? TEST_SECRET_ID : MAILRU_SECRET_ID, null, null,
                    null, null);
        }
    }

    /**
     * Parameters used for the CLOUD package in O2AuthApp; only MAIL_RU accounts get a result.
     */
    public static class CloudOauthParamsProvider extends OauthParamsProvider {

        private static final Log LOG = Log.getLog(CloudOauthParamsProvider.class);

        private static final String MAILRU_CLIENT_ID = "CLOUD_CLIENT_ID_PLACEHOLDER";
        private static final String MAILRU_SECRET_ID = "CLOUD_SECRET_PLACEHOLDER";

        public CloudOauthParamsProvider() {
        }

        @Override
        public OauthParams getParams(String accountType, Context context) {
            final Authenticator.ValidAccountTypes type = Authenticator.ValidAccountTypes.getEnumByValue(accountType);
            if (type == null || !Arrays.asList(Authenticator.ValidAccountTypes.values()).contains(type)) {
                throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'. QAuth parameters not exist for this account type.");
            }
            // A resolved type other than MAIL_RU passes the check above and still fails here with
            // its own message.
            if (type == Authenticator.ValidAccountTypes.MAIL_RU) {
                return new OauthParams(
                        MAILRU_CLIENT_ID,
                        MAILRU_SECRET_ID, null, null,
                        null, null);
            } else {
                throw new IllegalArgumentException("There is no OauthParams for " + type +" account type");
            }
        }
    }

    /**
     * Same flow as CloudOauthParamsProvider with a different client id; O2AuthApp.CLOUD_TEST gets
     * it through OauthParamsFactory.createCloudProvider2.
     */
    public static class CloudOauthParamsProvider2 extends OauthParamsProvider {

        private static final Log LOG = Log.getLog(CloudOauthParamsProvider.class);

        private static final String MAILRU_CLIENT_ID = "test_client_id";
        private static final String MAILRU_SECRET_ID = "CLOUD_SECRET_PLACEHOLDER";

        @Override
        public OauthParams getParams(String accountType, Context context) {
            final Authenticator.ValidAccountTypes type = Authenticator.ValidAccountTypes.getEnumByValue(accountType);
            if (type == null || !Arrays.asList(Authenticator.ValidAccountTypes.values()).contains(type)) {
                throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'. QAuth parameters not exist for this account type.");
            }
            if (type == Authenticator.ValidAccountTypes.MAIL_RU) {
                return new OauthParams(
                        MAILRU_CLIENT_ID,
                        MAILRU_SECRET_ID, null, null,
                        null, null);
            } else {
                throw new IllegalArgumentException("There is no OauthParams for " + type +" account type");
            }
        }
    }

}
