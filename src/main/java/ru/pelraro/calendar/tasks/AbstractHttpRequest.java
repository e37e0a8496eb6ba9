/*
 * Runs HTTP calls to the calendar server and turns their results into local database changes,
 * reporting each outcome back through the main-thread callback it inherits. Subclasses supply the
 * transport (getStringHttpResponse) and the status rule (checkHttpStatus); they then pass parsed
 * responses to parseResponse, which routes each Task to a handler that writes rows through
 * ResponseParser or the database. Failures travel as the request object with its exception set,
 * posted by catchException. The database, the entity Container and the UidContainer are shared
 * singletons, so saves and removals here also update in-memory entities and the
 * temporary-to-server UID mapping.
 */
package ru.pelraro.calendar.tasks;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.CalendarCategory;
import ru.pelraro.calendar.entities.Color;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.entities.HttpResultInfo;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.enums.TableOffline;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.CrfTokenException;
import ru.pelraro.calendar.server.response.AbstractResponse;
import ru.pelraro.calendar.server.response.AddressBookResponse;
import ru.pelraro.calendar.server.response.CalendarCategoryResponse;
import ru.pelraro.calendar.server.response.CalendarResponse;
import ru.pelraro.calendar.server.response.ColorResponse;
import ru.pelraro.calendar.server.response.EventResponse;
import ru.pelraro.calendar.server.response.InviteResponse;
import ru.pelraro.calendar.server.response.TodoResponse;
import ru.pelraro.calendar.server.response.UserResponse;
import ru.pelraro.calendar.ssl.CalendarHttpUtils;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.ResponseParser;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.TimeUpdater;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.calendar.utils.thirdparty.ModelUtil;

/**
 * Every outcome, success or failure, is delivered as the HttpCalendarRequest passed in, posted to
 * the main looper via callbackMainThread.
 */
public abstract class AbstractHttpRequest extends AbstractBackgroundTask<AbstractRequest> {

    /**
     * Protected keys and values for subclasses building or checking requests; none is read in this
     * class.
     */
    protected static final String KEY_CSRFMIDDLEWARETOKEN = "csrfmiddlewaretoken";
    protected static final String KEY_CALENDAR = "calendar";
    protected static final String JSON_FIELD_STATUS = "status";
    protected static final String JSON_VALUE_STATUS = "OK";
    protected static final String SHARE_VALUE_OK = "true";
    protected static final int MIN_COUNT_PARAMS_INVITATIONS = 2;
    protected static final int MAX_COUNT_PARAMS_INVITATIONS = 3;

    public static final String UTF_8 = "UTF-8";
    private static final int BUFFER_SIZE = 1024;

    /**
     * Server error fragments that mean the entity is gone on the server; processErrorResponse
     * matches them case-insensitively.
     */
    private static final String TAG_USER_DOES_NOT_HAVE_CALENDAR = "does not have calendar with UID";
    private static final String COMPONENT_WITH_UID_NOT_FOUND = "component with the given UID was not found";
    private static final String WITH_UID_NOT_FOUND = "with the given UID is not found";

    /**
     * Placeholders in order: HTTP method, actual status, expected status, response JSON, error
     * text.
     */
    private static final String ERR_HTTP_REQUEST = "Error while performing [%s] request. HttpStatus : [%d]. Expected : [%d], Json : [%s], Error : [%s]";
    protected static final String ERR_CANNOT_PERFORM = "Cannot perform Task : [%s], \n\n HttpInfo : %s";
    protected static final String ERR_CANNOT_PERFORM_REQUEST = "I cannot perform the request. Task : [%s], Url : [%s], ResponseCode : [%d]";
    protected static final String ERR_JSON = "Cannot read Task : [%s], Url : [%s], \n\n JSON : %s";
    protected static final String ERR_RESPONSE_NULL = "Http Response is NULL from Task : [%s], \n\n HttpInfo : %s";

    public static final String ERR_NO_INTERNET = "There is not Internet connection!";

