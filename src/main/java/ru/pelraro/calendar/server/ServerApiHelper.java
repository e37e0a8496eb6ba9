/*
 * Fetches data from the calendar REST API with authenticated HTTP GET requests and turns the JSON
 * replies into app objects. Each public fetch builds a URL from the constants below and passes it
 * to makeGetRequest, which routes it through HostSetting, adds the session headers and reads the
 * whole body as text. The text then goes to ResponseParser. UnauthorizedException is passed back
 * to the caller, while any other failure is logged and the method returns null. One
 * DefaultHttpClient and one date formatter serve every call made on an instance.
 */
package ru.pelraro.calendar.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;

public class ServerApiHelper {

    //<editor-fold desc="Some constants">
    public static final String SERVER_URL = "https://calendar.pelraro.ru/api/v1/";
    public static final String COMMAND_GET_USER = "user?";

    public static final String COMMAND_GET_NOTIFICATIONS = "notification/?extended_info=true&client=android&api_key=%s";
    /**
     * Both dates are wrapped in single quotes inside the query, e.g.
     * dtfrom='yyyy-MM-dd'&dtto='yyyy-MM-dd' once formatted by mDateFormat.
     */
    public static final String COMMAND_WORKLOAD = "workload?dtfrom='%s'&dtto='%s'";
    public static final String URL_LOGOUT = "https://auth.pelraro.ru/cgi-bin/logout";
    public static final String PARAMETER_CLIENT = "client=android";
//</editor-fold>

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private DefaultHttpClient mClient;

    public ServerApiHelper() {
        mClient = new DefaultHttpClient();
    }

    /**
     * Возвращает загруженность за период
     */
    public int[] getWorkload(Date dateFrom, Date dateTo, UserSession session) throws UnauthorizedException {
        // Stays null when anything other than UnauthorizedException fails, so callers must handle
        // a null array.
        int[] result = null;
        try {
            // The end date is moved one day forward before the URL and the parser see it, so the
            // error log below also prints the shifted value.
            dateTo = DateTimeUtil.getNextDay(dateTo);
            String command = buildWorkloadCommand(dateFrom, dateTo);
            String jsonResponce = makeGetRequest(command, session);
            result = ResponseParser.buildWorkload(dateFrom, dateTo, jsonResponce);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
            L.error("getWorkload from " + dateFrom + " to " + dateTo, e);
        }
        return result;
    }

    public String buildWorkloadCommand(Date dateFrom, Date dateTo) {
        StringBuilder request = new StringBuilder(SERVER_URL);
        // Gives SERVER_URL + "workload?dtfrom='…'&dtto='…'" + "&client=android", with both dates
        // cut to day precision by the yyyy-MM-dd pattern.
        request.append(String.format(COMMAND_WORKLOAD, mDateFormat.format(dateFrom),
                mDateFormat.format(dateTo))).append("&").append(PARAMETER_CLIENT);
        return request.toString();
    }

    /**
     * Returns the whole reply body, or null on an IOException. The body never throws
     * UnauthorizedException itself, so the declared one can only come from HostSetting.apply or
     * RestHelper.getDefaultHeaders.
     */
    private String makeGetRequest(String command, UserSession session) throws UnauthorizedException {
        HttpGet httpGet = new HttpGet(HostSetting.apply(command));
        httpGet.setHeaders(RestHelper.getDefaultHeaders(session));
        HttpEntity entity;
        InputStream input;
        HttpResponse response;

        String responseString = null;
        try {
            response = mClient.execute(httpGet);
            entity = response.getEntity();
            try {
                input = entity.getContent();
                try {
                    // InputStreamReader without a charset decodes with the platform default, and
                    // readLine drops line breaks, so a multi-line reply comes back joined into one
                    // line.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(input));
                    StringBuilder stringBuilder = new StringBuilder();
                    String lineString;
                    while ((lineString = rd.readLine()) != null) {
                        stringBuilder.append(lineString);
                    }
                    responseString = stringBuilder.toString();
                } finally {
                    // The stream is closed first. consumeContent then runs even if reading failed,
                    // which releases the connection held by the shared mClient.
                    input.close();
                }
            } finally {
                entity.consumeContent();
            }
        } catch (IOException e) {
            L.error("makeGetRequest " + command, e);
            responseString = null;
        }
        return responseString;
    }

    public User getUser(UserSession session) throws UnauthorizedException {
        User user = null;
        try {
            String command = buildGetUserCommand();
            String jsonResponce = makeGetRequest(command, session);
            user = ResponseParser.buildUser(jsonResponce);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
            L.error("getUser", e);
        }
        return user;
    }

    
    /**
     * URL_LOGOUT is a full URL on a different host, not a path under SERVER_URL. The reply is only
     * logged, and every exception, UnauthorizedException included, is swallowed here.
     */
    public void logout(UserSession session) {
        try {
            String jsonResponce = makeGetRequest(URL_LOGOUT, session);
            L.verbose(jsonResponce);
        } catch (Exception e) {
            L.error("getUser", e);
        }
    }
    
    private String buildGetUserCommand() {
        return SERVER_URL + COMMAND_GET_USER;
    }

    public List<Invitation> getInvitations(UserSession session) throws UnauthorizedException {
        List<Invitation> invitations = null;
        try {
            String command = buildGetInvitationsCommand(session);
            String jsonResponse = makeGetRequest(command, session);
            invitations = ResponseParser.buildInvitationList(jsonResponse);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
            L.error("getInvitations", e);
        }
        return invitations;
    }

    private String buildGetInvitationsCommand(UserSession session) {
        // Puts the session's API key into the notifications query, e.g. SERVER_URL +
        // "notification/?extended_info=true&client=android&api_key=<key>".
        return SERVER_URL + String.format(COMMAND_GET_NOTIFICATIONS, session.getApiKey());
    }


}
