/*
 * Base for handlers that turn each log call into an Event and pass it on, leaving to subclasses
 * both the decision whether a level is sent and the actual delivery. Every level method routes to
 * a private writer that first asks enableSendLog and only then builds the Event, so no Event or
 * stack trace string is created for filtered levels. An Event carries the tag, a type param with
 * the level name and a message param; calls with a throwable add its message and full stack trace.
 */
package ru.pelraro.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.pelraro.util.log.logger.Event;

abstract class EventLogHandler implements LogHandler {

    private final String mName;

    protected EventLogHandler(String name) {
        mName = name;
    }

    @Override
    public void v(String message) {
        EventLogHandler.this.writeToLog(mName, Log.Level.V, message);
    }

    @Override
    public void v(String message, Throwable tr) {
        EventLogHandler.this.writeToFileLog(mName, Log.Level.V, message, tr);
    }

    @Override
    public void i(String message) {
        EventLogHandler.this.writeToLog(mName, Log.Level.I, message);
    }

    @Override
    public void i(String message, Throwable tr) {
        EventLogHandler.this.writeToFileLog(mName, Log.Level.I, message, tr);
    }

    @Override
    public void d(String message) {
        EventLogHandler.this.writeToLog(mName, Log.Level.D, message);
    }

    @Override
    public void d(String message, Throwable tr) {
        EventLogHandler.this.writeToFileLog(mName, Log.Level.D, message, tr);
    }

    @Override
    public void w(String message) {
        EventLogHandler.this.writeToLog(mName, Log.Level.W, message);
    }

    @Override
    public void w(String message, Throwable tr) {
        EventLogHandler.this.writeToFileLog(mName, Log.Level.W, message, tr);
    }

    @Override
    public void e(String message) {
        EventLogHandler.this.writeToLog(mName, Log.Level.E, message);
    }

    @Override
    public void e(String message, Throwable tr) {
        EventLogHandler.this.writeToFileLog(mName, Log.Level.E, message, tr);
    }

    private void writeToLog(String tag, Log.Level type, String message) {
        if (enableSendLog(type)) {
            send(getEvent(tag, type, message));
        }
    }

    private void writeToFileLog(String tag, Log.Level type, String message, Throwable throwable) {
        if (enableSendLog(type)) {
            send(getEvent(tag, type, message, throwable));
        }
    }

    protected static Event getEvent(String tag, Log.Level type, String message) {
        final Event event = new Event(tag);
        event.addParam("type", type.toString());
        event.addParam("message", message);
        return event;
    }

    protected static Event getEvent(final String tag, final Log.Level type, final String message,
            final Throwable throwable) {
        Event event = EventLogHandler.getEvent(tag, type, message);

        // The throwable is dereferenced directly, so callers must pass a non-null one.
        event.addParam("throwableMessage", throwable.getMessage());
        event.addParam("throwableStackTrace", throwableToString(throwable));

        return event;
    }

    /**
     * Captures the printStackTrace output, causes included, into one string so it can be stored as
     * a single event parameter.
     */
    protected static String throwableToString(Throwable th) {
        final StringWriter sw = new StringWriter();
        final PrintWriter writer = new PrintWriter(sw);
        th.printStackTrace(writer);
        return sw.toString();
    }

    /**
     * Called once per log call before the Event is built; returning false drops the message.
     */
    protected abstract boolean enableSendLog(Log.Level type);

    protected abstract void send(Event event);

}