    /**
     * The request carries the task, the entity and the RequestInfo whose result flag the process
     * handlers set.
     */
    protected HttpCalendarRequest mRequest;
    protected Context mContext;
    /**
     * Set by subclasses before sending; only read here to enrich the empty-response error message.
     */
    protected String mJsonToSend;
    protected PrefUtil mPrefs;
    private CalendarDatabase mDatabase;
    private ResponseParser mResponseParser;
    protected TimeUpdater mTimeUpdater;
    private Container mContainer;

    /**
     * Volatile so a stop() call from another thread is seen by the worker thread in subclasses
     * that poll it.
     */
    protected volatile boolean stop;

    public AbstractHttpRequest(AbstractBackgroundTask.OnBackgroundTaskCallback<AbstractRequest> callback,
                               HttpCalendarRequest request) {
        super(callback);
        mRequest = request;
        // The Context comes from the request's RequestInfo, so the request must already carry one
        // when the task is built.
        mContext = mRequest.getRequestInfo().getContext();
        mPrefs = PrefUtil.getInstance(mContext);
        mTimeUpdater = TimeUpdater.getInstance(mContext);
        mResponseParser = new ResponseParser(mContext);
        mDatabase = CalendarApplication.openDatabase();
        mContainer = Container.getsInstance();
    }

    /**
     * Returns whether the status is acceptable; when false, parseResponse drops the response, so
     * reporting the failure is left to this method.
     */
    protected abstract boolean checkHttpStatus(int status, List<String> errors);

    /**
     * Get response string for the given request entity
     *
     * @param host url
     * @return http response json string
     * @throws Exception
     */
    protected abstract String getStringHttpResponse(String host, StringEntity request) throws Exception;

    /**
     * Dispatches by task. Tasks not listed are ignored. An SQLException from a handler is caught
     * and printed here, so it does not reach the caller. A failed status, already reported by
     * checkHttpStatus, is not processed.
     */
    protected final void parseResponse(Task task, AbstractResponse response, AsyncExecutor.SQLiteOperationListener sqLiteOperationListener) throws SQLException {
        // Status is checked before any database work, so a rejected response never touches local
        // tables.
        if (!checkHttpStatus(response.getStatus(), response.getErrors())) {
            return;
        }

        try {
            switch (task) {
                case GET_CALENDARS:
                case GET_UPDATED_CALENDARS:
                    processCalendarResponse(response, sqLiteOperationListener);
                    break;
                case GET_UPDATED_EVENTS:
                case GET_EVENT_FIRST:
                case GET_EVENT_SECOND:
                case GET_EVENT_THIRD:
                case GET_EVENT_FOURTH:
                case GET_EVENT_FIFTH:
                case GET_EVENT_SIXTH:
                case GET_EVENT_SEVENTH:
                case GET_EVENTS_ALL:
                    processEventResponse(response, sqLiteOperationListener);
                    break;
                case GET_TODO:
                case GET_UPDATED_TODO:
                    processTodoResponse(response, sqLiteOperationListener);
                    break;
                case GET_NOTIFICATIONS:
                    processNotificationResponse(response, sqLiteOperationListener);
                    break;
                case GET_CALENDAR_CATEGORY:
                    processCalendarCategoryResponse(response, sqLiteOperationListener);
                    break;
                case GET_USER:
                    processUser(response, sqLiteOperationListener);
                    break;
                case GET_ADDRESS_BOOK:
                    processAddressBookResponse(response, sqLiteOperationListener);
                    break;
                case GET_COLORS:
                    processColorResponse(response, sqLiteOperationListener);
                    break;
                default:
                    break;
            }
        } catch (SQLException e) {
            // SQL failures are only printed; the caller receives no callback for them from here.
            e.printStackTrace();
        }
    }

