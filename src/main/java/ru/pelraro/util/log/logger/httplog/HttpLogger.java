package ru.pelraro.util.log.logger.httplog;

import android.content.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.ThreadSafe;

import ru.pelraro.util.log.logger.LogMessageFormatter;

/**
 * Класс отправки данных в http-лог
 *
 *
 */
@ThreadSafe
public class HttpLogger
{
    /**
     * Each instance uses its own anonymous logger, so each message goes only to this instance's
     * handler.
     */
    private final Logger mLogger = Logger.getAnonymousLogger();
    private final SendHttpHandler mSendHttpHandler;

    /**
     * Конструктор класса
     *
     * @param url адрес, по которому будет идти отправка данных
     */
    public HttpLogger(final String url, final Context context)
    {
        mSendHttpHandler = new SendHttpHandler(url, context);
        mSendHttpHandler.setFormatter(new LogMessageFormatter());
        mLogger.addHandler(mSendHttpHandler);
    }

    /**
     * Метод для отправки данных
     *
     * @param logString данные, которые надо отправить
     */
    public void send(final String logString)
    {
        mLogger.log(Level.INFO, logString);
    }
}
