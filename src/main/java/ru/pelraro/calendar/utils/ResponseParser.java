/*
 * Applies lists of entities received from the server to the local store. parse routes each list by
 * SqliteTask to a type-specific method. That method strips entries marked deleted, deleting them
 * through CalendarDatabase and dropping them from the shared Container singletons, then passes the
 * survivors to performAsyncListInsert for a bulk insert and a listener callback. For updated
 * events, updated calendars and fetched invitations it also writes answers onto stored invitation
 * rows whose answer is null. All work goes through the database opened in the constructor and the
 * process-wide containers, so removals here are seen by every other user of those containers.
 */
package ru.pelraro.calendar.utils;

import static ru.pelraro.calendar.utils.StringUtil.getFormattedString;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.CalendarApplication.CrashReporter;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.Answer;
import ru.pelraro.calendar.entities.Answer.AnswerType;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.enums.TableCalendar;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.enums.TableTodo;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.server.AsynkRequestWorker;
import ru.pelraro.calendar.server.response.AddressBookResponse;
import ru.pelraro.calendar.tasks.AsyncExecutor.SQLiteOperationListener;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.TaskContainer;

public class ResponseParser {

    /**
     * Opened once per parser in the constructor; every count query, delete and insert below goes
     * through this one handle.
     */
    private CalendarDatabase mDatabase;
    private OnEntityDateChangedListener mListener;
    /**
     * Shared singleton of in-memory entities: deleted uids are removed from it here, and initial
     * fetch tasks add their results to it.
     */
    private final Container mContainer;
    /**
     * Used only to restore the user session for the current account email when deriving event
     * invitation answers.
     */
    private final Context mContext;

    public ResponseParser(Context context) {
        mContext = context;
        mDatabase = CalendarApplication.openDatabase();
        mContainer = Container.getsInstance();
    }

    public void setOnEntityDateChangeListener(OnEntityDateChangedListener listener) {
        mListener = listener;
    }

    /**
     * Only acts on an AddressBookResponse; any other object returns without calling the listener.
     * An empty or null contact list skips the insert but still reports INSERT_ADDRESS_BOOK
     * directly, so listener must be non-null on that path.
     */
    public final void parseAddressBookResponse(Object o, SQLiteOperationListener listener) {
        if (o instanceof AddressBookResponse) {
            AddressBookResponse addressBookResponse = (AddressBookResponse)o;
            List<Contact> contacts = addressBookResponse.getResult();
            if (!CollectionUtils.isEmpty(contacts)) {
                AsynkRequestWorker.makeMultipleAsyncInsert(contacts, SqliteTask.INSERT_ADDRESS_BOOK, listener, mDatabase);
            } else {
                listener.onSQLiteOperationFinished(SqliteTask.INSERT_ADDRESS_BOOK);
            }
        }
    }

    /**
     * Any sqliteTask other than the five handled cases does nothing and never notifies the
     * listener. The handlers edit the list in place, so afterwards the caller's list no longer
     * holds deleted or invalid entries.
     */
    public <T extends BaseEntity> void parse(List<T> entities, SqliteTask sqliteTask, SQLiteOperationListener listener, Task task) throws SQLException {
        switch (sqliteTask) {
            case INSERT_CALENDAR:
                parseCalendars(entities, sqliteTask, listener, task);
                break;
            case INSERT_EVENT:
                parseEvents(entities, sqliteTask, listener, task);
                break;
            case INSERT_TODO:
                parseTodo(entities, sqliteTask, task, listener);
                break;
            case INSERT_USER:
                parseUser(sqliteTask, listener, entities);
                break;
            case INSERT_INVITATION:
                parseInvitation(entities, sqliteTask, task, listener);
                break;
        }
    }

    /**
     * With no listener registered the change is dropped silently.
     */
    private void notifyEntityDateChanged(String uid, String type) {
        if (mListener != null) {
            mListener.onDateChanged(uid, type);
        }
    }

