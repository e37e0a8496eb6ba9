/*
 * Static helper that logs a Flurry analytics event under the name its FlurryEvent supplies.
 */
package ru.pelraro.calendar.utils;

import com.flurry.android.FlurryAgent;

import ru.pelraro.calendar.enums.FlurryEvent;

public class FlurryWorker {

    private FlurryWorker() {
        new AssertionError("You cannot invoke constructor!");
    }

    public static void sendEvent(FlurryEvent event) {
        FlurryAgent.logEvent(event.getName());
    }
}
