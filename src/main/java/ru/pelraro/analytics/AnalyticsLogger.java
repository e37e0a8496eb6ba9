package ru.pelraro.analytics;

import java.util.Map;

import com.flurry.android.FlurryAgent;

/**
 * Sends the analytics events of the sign-in and sign-up screens. The events go to Flurry, as the
 * rest of the application's events do.
 */
public final class AnalyticsLogger {

    public interface EventLogger {
        void logEvent(String name, Map<String, String> params);
    }

    private static final EventLogger FLURRY_LOGGER = new EventLogger() {
        @Override
        public void logEvent(String name, Map<String, String> params) {
            FlurryAgent.logEvent(name, params);
        }
    };

    private static volatile EventLogger sEventLogger = FLURRY_LOGGER;

    private AnalyticsLogger() {
    }

    public static EventLogger getEventLogger() {
        return sEventLogger;
    }
}