    /**
     * Builds a column='value' filter and deletes the matching rows from tableName; for example the
     * value O'Neil yields uid='O''Neil'.
     */
    private void deleteEntity(String column, String value, String tableName) {
        // Quotes in the value are doubled so it stays inside the SQL string literal
        String escapedValue = value == null ? null : value.replace("'", "''");
        String where = getFormattedString("%s='%s'", column, escapedValue);
        mDatabase.deleteEntityFromTable(tableName, where);
    }

    /**
     * setCalendarDeleted runs before deleteCalendarEvents for the same uid; parseCalendars then
     * also deletes the calendars row.
     */
    private void deleteCalendar(String uid) {
        mDatabase.setCalendarDeleted(uid);
        mDatabase.deleteCalendarEvents(uid);
    }

    private void deleteEvent(String uid) {
        mDatabase.setEventDeleted(uid);
    }

    private void deleteTodo(String uid) {
        mDatabase.setTodoDeleted(uid);
    }

    /**
     * Only Task.GET_UPDATED_EVENTS looks up unanswered EVENT_SHARING invitations. The count query
     * runs first, so the map is loaded only when at least one exists and stays null otherwise.
     */
    private <T extends BaseEntity> void parseEvents(List<T> result, SqliteTask task, SQLiteOperationListener listener, Task t) {

        int countUnanswered = 0;
        Map<String, Invitation> map = null;
        String category = Invitation.Category.EVENT_SHARING.getName();
        if (Task.GET_UPDATED_EVENTS.equals(t)) {
            String sql = getFormattedString("SELECT COUNT(uid) AS count FROM invitations WHERE answer IS NULL AND category='%s'",
                    category);

            countUnanswered = CursorParser.getCountInvitations(sql, mDatabase);
            if (countUnanswered > 0) {
                String select = getFormattedString("SELECT *  FROM invitations WHERE answer IS NULL AND category='%s'", category);
                map = CursorParser.getInvitationMapKeyObjectUid(select, mDatabase);
            }
        }

        // Deleted entries are removed through the iterator so they are not re-inserted below. Each
        // one that has a pending invitation gets a DECLINE answer first, which casts it to Event.
        for (Iterator<T> iterator = result.iterator(); iterator.hasNext();) {
            T entity = iterator.next();
            if (entity.isDeleted()) {
                if (countUnanswered > 0 && Task.GET_UPDATED_EVENTS.equals(t)) {
                    processEventInvitation(entity, AnswerType.DECLINE, map);
                }

                // Event instances go through setEventDeleted; other entity types have their row
                // deleted from the events table by uid.
                if (entity instanceof Event) {
                    deleteEvent(entity.getUid());
                } else {
                    deleteEntity(TableEvents.COLUMN_UID.getName(), entity.getUid(), "events");
                }

                mContainer.removeEntity(entity.getUid());
                mContainer.getDayContainer().removeEntity(entity);
                iterator.remove();
            }
        }

        // Runs on the surviving events only, so each pending invitation receives at most one
        // answer: DECLINE above or the attendee-based one.
        if (countUnanswered > 0 && Task.GET_UPDATED_EVENTS.equals(t)) {
            processAcceptTentateEventInvitations(result, map);
        }

        // Runs even when every entry was deleted, so the listener is always notified here.
        performAsyncListInsert(result, task, t, listener);
    }

    private <T extends BaseEntity> void parseCalendars(List<T> result, SqliteTask sqliteTask, SQLiteOperationListener listener, Task t) {

        for (Iterator<T> iterator = result.iterator(); iterator.hasNext();) {
            T entity = iterator.next();
            if (entity.isDeleted()) {
                if (entity instanceof Calendar) {
                    deleteCalendar(entity.getUid());
                }
                deleteEntity(TableCalendar.COLUMN_UID.getName(), entity.getUid(), "calendars");

                mContainer.removeEntity(entity.getUid());

                iterator.remove();
            }
        }

        // Surviving calendars from an update are matched against pending CALENDAR_SHARING
        // invitations, which are then accepted.
        if (Task.GET_UPDATED_CALENDARS.equals(t)) {
            processUpdatedCalendars(result);
        }

        // Runs even when every calendar was deleted, so the listener is always notified.
        performAsyncListInsert(result, sqliteTask, t, listener);
    }