    /**
     * Execute request to server
     *
     * @param request http request
     * @return String server response (json)
     * @throws java.io.IOException
     */
    protected final String executeHttpRequest(HttpUriRequest request) throws IOException, CrfTokenException {
        // A fresh client per call, shut down in the finally block, while cookies come from the
        // shared store so the session survives between clients.
        HttpClient httpclient = CalendarHttpUtils.getNewHttpClient();
        try {
            HttpContext httpContext = CalendarHttpUtils.getCookieStore();

            HttpResponse response = httpclient.execute(request, httpContext);

            // Read before the CSRF token is saved; a read failure yields null, which the empty
            // check below turns into an IllegalStateException.
            String responseString = getStringResponse(response);

            // The cookie context may now hold a new CSRF token, which is copied into the session
            // for later requests.
            CalendarHttpUtils.saveCsrfToken(httpContext, mRequest.getRequestInfo().getSession());

            if (Task.POST_NOTIFICATION.equals(this.mRequest.getTask())) {
                // Only POST_NOTIFICATION maps a 403 to CrfTokenException, letting its caller
                // handle a stale token apart from other errors.
                if (response.getStatusLine().getStatusCode() == 403) {
                    throw new CrfTokenException(responseString);
                }
            }

            // An empty or unreadable body is treated as an error even with a 2xx status, and the
            // message includes the status code and the JSON that was sent.
            if (TextUtils.isEmpty(responseString)) {
                if (response != null) {
                    int responseCode = response.getStatusLine().getStatusCode();
                    String errorText = StringUtil.getFormattedString("Response string is empty! Task : [%s], ResponseCode : [%d], JsonToSend : [%s]",
                            mRequest.getTask(), responseCode, mJsonToSend);
                    throw new IllegalStateException(errorText);
                }

                throw new IllegalStateException("Http response is NULL!");
            }

            return responseString;
        } finally {
            closeHttpClientQuietly(httpclient);
        }
    }

    /**
     * Execute request to server
     *
     * @param request http request
     * @return HttpResponse
     * @throws java.io.IOException
     */
    protected final HttpResponse getHttpResponse(HttpUriRequest request) throws IOException {
        // Same client and cookie setup as executeHttpRequest, but the raw response is returned for
        // the caller to read.
        HttpClient httpclient = CalendarHttpUtils.getNewHttpClient();
        HttpContext httpContext = CalendarHttpUtils.getCookieStore();
        HttpResponse response = httpclient.execute(request, httpContext);
        CalendarHttpUtils.saveCsrfToken(httpContext, mRequest.getRequestInfo().getSession());

        closeHttpClientQuietly(httpclient);
        return response;
    }

    /**
     * Catch exception if something is wrong
     *
     * @param e error
     */
    protected final void catchException(Exception e) {
        // The exception rides on the request object, so the callback must check getException to
        // tell failure from success.
        mRequest.setException(e);
        callbackMainThread(mRequest);
    }

    /**
     * Save Http response result
     *
     * @param result HttpResultInfo
     */
    protected final void saveHttpResultIntoDatabase(HttpResultInfo result) {
        final String uid = result.getUid();

        if (result.isNeedRemoveInParentTable() && Validator.isNumber(uid)) {
            if (result.getTask() == SqliteTask.INSERT_EVENT) {
                mDatabase.setEventDeleted(uid);
            } else if (result.getTask() == SqliteTask.INSERT_TODO) {
                mDatabase.setTodoDeleted(uid);
            } else {
                // Builds e.g. uid='42', using the offline table's column name against the task's
                // own table.
                String where = StringUtil.getFormattedString("%s=%s", TableOffline.COLUMN_UID.getColumnName(), quoteUid(uid));
                boolean removed = mDatabase.deleteEntityFromTable(result.getTask().getTable(), where);
                L.verbose("saveHttpResultIntoDatabase. Removed uid : [%s], Result : [%s]", uid, String.valueOf(removed));
            }
        }

        String tempUid = result.getTempUid();
        BaseEntity entity = result.getEntity();

        // Records temp-to-server UID pairs so later lookups of the temporary UID can be
        // redirected, as removeNotExistEntity does.
        if (!TextUtils.isEmpty(tempUid) && entity != null) {
            UidContainer.getInstance(mDatabase).addReplacedUid(tempUid, entity.getUid());
        }

        mDatabase.insert(entity, result.getTask());
        // The replacement time is the stored server clock offset plus 3; for an offset of 10 the
        // value passed is 13.
        mContainer.replaceEntity(tempUid, entity, mPrefs.loadLong("server_inaccuracy", 0L) + 3L, mDatabase);

        // The offline queue entry is dropped last, after the server result has been stored
        // locally.
        removeOfflineTask(uid);
    }

