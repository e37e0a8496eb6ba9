/*
 * Creates a fresh OauthParamsProvider on each call: Google, Outlook, or one of the three
 * MailRuO2Params variants. O2AuthApp builds its MAIL, CLOUD and CLOUD_TEST constants from those
 * three variants.
 */
package ru.pelraro.auth;

import ru.pelraro.util.log.Log;

public class OauthParamsFactory {

	private static final Log LOG = Log.getLog(OauthParamsFactory.class);

    public static OauthParamsProvider createGoogleProvider() {
        return new GoogleOauthParamsProvider();
    }

    public static OauthParamsProvider createOutlookProvider() {
        return new OutlookOauthParamsProvider();
    }

    public static OauthParamsProvider createMailProvider() {
        return new MailRuO2Params.MailRuOauthParamsProvider();
    }

    public static OauthParamsProvider createCloudProvider() {
        return new MailRuO2Params.CloudOauthParamsProvider();
    }

    public static OauthParamsProvider createCloudProvider2() {
        return new MailRuO2Params.CloudOauthParamsProvider2();
    }
}