    private <T extends BaseEntity> void parseTodo(List<T> result, SqliteTask sqliteTask, Task task, SQLiteOperationListener listener) {

        for (Iterator<T> iterator = result.iterator(); iterator.hasNext();) {
            T entity = iterator.next();
            if (entity.isDeleted()) {
                if (entity instanceof Todo) {
                    deleteTodo(entity.getUid());
                } else {
                    deleteEntity(TableTodo.COLUMN_UID.getName(), entity.getUid(), "todo");
                }

                mContainer.removeEntity(entity.getUid());
                mContainer.getDayContainer().removeEntity(entity);
                TaskContainer.getInstance().removeEntity(entity);

                notifyEntityDateChanged(entity.getUid(), EntityType.TODO.toString());
                iterator.remove();
            }
        }
        performAsyncListInsert(result, sqliteTask, task, listener);
    }

    /**
     * Every element is cast to Invitation, so the list must hold only invitations. Entries that
     * Validator rejects against the database are removed before pending calendar invitations are
     * reconciled and the rest inserted.
     */
    private <T extends BaseEntity> void parseInvitation(List<T> result, SqliteTask sqliteTask, Task task, SQLiteOperationListener listener) {
        if (!CollectionUtils.isEmpty(result)) {
            iterator : for (Iterator<T> iterator = result.iterator(); iterator.hasNext();) {
                Invitation invitation = (Invitation)iterator.next();

                if (Validator.isInvalidInvitation(invitation, mDatabase)) {
                    iterator.remove();
                    continue iterator;
                }
            }
        }

        // Uses the filtered list; when it ends up empty, every pending calendar invitation is
        // declined.
        processInvitationsToCalendar(result);

        performAsyncListInsert(result, sqliteTask, task, listener);
    }

    /**
     * Inserts the list as given, with no deletion handling and no Container update, then notifies.
     */
    private <T extends BaseEntity> void parseUser(SqliteTask sqliteTask, SQLiteOperationListener listener, List<T> result) {
        mDatabase.bulkInsert(result, sqliteTask);
        notifyListener(sqliteTask, listener);
    }

    /**
     * Calls bulkInsert directly on the calling thread before notifying. Only the initial fetch
     * tasks listed below add the entities to Container; GET_UPDATED_* and other tasks only store
     * them.
     */
    private <T extends BaseEntity> void performAsyncListInsert(List<T> entities, SqliteTask sqliteTask, Task task, SQLiteOperationListener listener) {
        mDatabase.bulkInsert(entities, sqliteTask);

        switch (task) {
            case GET_EVENT_FIRST:
            case GET_EVENT_SECOND:
            case GET_EVENT_THIRD:
            case GET_EVENT_FOURTH:
            case GET_TODO:
            case GET_CALENDARS:
            case GET_NOTIFICATIONS:
                mContainer.addListEntity(entities);
                break;
        }
        notifyListener(sqliteTask, listener);
    }

    /**
     * Tolerates a null listener, unlike the direct call in parseAddressBookResponse.
     */
    public void notifyListener(SqliteTask task, SQLiteOperationListener listener) {
        if (listener != null) {
            listener.onSQLiteOperationFinished(task);
        }
    }

    /**
     * Only entities whose uid is a key of the pending-invitation map are answered, and those must
     * be Event instances because of the cast. A null map counts as empty.
     */
    private <T extends BaseEntity> void processEventInvitation(T entity, AnswerType type, Map<String, Invitation> map) {
        if (!CollectionUtils.isEmpty(map) && map.containsKey(entity.getUid())) {
            makeEventAnswer((Event) entity, type, map.get(entity.getUid()));
        }
    }

