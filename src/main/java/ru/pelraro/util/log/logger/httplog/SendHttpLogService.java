/*
 * Background service that posts single log messages to a server. SendHttpHandler starts it with an
 * intent carrying the action and two extras named by these constants. onHandleIntent checks the
 * action and that both the URL and the message are non-empty, then sends the message as one HTTP
 * POST. An IOException is ignored and the response code is not checked, so there is no retry.
 */
package ru.pelraro.util.log.logger.httplog;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Sends log records to the server
 *
 * extend IntentService for allow sending data in background
 *
 */
public class SendHttpLogService extends IntentService
{
    public static final String ACTION_SEND_LOG_RECORD = "ru.pelraro.util.log.logger.httplog.SendHttpLogService.ACTION_SEND_LOG_RECORD";

    public static final String BASE_URL_EXTRA = "ru.pelraro.util.log.logger.httplog.SendHttpLogService.BASE_URL_EXTRA";
    public static final String LOG_STRING_EXTRA = "ru.pelraro.util.log.logger.httplog.SendHttpLogService.LOG_STRING_EXTRA";

    /**
     * Default constructor for the class
     */
    public SendHttpLogService()
    {
        this("SendHttpLogService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public SendHttpLogService(final String name)
    {
        super(name);
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so messages are
     * posted in the order their intents are queued.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent is treated the same as an unknown action and ignored.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_SEND_LOG_RECORD.equals(action)) {
            final String url = intent.getStringExtra(BASE_URL_EXTRA);
            final String logMessage = intent.getStringExtra(LOG_STRING_EXTRA);
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(logMessage)) {
                try {
                    sendData(url, logMessage);
                } catch (IOException ignored) {
                    // don't interesting in a error
                }
            }
        }
    }

    private void sendData(final String urlStr, final String data) throws IOException
    {
        // A malformed URL throws MalformedURLException, which is an IOException, so it is
        // swallowed like any network error.
        final URL url = new URL(urlStr);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection != null) {
            try {

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // The 500 ms connect timeout keeps an unreachable server from holding the worker
                // thread for long; no read timeout is set.
                connection.setConnectTimeout(500);

                connection.connect();

                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                        connection.getOutputStream(),
                        Charset.defaultCharset()
                );
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
                outputStreamWriter.close();

                // Reading the response code waits for the server's reply, which completes the
                // request; the value itself is discarded.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }

        }
    }
}
