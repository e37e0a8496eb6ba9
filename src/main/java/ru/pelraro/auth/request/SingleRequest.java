/*
 * Runs one HTTP request built by a subclass and hands the response body to that subclass,
 * recording the outcome in the inherited status. executeRequest builds the URI from createUrl,
 * appends the host provider's platform parameters and a signature, then opens the connection with
 * timeouts and a User-Agent header. It reads the body of a 200 or error reply into a Response for
 * processResponse. It always reports a rounded duration, status and HTTP code as an analytics
 * event once a URL was built. A request may only run while its status is NEW.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.UriSignCreator;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "AsyncTaskCmd")
public abstract class SingleRequest extends Request {

    private static final Log LOG = Log.getLog(SingleRequest.class);

    /**
     * Timeouts in milliseconds: 20 seconds to connect and 30 seconds between reads.
     */
    private static final int PARAM_CONNECT_TIMEOUT = 20000;
    private static final int PARAM_READ_TIMEOUT = 30000;
    public static final String PARAM_HEADER_USER_AGENT = "User-Agent";

    /**
     * Replaced in executeRequest by initHostProvider after the URL is built, so the URL uses the
     * constructor's provider while prepareConnection reads the replacement.
     */
    private HostProvider mHostProvider;
    private HttpURLConnection mConnection;
    private Context mContext;

    protected SingleRequest(@NonNull HostProvider hostProvider, @Nullable Context context) {
        mHostProvider = hostProvider;
        mContext = context;
    }

    protected HostProvider initHostProvider() {
        return mHostProvider;
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }

    @Override
    public void executeRequest() {
        // Guards the single-use rule; any status other than NEW, including one left by an earlier
        // run, throws.
        if (getStatus() != ResponseStatus.NEW) {
            throw new IllegalStateException("Request '" + this
                    + "' cannot be executed twice. Current status is " + getStatus());
        }
        InputStream inputStream = null;
        long time = System.currentTimeMillis();
        URL url = null;
        // Stays null when the request fails before a reply, so the analytics event then carries
        // "null" as the HTTP code.
        Integer code = null;
        try {
            url = new URL(createUrlWithPlatformSpecificParams());
            LOG.i("executeRequest() - " + trimPassword(url));
            mHostProvider = initHostProvider();

            mConnection = (HttpURLConnection) url.openConnection();
            prepareConnection(mConnection);
            mConnection.connect();

            code = mConnection.getResponseCode();
            LOG.i("statusCode = " + code);

            // A 200 reads the normal body, and codes of 400 and above read the error body while
            // marking ERROR but still reach processResponse. Any other code, such as 204 or 302,
            // sets ERROR and returns without processResponse, though the finally block still runs.
            if (code == 200) {
                inputStream = mConnection.getInputStream();
            } else if (code >= 400) {
                inputStream = mConnection.getErrorStream();
                setStatus(ResponseStatus.ERROR);
            } else {
                setStatus(ResponseStatus.ERROR);
                return;
            }

            // A null stream gives an empty body rather than a null array.
            Response response = new Response(code, inputStream != null ? readByParts(inputStream) : new byte[0]);
            processResponse(response);
        } catch (MalformedURLException e) {
            LOG.e("MalformedURLException", e);
            setStatus(ResponseStatus.ERROR);
        } catch (IOException e) {
            setStatus(ResponseStatus.IO_ERROR);
            LOG.e("IOException", e);
        } finally {
            // url is null only when the URL could not be built, and in that case no analytics
            // event is sent.
            if (time != 0 && url != null) {
                sendAnalytic(parseRequestName(url), roundExecutionTime(System.currentTimeMillis() - time), getStatus(), code);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.e("Error while closing response stream", e);
                }
            }
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    /**
     * Rounds to the nearest 100 ms and caps at 30000: 1234 gives 1200, 1250 gives 1300, and 45000
     * gives 30000.
     */
    public static long roundExecutionTime(long time) {
        return time < 30000 ? Math.round(time / 100.0) * 100L : 30000L;
    }

    @NonNull
    private String trimPassword(URL url) {
        // Masks each value after "Password=" up to the next '&', so "a=1&Password=xyz&b=2" is
        // logged as "a=1&Password=***&b=2".
        return url.toString().replaceAll("Password=[^&]+", "Password=***");
    }

    /**
     * Reads and discards the whole stream in 4096-byte chunks, then closes it.
     */
    private void readAllDataFromStream(InputStream is) {
        try {
            byte[] buff = new byte[4096];
            while (is.read(buff) > 0) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.e("Error while closing response stream", e);
                }
            }
        }

    }

    protected String createUrlWithPlatformSpecificParams() {
        Uri url = createUrl(mHostProvider);
        Uri.Builder builder = url.buildUpon();
        getPlatformSpecificParams(builder);
        return builder.build().toString();
    }

    @NonNull
    protected abstract Uri createUrl(@NonNull HostProvider hostProvider);

    protected void getPlatformSpecificParams(Uri.Builder url) {
        mHostProvider.getPlatformSpecificParams(url);
        // Signing runs after the platform parameters are added, so the signature is computed over
        // a URI that already holds them.
        mHostProvider.sign(url, new UriSignCreator(url.build()));
    }

    protected abstract void processResponse(Response response);

    protected String extractCookie(HttpURLConnection conn, String cookieName) {
        String result = null;

        List<String> cookieHeader = null;
        Map<String, List<String>> map = conn.getHeaderFields();
        // Only the exact header names "Set-cookie" and "set-cookie" are looked up, in that order.
        if (map.containsKey("Set-cookie")) {
            cookieHeader = conn.getHeaderFields().get("Set-cookie");
        } else if (map.containsKey("set-cookie")) {
            cookieHeader = conn.getHeaderFields().get("set-cookie");
        } else {
            LOG.w("neighter Set-cookie or set-cookie headers exist in connection");
        }

        if (cookieHeader != null) {
            for (String cookie : cookieHeader) {
                // The value must be followed by ';', and the header must start with the cookie
                // name. For example, "sid=abc; Path=/" yields "abc", but a bare "sid=abc" does not
                // match. The first matching header wins.
                Pattern patt = Pattern.compile(cookieName + "\\s*=\\s*(.*?);.*?");
                Matcher m = patt.matcher(cookie);
                LOG.v(String.format("extract cookie %s original", cookieName));
                if (m.matches()) {
                    result = m.group(1);
                    LOG.d(String.format("extract cookie %s", cookieName));
                    return result;
                }
            }
        }
        return result;
    }

    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        connection.setDoInput(true);
        connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
        connection.setReadTimeout(PARAM_READ_TIMEOUT);
        // The User-Agent header is added only when a provider is present.
        if (getmHostProvider() != null) {
            connection.addRequestProperty(PARAM_HEADER_USER_AGENT, getmHostProvider().getUserAgent());
        }
    }

    private byte[] readByParts(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        int readBlockSize = 4048;
        byte readBlockBuffer[] = new byte[readBlockSize];
        int actual = 0;
        // Loops until read returns -1; a read of zero bytes writes nothing and the loop tries
        // again.
        while (actual != -1) {
            actual = inputStream.read(readBlockBuffer, 0, readBlockSize);
            if (actual > 0) {
                dos.write(readBlockBuffer, 0, actual);
            }
        }
        byte result[] = baos.toByteArray();
        return result;
    }


    public HostProvider getmHostProvider() {
        return mHostProvider;
    }

    protected Context getContext() {
        return mContext;
    }

    private String parseRequestName(URL url) {
        String path = url == null ? "" : url.getPath();
        // Drops the leading slash and turns the remaining slashes into underscores, so
        // "/api/v1/login" becomes "Request_api_v1_login". An empty path gives "Request_".
        String fieldName = "Request_" + (path != null && path.length() != 0 ? path.substring(1).replace("/", "_") : "");
        return fieldName;
    }

    @Analytics(
            type = Analytics.Type.EVENT,
            nameGetter = "getRequestName",
            params = {@Analytics.Param(name = "attemptCount", value = "1")}
    )
    private void sendAnalytic(@Analytics.Name String name,
                              @Analytics.Param(name = "time") long time,
                              @Analytics.Param(name = "status") ResponseStatus responseStatus,
                              @Analytics.Param(name = "httpStatusCode") Integer statusCode) {
        // Builds the same four parameters the annotation declares, in insertion order, and logs
        // the event as the name plus "_Event", for example "Request_api_v1_login_Event".
        Map<String, String> params = new LinkedHashMap<>();
        params.put("attemptCount", String.valueOf("1"));
        params.put("time", String.valueOf(time));
        params.put("status", String.valueOf(responseStatus));
        params.put("httpStatusCode", String.valueOf(statusCode));

        Context context = getContext();
        String fieldName = new StringBuffer().append(name).append("_Event").toString();
        AnalyticsLogger.getEventLogger().logEvent(fieldName, params);
    }
}