    /**
     * For each event that has a pending invitation, derives the answer from the current user's
     * attendee entry. Events whose temporary flag is null or true are skipped and stay unanswered.
     */
    private <T extends BaseEntity> void processAcceptTentateEventInvitations(List<T> result, Map<String, Invitation> map) {
        if (!CollectionUtils.isEmpty(map)) {
            String currentEmail = UserSession.restore(mContext).getEmail();
            for (T t : result) {
                // Reset for every event so that an answer never carries over from the previous
                // one.
                String answerType = null;
                if (map.containsKey(t.getUid())) {

                    Invitation invitation = map.get(t.getUid());
                    Event event = (Event) t;
                    Boolean isTemporary = event.getTemporary();
                    if (isTemporary == null || isTemporary) {
                        continue;
                    }

                    List<Attendee> attendees = event.getAttendees();
                    // With no attendee list or no stored email, the invitation is accepted
                    // outright. Otherwise every attendee with a matching email is examined and the
                    // last match wins; for example, a DECLINED entry for the user yields DECLINE.
                    if (!CollectionUtils.isEmpty(attendees) && !TextUtils.isEmpty(currentEmail)) {
                        for (Attendee attendee : attendees) {
                            if (currentEmail.equals(attendee.getEmail())) {
                                Status status = Status.fromString(attendee.getStatus());
                                switch (status) {
                                    case ACCEPTED:
                                        answerType = AnswerType.ACCEPT.getName();
                                        break;
                                    case TENTATIVE:
                                        answerType = AnswerType.TENTATE.getName();
                                        break;
                                    case DECLINED:
                                        answerType = AnswerType.DECLINE.getName();
                                        break;
                                }
                            }
                        }
                    } else {
                        answerType = AnswerType.ACCEPT.getName();
                    }

                    // Reached when no attendee matches the email or the matched status is none of
                    // the three; the crash reporter is called before the answer is built.
                    if (TextUtils.isEmpty(answerType)) {
                        CrashReporter.throwRuntimeException(new IllegalStateException("AnswerType must be specified!"));
                    }
                    makeEventAnswer(event, AnswerType.fromString(answerType), invitation);
                }
            }
        }
    }

    /**
     * Stores the answer type and the event's calendar as JSON on the invitation and sets updated
     * in whole seconds, so 5,999 ms becomes 5. The single invitation is then inserted immediately
     * rather than in a batch.
     */
    private void makeEventAnswer(Event event, AnswerType type, Invitation invitation) {
        if (type == null) {
            CrashReporter.throwRuntimeException(new IllegalStateException("Answer type cannot be null!"));
        }

        Answer answer = new Answer();
        answer.setType(type.getName());
        answer.setCalendar(event.getCalendar());
        invitation.setAnswer(JsonUtil.generateJson(answer));
        invitation.setUpdated(System.currentTimeMillis() / 1000);
        mDatabase.insert(invitation, SqliteTask.INSERT_INVITATION);
    }

    /**
     * Runs the count first and loads the invitation map only when at least one pending calendar
     * invitation exists and the list is not empty.
     */
    private <T extends BaseEntity> void processUpdatedCalendars(List<T> result) {
        String category = Invitation.Category.CALENDAR_SHARING.getName();
        String sql = getFormattedString("SELECT COUNT(uid) AS count FROM invitations WHERE answer IS NULL AND category='%s'",
                category);

        int countUnanswered = CursorParser.getCountInvitations(sql, mDatabase);

        if (countUnanswered > 0 && !CollectionUtils.isEmpty(result)) {
            String select = getFormattedString("SELECT *  FROM invitations WHERE answer IS NULL AND category='%s'", category);
            Map<String, Invitation> map = CursorParser.getInvitationMapKeyObjectUid(select, mDatabase);

            makeCalendarAnswer(map, result);
        }
    }

