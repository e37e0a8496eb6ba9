/*
 * Sends the text of a Data source to a URL as HTTP POST requests, one part at a time. execute
 * turns the base URL into a URL, then pulls parts while the source reports more data and skips
 * empty ones. It stops at the first part whose send returns false or throws, and returns a Result
 * that carries that part's text. Otherwise it returns a success Result.
 */
package ru.pelraro.util.log.logger.commands;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import ru.pelraro.util.log.logger.data.Data;
import ru.pelraro.util.log.logger.data.DataPart;

/**
 * Класс для отправки лог-данных на сервер
 *
 */
public class DefaultSendStatisticsCommand
        extends SendStatisticsCommand
{

    public DefaultSendStatisticsCommand(final Data data, final String baseUrl, final CommandCompleteListener listener)
    {
        super(data, baseUrl, listener);

    }

    @Override
    public Result execute()
    {
        // A malformed base URL gives null here, so the loop never runs and a success Result is
        // returned without anything being sent.
        final URL url = getUrlForString(getUrl());

        Result result = null;
        while(url != null && getData().hasMoreData()) {
            // With LogFileData, this part has already been cut from the file by the time it is
            // returned, so on failure the Result below holds the only copy of its text.
            final DataPart data = getData().getNextDataPart();
            if (data.getData() == null || data.getData().equals("")) {
                continue;
            }

            try {
                if (!sendData(url, data.getData())) {
                    result = new Result(data.getData());
                    break;
                }
            } catch (IOException e) {
                result = new Result(data.getData());
                break;
            }
        }
        if (result == null) {
            result = new Result();
        }

        return result;
    }

    /**
     * Отправка данных на сервер
     *
     * @param url адрес для отправки
     * @param data данные
     * @return результат, <code>true</code> если передача прошла успешно
     * @throws IOException если невозможно соединиться с сервером
     */
    protected boolean sendData(final URL url, final String data) throws IOException
    {

        boolean isOk = true;
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection != null) {
            int responseCode;
            try {

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Only the connect step is limited, to 5000 ms; no read timeout is set.
                connection.setConnectTimeout(5000);

                connection.connect();

                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                        connection.getOutputStream(),
                        Charset.defaultCharset());
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
                outputStreamWriter.close();

                responseCode = connection.getResponseCode();
            } finally {
                connection.disconnect();
            }

            // Any code other than 200 counts as failure, so a 201 or 204 reply also stops execute
            // at this part.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                isOk = false;
            }
        }

        return isOk;
    }

    /**
     * преобразование строки в URL
     *
     * @param url адрес для отправки
     * @return экземпляр  URL
     */
    public URL getUrlForString(final String url)
    {
        URL result = null;
        try {
            result = new URL(url);
        } catch (MalformedURLException e) {
            // The exception is only printed, and the caller gets null instead of an error.
            e.printStackTrace();
        }

        return result;
    }
}
