package ru.pelraro.util.log.logger.commands;

import ru.pelraro.util.log.logger.data.Data;

/**
 * Makes the command that sends data to a url.
 */
public abstract class SendStatisticsCommandsFactory {

    public abstract SendStatisticsCommand createCommand(Data data, String baseUrl, CommandCompleteListener listener);
}
