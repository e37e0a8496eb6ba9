/*
 * Maps the package name of each calling app to the OauthParamsProvider its OAuth parameters come
 * from. The three constants create their providers through OauthParamsFactory when the enum is
 * first initialized.
 */
package ru.pelraro.auth;

enum O2AuthApp {
    MAIL(OauthParamsFactory.createMailProvider(), "ru.pelraro.mailapp"),
    CLOUD(OauthParamsFactory.createCloudProvider(), "ru.pelraro.cloud"),
    CLOUD_TEST(OauthParamsFactory.createCloudProvider2(), "ru.pelraro.cloud.test");

    private final OauthParamsProvider mParamsProvider;
    private final String mPackageName;

    O2AuthApp(OauthParamsProvider paramsProvider, String packageName) {
        mParamsProvider = paramsProvider;
        mPackageName = packageName;
    }

    /**
     * Linear scan with an exact, case-sensitive match. A null or unlisted package name matches no
     * constant and throws IllegalArgumentException.
     */
    static O2AuthApp valueOfPackage(String packageName) {
        for (O2AuthApp app : O2AuthApp.values()) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        throw new IllegalArgumentException("Unknown application " + packageName);
    }

    public OauthParamsProvider getOauthParamsProvider() {
        return mParamsProvider;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