    /**
     * Remove anything in db that: don't exists on server
     *
     * @param uid   UID
     * @param table table name
     */
    protected final void removeNotExistEntity(String uid, String table) {
        // Cleans three places for the uid: the offline queue, the in-memory container and the
        // given table, and repeats the same for any UID it replaced.
        L.verbose("removeNotExistEntity. UID : [%s]", uid);
        // if entity does not exist anymore (server error) -> remove it and remove it's copy
        removeOfflineTask(uid);
        mContainer.removeEntity(uid);

        // remove entity with temp uid
        String replacedUid = UidContainer.getInstance(mDatabase).getReplacedUid(uid);
        // Only when the UID had a temporary counterpart recorded by saveHttpResultIntoDatabase.
        if (!TextUtils.isEmpty(replacedUid)) {
            removeOfflineTask(replacedUid);
            mContainer.removeEntity(replacedUid);
            mDatabase.deleteEntityFromTable(table, StringUtil.getFormattedString("%s=%s", TableEvents.COLUMN_UID.getName(), quoteUid(replacedUid)));
        }

        // remove copy
        mDatabase.deleteEntityFromTable(table, StringUtil.getFormattedString("%s=%s", TableEvents.COLUMN_UID.getName(), quoteUid(uid)));
    }

    /**
     * Remove offline operations with entity by given UID
     *
     * @param uid String UID
     */
    protected void removeOfflineTask(String uid) {
        // Deletes every queued offline operation for the uid, whatever kind it is.
        mDatabase.deleteEntityFromTable(TableOffline.TABLE_NAME,
                StringUtil.getFormattedString("%s=%s", TableOffline.COLUMN_UID.getColumnName(), quoteUid(uid)));
    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles inner quotes, so O'1 becomes
     * 'O''1'; a null uid turns into the quoted text 'null' through String.valueOf.
     */
    private static String quoteUid(String uid) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(uid));
    }

    /**
     * Generate problem request exception
     *
     * @param task  request task
     * @param url   requested string
     * @param scope result of request if exists
     */
    protected void generateProblemRequest(Task task, String url, String scope, int errorCode) {
        // A 401 produces no callback from this method; every other code is reported as an
        // IllegalStateException with task, url and code.
        if (errorCode != 401) {
            catchException(new IllegalStateException(StringUtil.getFormattedString(ERR_CANNOT_PERFORM_REQUEST,
                    task, url, errorCode)));
        }
    }

    /**
     * Generate exception while parse response JSON
     *
     * @param url      url request
     * @param task     task
     * @param JsonResp response json
     */
    protected void generateProblemJsonRequest(String url, Task task, String JsonResp) {
        // Sent only to the crash reporter; the callback is not invoked, so the caller gets no
        // failure from this path.
        String errorText = StringUtil.getFormattedString(ERR_JSON, task, url, JsonResp);
        CalendarApplication.CrashReporter.sendException(new IllegalStateException(errorText));
    }

    /**
     * Throw exception
     *
     * @param throwable exception
     */
    protected void throwException(Throwable throwable) {
        // Hands the throwable straight to the thread's uncaught-exception handler without
        // throwing, so execution continues after the call returns.
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
    }

    /**
     * Format http error message
     *
     * @param currentHttpStatus current http status code
     * @param expectedStatus    expected http status
     * @param jsonResponse      jsonResponse
     * @return formatted error message string
     */
    protected String buildHttpErrorMessage(int currentHttpStatus, int expectedStatus, String jsonResponse, String errors) {
        // The method name comes from the task's HTTP method, not from the executed request.
        return StringUtil.getFormattedString(ERR_HTTP_REQUEST,
                mRequest.getTask().getHttpMethod().toString(), currentHttpStatus, expectedStatus, jsonResponse, errors);
    }

    /**
     * A null response is reported as failure; a status of 400 or more is reported only when it
     * carries error messages, so an error status with an empty list passes silently.
     */
    protected void checkResponse(AbstractResponse response) {
        if (response == null) {
            catchException(new NullPointerException("Response cannot be null!"));
            return;
        }

        int status = response.getStatus();
        if (status >= 400) {
            List<String> errors = response.getErrors();

            if (!CollectionUtils.isEmpty(errors)) {
                // Runs before the failure callback, so entities the server no longer knows are
                // removed locally first.
                processErrorResponse(errors);
                final String errString = ModelUtil.toStringFor(errors);

                final String error = StringUtil.getFormattedString("Error while executing http request. Status : [%d], Reason : [%s]",
                        status, errString);
                catchException(new IllegalStateException(error));
            }
        }
    }

    /**
     * Each process handler ignores a response of the wrong subclass, so a task paired with an
     * unexpected response type writes nothing.
     */
    private void processCalendarResponse(Object response, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        if (response instanceof CalendarResponse) {
            CalendarResponse calendarResponse = (CalendarResponse) response;
            processInsert(calendarResponse.getData(), SqliteTask.INSERT_CALENDAR, listener);
        }
    }

    private void processEventResponse(Object response, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        if (response instanceof EventResponse) {
            EventResponse eventResponse = (EventResponse) response;
            List<Event> data = eventResponse.getData();
            // Only the incremental update task filters the list through EntityUtil; the event
            // range tasks insert data as received.
            if (Task.GET_UPDATED_EVENTS.equals(mRequest.getTask())) {
                data = EntityUtil.validateListEntity(data);
            }

            processInsert(data, SqliteTask.INSERT_EVENT, listener);
        }
    }

    private void processTodoResponse(Object response, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        if (response instanceof TodoResponse) {
            TodoResponse todoResponse = (TodoResponse) response;
            List<Todo> data = todoResponse.getData();
            if (Task.GET_UPDATED_TODO.equals(mRequest.getTask())) {
                data = EntityUtil.validateListEntity(data);
            }

            processInsert(data, SqliteTask.INSERT_TODO, listener);
        }
    }

    private void processCalendarCategoryResponse(Object response, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        if (response instanceof CalendarCategoryResponse) {
            CalendarCategoryResponse calendarCategoryResponse = (CalendarCategoryResponse) response;
            // The table is cleared before checking the new data, so an empty response leaves it
            // empty and the listener is not notified.
            mDatabase.clearTable("calendar_category");

            List<CalendarCategory> data = calendarCategoryResponse.getData();
            if (!CollectionUtils.isEmpty(data)) {
                mDatabase.bulkInsert(data, SqliteTask.INSERT_CALENDAR_CATEGORY);
                notifyListener(SqliteTask.INSERT_CALENDAR_CATEGORY, listener);
            }
        }
    }

    private void processColorResponse(Object response, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        if (response instanceof ColorResponse) {
            ColorResponse colorResponse = (ColorResponse) response;
            // Same replace-all pattern as categories: cleared first, refilled and notified only
            // when data is present.
            mDatabase.clearTable("colors");

            List<Color> data = colorResponse.getData();
            if (!CollectionUtils.isEmpty(data)) {
                mDatabase.bulkInsert(data, SqliteTask.INSERT_COLOR);
                notifyListener(SqliteTask.INSERT_COLOR, listener);
            }
        }
    }

    private void processNotificationResponse(Object response, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        if (response instanceof InviteResponse) {
            InviteResponse inviteResponse = (InviteResponse) response;
            processInsert(inviteResponse.getData(), SqliteTask.INSERT_INVITATION, listener);
        }
    }

    private void processAddressBookResponse(Object response, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        if (response instanceof AddressBookResponse) {
            // Address book parsing is handed entirely to ResponseParser, including notifying the
            // listener.
            mResponseParser.parseAddressBookResponse(response, listener);
        }
    }

    private void processUser(Object response, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        if (response instanceof UserResponse) {
            UserResponse userResponse = (UserResponse) response;
            List<User> data = userResponse.getData();
            if (!CollectionUtils.isEmpty(data)) {
                // set to session
                mRequest.getRequestInfo().getSession().setApiKey(data.get(0).getSecret());
                processInsert(data, SqliteTask.INSERT_USER, listener);
            }
        }
    }

    /**
     * Sets RequestInfo's result to tell whether anything changed, then hands the data to
     * ResponseParser, which performs the writes and notifies the listener.
     */
    private <T extends BaseEntity> void processInsert(List<T> data, SqliteTask sqliteTask, AsyncExecutor.SQLiteOperationListener listener) throws SQLException {
        // For tasks other than GET_NOTIFICATIONS an empty list ends here: result false, listener
        // notified, nothing parsed.
        if (CollectionUtils.isEmpty(data) && !Task.GET_NOTIFICATIONS.equals(mRequest.getTask())) {
            mRequest.getRequestInfo().setResult(Boolean.FALSE);
            notifyListener(sqliteTask, listener);
        } else {
            L.verbose("Database. Insert. processInsert. Task : [%s], Count entities : [%d]", sqliteTask, data.size());

            // Reached empty only by GET_NOTIFICATIONS, whose empty list still goes to the parser
            // after the result is set false.
            if (CollectionUtils.isEmpty(data)) {
                mRequest.getRequestInfo().setResult(Boolean.FALSE);
            } else if (Task.GET_NOTIFICATIONS.equals(mRequest.getTask())) {
                // Compares against unanswered invitations: with 3 received and 3 unanswered
                // stored, the result flag is left as it was; with 4 received it becomes true.
                int countInvitationsInDb = CursorParser.getCountInvitations("SELECT COUNT(uid) AS count FROM invitations WHERE answer IS NULL",
                        mDatabase);
                if (data.size() != countInvitationsInDb) {
                    mRequest.getRequestInfo().setResult(Boolean.TRUE);
                }
            } else {
                mRequest.getRequestInfo().setResult(Boolean.TRUE);
            }

            mResponseParser.parse(data, sqliteTask, listener, mRequest.getTask());
        }
    }

    private void notifyListener(SqliteTask sqliteTask, AsyncExecutor.SQLiteOperationListener listener) {
        if (listener != null) {
            listener.onSQLiteOperationFinished(sqliteTask);
        }
    }

    /**
     * Returns the body decoded as UTF-8, or null after an IO or state error has been reported to
     * the crash reporter.
     */
    private String getStringResponse(HttpResponse httpResponse) {
        String dataResult = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), UTF_8));
            StringBuilder out = new StringBuilder();
            char[] data = new char[BUFFER_SIZE];
            int read = 0;

            // The first pass appends zero chars, then each read adds up to 1024; a 2500-char body
            // reads 1024, 1024, 452, then -1 ends the loop.
            while (read >= 0) {
                out.append(data, 0, read);
                read = in.read(data);
            }

            dataResult = out.toString();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            CalendarApplication.CrashReporter.sendException(e);
        } catch (IOException e) {
            e.printStackTrace();
            CalendarApplication.CrashReporter.sendException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return dataResult;
    }

    /**
     * Shutting down the connection manager releases the client's connections; a null client or
     * manager is skipped.
     */
    public static void closeHttpClientQuietly(HttpClient httpClient) {
        if (httpClient != null) {
            if (httpClient.getConnectionManager() != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Each matching message triggers removal of the request's own entity, so several matches
     * repeat the same removal.
     */
    private void processErrorResponse(List<String> errors) {
        for (String err : errors) {
            String errString = err.toLowerCase();
            if (errString.contains(TAG_USER_DOES_NOT_HAVE_CALENDAR.toLowerCase())
                    || errString.contains(COMPONENT_WITH_UID_NOT_FOUND.toLowerCase())
                    || errString.contains(WITH_UID_NOT_FOUND.toLowerCase())) {
                removeNotExistEntity(mRequest.getEntity().getUid(), findTableByHttpTask(mRequest.getTask()));
            }
        }
    }

    private String findTableByHttpTask(Task task) {
        String table = null;
        switch (task) {
            case POST_CALENDAR:
            case PUT_CALENDAR:
            case REMOVE_CALENDAR:
                table = "calendars";
                break;
            case POST_EVENT:
            case PUT_EVENT:
            case REMOVE_EVENT:
                table = "events";
                break;
            case POST_TODO:
            case PUT_TODO:
            case REMOVE_TODO:
                table = "todo";
                break;
            default:
                break;
        }

        return table;
    }

    /**
     * Only raises the flag; whether and when work stops depends on subclasses checking it.
     */
    public void stop() {
        stop = true;
    }
}
