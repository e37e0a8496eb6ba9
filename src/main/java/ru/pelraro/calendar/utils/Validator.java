package ru.pelraro.calendar.utils;

import android.accounts.AccountManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.ObjectData;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.TableInvitation;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;

public final class Validator {

    /**
     * Result codes for the entity checks. Any other non-zero result is a string resource id naming
     * the rule that failed.
     */
    public static final int INVALID = -1;
    public static final int VALID = 0;

    /**
     * Half-open bounds of the 2xx range: a status counts as success when 200 <= code < 300.
     */
    private static final int HTTP_MIN_SUCCESS_CODE = 200;
    private static final int HTTP_MIN_REDIRECT_CODE = 300;
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * An until value holding the literal text "null" is treated the same as an empty one.
     */
    private static final String NULL_AS_STRING = "null";

    private Validator() {
    }

    public static boolean isEmail(String email) {
        boolean isValid = false;
        // Null and one-character input fail without running the regex. The pattern is compiled
        // again on each call.
        if (email != null && email.length() > 1) {
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(email);
            isValid = matcher.matches();
        }
        return isValid;
    }

    /**
     * Returns true for an UnauthorizedException. It also returns true for an
     * HttpClientErrorException with status 401, whether thrown directly or as the cause. On such a
     * 401 with a non-null context, it also drops the stored credentials as a side effect.
     */
    public static boolean isUnauthorized(Throwable t, Context context) {
        boolean unauthorized = false;
        if (t instanceof UnauthorizedException) {
            unauthorized = true;
        } else if (t.getCause() instanceof HttpClientErrorException || t instanceof HttpClientErrorException) {
            HttpClientErrorException exception;
            if (t.getCause() == null) {
                exception = (HttpClientErrorException) t;
            } else {
                exception = (HttpClientErrorException) t.getCause();
            }
            if (exception.getStatusCode().value() == 401) {
                unauthorized = true;
                if (context != null) {
                    String cookie = UserSession.restore(context).getCookie();
                    if (!TextUtils.isEmpty(cookie)) {
                        // The stored cookie carries an "Mpop=" prefix, which is stripped before
                        // the token is invalidated for account type "ru.pelraro".
                        String cookieWithNoPrefix = cookie.replace("Mpop=", "");
                        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                        accountManager.invalidateAuthToken("ru.pelraro", cookieWithNoPrefix);
                    }
                    // The session token is cleared whether or not a cookie was found.
                    UserSession.clearToken(context);
                }
            }
        }
        return unauthorized;
    }

    /**
     * Only the cause of t is inspected, never t itself, and only statuses 500 and 502 count. A
     * wrapped 503, for example, returns false.
     */
    public static boolean isServerError(Throwable t) {
        boolean isServerError = false;
        Throwable exception = t.getCause();
        if (exception instanceof HttpServerErrorException) {
            HttpServerErrorException serverErrorException = (HttpServerErrorException) exception;
            if (serverErrorException.getStatusCode().value() == HttpStatus.INTERNAL_SERVER_ERROR.value()
                    || serverErrorException.getStatusCode().value() == HttpStatus.BAD_GATEWAY.value()) {
                isServerError = true;
            }
        }
        return isServerError;
    }

    /**
     * Looks only at the cause: a ResourceAccessException or an IOException there is read as a
     * connectivity failure.
     */
    public static boolean isInternetConnectedError(Throwable t) {
        return t.getCause() instanceof ResourceAccessException
                || t.getCause() instanceof IOException;
    }

    /**
     * True when the whole string parses as a signed long. "42" and "-7" pass; "4.2", "", null and
     * values beyond the long range fail through NumberFormatException.
     */
    public static boolean isNumber(String string) {
        boolean isNumber = true;
        try {
            Long.parseLong(string);
        } catch (NumberFormatException e) {
            isNumber = false;
        }
        return isNumber;
    }

    /**
     * Checks run in order and the first failure wins: missing calendar, then start after end, then
     * a multi-day event repeating daily. Equal start and end pass.
     */
    public static int isEventValid(Event event) {
        int result = VALID;
        if (TextUtils.isEmpty(event.getCalendar())) {
            result = R.string.err__select_calendar;
        } else if (event.getDateStartLong() > event.getDateEndLong()) {
            result = R.string.err__date_order;
        } else if (isMoreDayAndRecurrenceEveryDay(event)) {
            result = INVALID;
        }
        return result;
    }

    public static int isTodoValid(Todo todo) {
        int result = VALID;
        // The text is trimmed before the empty check, so a whitespace-only summary is rejected
        // too.
        if (TextUtils.isEmpty(todo.getSummary().trim())) {
            result = R.string.err__empty_todo;
        }
        return result;
    }

