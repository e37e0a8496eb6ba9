/*
 * Holds one log event as an ordered map of string params, seeded with the event name and an ISO
 * 8601 creation time, and renders it as a JSON object string that FileLogger writes as one line.
 */
package ru.pelraro.util.log.logger;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import ru.pelraro.util.log.logger.utils.ISO8601DateParser;

public class Event implements Serializable {
    private static final long serialVersionUID = -6631822685628807918L;
    private final HashMap<String, String> mEvents = new LinkedHashMap<String, String>();

    public Event(String eventName) {
        mEvents.put("event", eventName);
        // The time is taken when the event is built, not when FileLogger.log writes it.
        mEvents.put("time", ISO8601DateParser.toString(new Date()));
    }

    public void addParam(String paramName, String paramValue) {
        // The value is stored as given, and a param named "event" or "time" replaces that
        // entry.
        mEvents.put(paramName, paramValue);
    }

    @Override
    public String toString() {
        return new JSONObject(mEvents).toString();
    }
}
