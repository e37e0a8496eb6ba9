/*
 * Static logging front end over one shared Log. Each logging method checks
 * CalendarApplication.needShowLogs() first, so formatting and output are skipped when logs are
 * off.
 */
package ru.pelraro.calendar.utils.log;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.util.log.Log;

public final class L {

    private static final Log LOG = Log.getLog(L.class);

    private L(){
    }

    /**
     * Configures the shared Log: debug output is turned off and the file log level is set to 6.
     */
    public static void init() {
        Log.setDebugAll(false);
        Log.enableDebugMode(false);
        Log.setFileLogLevel(6);
    }

    public static void error(String message, Object... args) {
        if (CalendarApplication.needShowLogs()) {
            LOG.e(StringUtil.getFormattedString(message, args));
        }
    }

    public static void verbose(String message, Object... args){
        if (CalendarApplication.needShowLogs()) {
            String actualMessage = StringUtil.getFormattedString(message, args);
            LOG.v(actualMessage);
        }
    }

    /**
     * The message is passed as is, without formatting, together with the throwable.
     */
    public static void error(String message, Throwable e){
        if (CalendarApplication.needShowLogs()) {
            LOG.e(message, e);
        }
    }

}
