/*
 * Writes events to the shared FileLogger when the level passes.
 */
package ru.pelraro.util.log;

import ru.pelraro.util.log.logger.Event;
import ru.pelraro.util.log.logger.FileLogger;

public class FileLogHandler extends EventLogHandler {

    private final int mLevel;

    public FileLogHandler(int fileLogLevel, String name) {
        super(name);
        mLevel = fileLogLevel;
    }


    @Override
    protected void send(Event event) {
        FileLogger.instance().log(event);
    }

    @Override
    protected boolean enableSendLog(Log.Level type) {
        // The lower threshold wins: global 6 and own 2 give 2, so debug and above are written.
        int fileLogLevel = Math.min(Log.getFileLogLevel(), mLevel);
        return fileLogLevel <= type.getValue();
    }
}
