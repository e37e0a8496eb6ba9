package ru.pelraro.mailbox.cmd;

import java.util.Map;

/**
 * Provides name and params of a command for event logging.
 * Implement getParamsForLogger() method, to add your logging params
 */
public interface CommandExecutionInfo {

    String getNameForEventLogger();
    /**
     * Key/value pairs logged alongside the event named by getNameForEventLogger.
     */
    Map<String, String> getParamsForLogger();
}
