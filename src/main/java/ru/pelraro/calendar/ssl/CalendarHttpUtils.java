package ru.pelraro.calendar.ssl;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import ru.pelraro.calendar.app.UserSession;

/**
 * HTTP clients for the calendar requests and the cookie store they share, from which the server's
 * CSRF token is copied into the session.
 */
public final class CalendarHttpUtils {

    private static final int TIMEOUT_MILLIS = 20000;
    private static final String COOKIE_CSRF_TOKEN = "csrftoken";

    /**
     * One store for the whole process, so a cookie set by one request goes with the next.
     */
    private static final CookieStore COOKIE_STORE = new BasicCookieStore();

    private CalendarHttpUtils() {
    }

    public static HttpClient getNewHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        return new DefaultHttpClient(params);
    }

    public static HttpContext getCookieStore() {
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, COOKIE_STORE);
        return context;
    }

    public static void saveCsrfToken(HttpContext context, UserSession session) {
        CookieStore store = (CookieStore) context.getAttribute(ClientContext.COOKIE_STORE);
        for (Cookie cookie : store.getCookies()) {
            if (COOKIE_CSRF_TOKEN.equals(cookie.getName())) {
                session.setCsrfToken(cookie.getValue());
            }
        }
    }
}
