/*
 * Sends event text through one HttpLogger shared by all instances, gated only by a global on/off
 * flag. configure must run before any enabled log call, or send throws IllegalStateException; the
 * logger reference is read and written under sLock.
 */
package ru.pelraro.util.log;

import android.content.Context;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.httplog.HttpLogger;

@ThreadSafe
public class HttpLogHandler extends EventLogHandler {

    private volatile static boolean sEnableHandler = false;
    private static Object sLock = new Object();

    @GuardedBy("sLock")
    private static HttpLogger sHttpLogger;

    public static void setEnableHandler(boolean enable) {
        sEnableHandler = enable;
    }

    public HttpLogHandler(String name) {
        super(name);
    }

    @Override
    protected void send(Event event) {
        // Uses the event's string form as the payload.
        getLogger().send(event.toString());
    }

    private HttpLogger getLogger() {
        synchronized (sLock) {
            if (sHttpLogger == null) {
                throw new IllegalStateException("configure first!");
            }
            return sHttpLogger;
        }
    }

    @Override
    protected boolean enableSendLog(Log.Level type) {
        // The message level is ignored; once enabled, every level is sent.
        return sEnableHandler;
    }

    public static void configure(String mailServer, Context context) {
        synchronized (sLock) {
            sHttpLogger = new HttpLogger(mailServer, context);
        }
    }

}
