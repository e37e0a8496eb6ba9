/*
 * Writes each record as its bare message followed by a line separator.
 */
package ru.pelraro.util.log.logger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogMessageFormatter extends Formatter {

    @Override
    public String format(LogRecord r) {
        return r.getMessage() + System.getProperty("line.separator");
    }
}
