/*
 * Default factory that builds a DefaultSendStatisticsCommand from the given data source, base URL
 * and listener, so callers of SendStatisticsCommandsFactory get HTTP POST sending.
 */
package ru.pelraro.util.log.logger.commands;

import ru.pelraro.util.log.logger.data.Data;

/**
 * Фабрика, создающая комманд для отправки данных
 */
public class DefaultSendStatisticsCommandsFactory
        extends SendStatisticsCommandsFactory
{
    @Override
    public SendStatisticsCommand createCommand(final Data data, final String baseUrl,
                                               final CommandCompleteListener listener)
    {
        return new DefaultSendStatisticsCommand(data, baseUrl, listener);
    }
}
