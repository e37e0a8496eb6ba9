/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not served with
 * the members this code calls. Plain stand-in: nothing is sent anywhere; the events it is given are
 * kept in memory (getLoggedEvents) so they can be looked at.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One event as it was given: its name and parameters (empty when none). */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
        EVENTS.add(new Event(eventId, Collections.<String, String>emptyMap()));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        EVENTS.add(new Event(eventId, parameters == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(parameters))));
    }

    public static List<Event> getLoggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }
}
