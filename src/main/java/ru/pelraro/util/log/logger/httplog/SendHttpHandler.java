package ru.pelraro.util.log.logger.httplog;

import android.content.Context;
import android.content.Intent;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Obtain log data and sends to service
 *
 */
public class SendHttpHandler
        extends Handler
{
    private final String mUrl;
    private final Context mContext;

    /**
     * Creates new instance of SendHttpHandler
     *
     * @param url host
     * @param context application context
     */
    public SendHttpHandler(final String url, final Context context)
    {
        mUrl = url;
        // Held for the handler's lifetime to start the service.
        mContext = context;
    }

    /**
     * Nothing is buffered, so close and flush have nothing to do.
     */
    @Override
    public void close()
    {
    }

    @Override
    public void flush()
    {
    }

    /**
     * Formatting happens on the caller's thread, and the network send is handed to
     * SendHttpLogService, one intent per record. A record that fails to format is dropped.
     */
    @Override
    public void publish(final LogRecord record)
    {
        if (isLoggable(record)) {
            final String msg;
            try {
                msg = getFormatter().format(record);
            } catch (Exception ex){
                // We don't want to throw an exception here, but we
                // report the exception to any registered ErrorManager.
                reportError(null, ex, ErrorManager.FORMAT_FAILURE);
                return;
            }
            Intent intent = new Intent(mContext, SendHttpLogService.class);
            intent.setAction(SendHttpLogService.ACTION_SEND_LOG_RECORD);
            intent.putExtra(SendHttpLogService.BASE_URL_EXTRA, mUrl);
            intent.putExtra(SendHttpLogService.LOG_STRING_EXTRA, msg);
            mContext.startService(intent);
        }
    }
}
