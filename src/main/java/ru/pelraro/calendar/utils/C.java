package ru.pelraro.calendar.utils;

import android.os.Build;

/**
 * App-wide constants.
 */
public final class C {
    public static final int OS_DEVICE = Build.VERSION.SDK_INT;

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * System property that points the calendar server of every stage at another base url
     * (e.g. a server on this machine, "http://127.0.0.1:8080/api").
     */
    public static final String API_URL_PROPERTY = "ru.pelraro.calendar.api_url";

    private C() {
    }

    /**
     * Build stages: the calendar server base url (Task paths start with /v1/ or /v2/), the Referer
     * header and the HockeyApp id of each.
     */
    public enum DevStage {
        RELEASE("https://calendar.pelraro.ru/api", "https://calendar.pelraro.ru/", "ab7a3d1e6cc64d2d9e6a0f4f3b1c5e01"),
        BETA("https://calendar.pelraro.ru/api", "https://calendar.pelraro.ru/", "ab7a3d1e6cc64d2d9e6a0f4f3b1c5e02"),
        ALPHA("https://calendar.pelraro.ru/api", "https://calendar.pelraro.ru/", "ab7a3d1e6cc64d2d9e6a0f4f3b1c5e03"),
        DEV("https://calendar.pelraro.ru/api", "https://calendar.pelraro.ru/", "ab7a3d1e6cc64d2d9e6a0f4f3b1c5e04");

        private final String mApiUrl;
        private final String mReferrer;
        private final String mHockeyAppId;

        DevStage(String apiUrl, String referrer, String hockeyAppId) {
            mApiUrl = apiUrl;
            mReferrer = referrer;
            mHockeyAppId = hockeyAppId;
        }

        public String getApiUrl() {
            return System.getProperty(API_URL_PROPERTY, mApiUrl);
        }

        public String getReferrer() {
            return mReferrer;
        }

        public String getHockeyAppId() {
            return mHockeyAppId;
        }
    }

    /**
     * Request codes of the widget's PendingIntents, one per clickable target.
     */
    public enum PendingIntentTypes {
        WIDGET_OPEN_APP(1),
        WIDGET_OPEN_ADD_EVENT(2),
        WIDGET_OPEN_INVITATIONS(3),
        WIDGET_OPEN_LOGIN(4);

        private final int mRequestCode;

        PendingIntentTypes(int requestCode) {
            mRequestCode = requestCode;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }
}