    /**
     * Frequency and repeat mode are checked in two passes, and an error from the second overwrites
     * one from the first. A weekly rule with no days and a count of 0 therefore yields
     * err__repeat_count.
     */
    public static int isRecurrenceValid(Recurrence recurrence, Recurrence.RepeatMode repeatMode, String timezone) {
        int result = VALID;
        switch (recurrence.getFrequency()) {
            case MONTHLY:
                if (recurrence.getDaysMonthRepeat() == null || recurrence.getDaysMonthRepeat().length == 0) {
                    result = R.string.err__select_day;
                }
                break;
            case WEEKLY:
                if (recurrence.getDaysWeekRepeat() == null || recurrence.getDaysWeekRepeat().length == 0) {
                    result = R.string.err__select_day;
                }
                break;
            default:
                break;
        }
        switch (repeatMode) {
            case Until:
                if (!TextUtils.isEmpty(recurrence.getUntil()) && !recurrence.getUntil().equals(NULL_AS_STRING)) {
                    long lastPossibleEventTime = DateTimeUtil.getDayInMillis(recurrence.getUntil(), timezone);
                    Calendar calendar = DateTimeUtil.getCalendar();
                    if (lastPossibleEventTime < calendar.getTimeInMillis()) {
                        result = R.string.err__repeat_date_past;
                    }
                }
                break;
            case Times:
                // The count must be a decimal integer string. parseInt throws
                // NumberFormatException for anything else, including null.
                int repeatTimes = Integer.parseInt(recurrence.getCount());
                if (repeatTimes <= 0) {
                    result = R.string.err__repeat_count;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Any 2xx status and also 404 count as deleted, so an entity already gone on the server is
     * treated as removed. For example, 204 or 404 give true and 500 gives false. A null response
     * gives false and logs an error.
     */
    public static boolean isEntityDeleted(HttpResponse response) {
        boolean deleted = false;
        if (response != null) {
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            L.verbose("[DELETE] HttpResponse. Code : [%d], Phrase : [%s]!",
                    statusCode, statusLine.getReasonPhrase());

            boolean success = statusCode >= HTTP_MIN_SUCCESS_CODE
                    && statusCode < HTTP_MIN_REDIRECT_CODE;
            if (success || statusCode == HttpStatus.NOT_FOUND.value()) {
                deleted = true;
            }
        } else {
            L.error("[DELETE] HttpResponse is NULL!");
        }
        return deleted;
    }

    public static boolean existDomainInLogin(String login) {
        if (TextUtils.isEmpty(login)) {
            CalendarApplication.CrashReporter.throwRuntimeException(new IllegalArgumentException("Login Text cannot be empty!"));
        }
        boolean isExistDomain = false;
        int indexFirst = login.indexOf("@");
        int indexLast = login.lastIndexOf("@");
        // A domain is present when "@" occurs exactly once. For example, "a@b" gives 1 and 1
        // (true), "ab" gives -1 and -1 (false), and "a@b@c" gives 1 and 3 (false).
        if (indexFirst != -1 && indexFirst == indexLast) {
            isExistDomain = true;
        }
        return isExistDomain;
    }

    /**
     * A null invitation is invalid. So is one lacking actions, an action or data, and that case
     * also deletes its row from the invitations table by uid. A complete invitation is valid only
     * while no row with its uid has a non-null answer.
     */
    public static boolean isInvalidInvitation(Invitation invitation, CalendarDatabase database) {
        boolean isInvalid = true;
        if (invitation != null) {
            ObjectData data = invitation.getData();
            // sqlEscapeString wraps the uid in single quotes and doubles any embedded quotes, so
            // the result can be spliced into both the delete condition and the SELECT.
            String quotedUid = DatabaseUtils.sqlEscapeString(String.valueOf(invitation.getUid()));
            if (CollectionUtils.isEmpty(invitation.getActions()) || TextUtils.isEmpty(invitation.getAction())
                    || data == null || data.isEmpty()) {
                database.deleteEntityFromTable(TableInvitation.TABLE_NAME,
                        StringUtil.getFormattedString("%s=%s",
                                TableInvitation.COLUMN_UID.getString(), quotedUid));
            } else {
                String query = StringUtil.getFormattedString(
                        "SELECT uid FROM invitations WHERE uid=%s AND answer IS NOT NULL", quotedUid);
                if (CursorParser.isQueryEmpty(query, database)) {
                    isInvalid = false;
                }
            }
        }
        return isInvalid;
    }

    public static boolean isEventFinished(Event event, long blockTime) {
        long eventTime;
        // For recurring events the occurrence day comes from blockTime, not from the event's own
        // day. Duration is in minutes: a block at day start, plus 9 h (32,400,000 ms), plus 60 min
        // ends at 10:00.
        if (event.getRecurrence() != null) {
            eventTime = blockTime + event.getMillisFromStartDay()
                    + (event.getDuration() * 60000L);
        } else {
            // The 60000L literal keeps the minutes-to-milliseconds product in long arithmetic.
            eventTime = event.getDayInMillis() + event.getMillisFromStartDay()
                    + (event.getDuration() * 60000L);
        }
        // An event whose computed end equals the current time already counts as finished.
        return (eventTime <= System.currentTimeMillis());
    }

    /**
     * True for a daily-recurring event lasting more than 1440 minutes (one day), so each
     * occurrence would run into the next. Exactly 1440 minutes is still allowed.
     */
    private static boolean isMoreDayAndRecurrenceEveryDay(Event event) {
        Recurrence recurrence = event.getRecurrence();
        return recurrence != null && event.getDuration() > 1440
                && Recurrence.Freq.DAILY.equals(recurrence.getFrequency());
    }
}