    /**
     * Accepts every pending invitation keyed by a calendar uid in the list, giving it that
     * calendar's color, and writes them all in one bulk insert. The list is created on the first
     * match, so no insert happens when nothing matches; elements are cast to Calendar.
     */
    private <T extends BaseEntity> void makeCalendarAnswer(Map<String, Invitation> map, List<T> result) {
        List<Invitation> invitations = null;
        for (T t : result) {
            String calendarUid = t.getUid();

            if (map.containsKey(calendarUid)) {
                Invitation invitation = map.get(calendarUid);
                if (!TextUtils.isEmpty(invitation.getAnswer())) {
                    continue;
                }

                if (invitations == null) {
                    invitations = new ArrayList<Invitation>();
                }

                invitation = buildAnswerInvitation(invitation, AnswerType.ACCEPT, calendarUid, ((Calendar) t).getColor());

                invitations.add(invitation);
            }
        }

        if (!CollectionUtils.isEmpty(invitations)) {
            mDatabase.bulkInsert(invitations, SqliteTask.INSERT_INVITATION);
        }
    }

    /**
     * Mutates and returns the same invitation: the answer JSON holds calendarUid, color and the
     * type name, and updated is set to the current time in seconds.
     */
    private Invitation buildAnswerInvitation(Invitation invitation, AnswerType answerType, String calendarUid, Integer color) {
        Answer answer = new Answer();
        answer.setCalendar(calendarUid);
        answer.setColor(color);
        answer.setType(answerType.getName());

        invitation.setAnswer(JsonUtil.generateJson(answer));
        invitation.setUpdated(System.currentTimeMillis() / 1000);
        return invitation;
    }

    /**
     * Declines each stored unanswered CALENDAR_SHARING invitation that the fetched list no longer
     * contains. Example: stored keys A and B, with a fetched CALENDAR_SHARING invitation whose
     * data uid is A, means only B gets a DECLINE answer.
     */
    private <T extends BaseEntity> void processInvitationsToCalendar(List<T> result) {
        String sql = getFormattedString("SELECT *  FROM invitations WHERE answer IS NULL AND category='%s'",
                Invitation.Category.CALENDAR_SHARING.getName());

        Map<String, Invitation> map = CursorParser.getInvitationMapKeyObjectUid(sql, mDatabase);

        List<Invitation> invitations = new ArrayList<Invitation>();
        if (!CollectionUtils.isEmpty(map)) {
            for (Iterator<Map.Entry<String, Invitation>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Invitation> entry = iterator.next();
                String uid = entry.getKey();
                Invitation o = entry.getValue();

                // With nothing fetched, every pending invitation is declined; the answer's color
                // is fixed at 1 here and below.
                if (CollectionUtils.isEmpty(result)) {
                    o = buildAnswerInvitation(o, AnswerType.DECLINE, uid, 1);
                    invitations.add(o);
                    continue;
                }

                boolean remove = true;
                // A match needs both the data uid equal to the key and the CALENDAR_SHARING
                // category, so getData() must be non-null for each fetched invitation.
                for (T t : result) {
                    Invitation inv = (Invitation)t;
                    if (uid.equals(inv.getData().getUid())
                            && Invitation.Category.CALENDAR_SHARING.getName().equals(inv.getCategory())) {
                        remove = false;
                        break;
                    }
                }

                if (remove) {
                    o = buildAnswerInvitation(o, AnswerType.DECLINE, uid, 1);
                    invitations.add(o);
                }
            }
        }

        if (!CollectionUtils.isEmpty(invitations)) {
            mDatabase.bulkInsert(invitations, SqliteTask.INSERT_INVITATION);
        }
    }

    public interface OnEntityDateChangedListener {
        void onDateChanged(String entityUid, String entityType);
    }
}
