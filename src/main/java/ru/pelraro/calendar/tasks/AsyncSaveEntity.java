package ru.pelraro.calendar.tasks;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.OfflineEntity;
import ru.pelraro.calendar.entities.SaveEntityRequest;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.TableEvents;
import ru.pelraro.calendar.enums.TableInvitation;
import ru.pelraro.calendar.enums.TableUser;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.utils.SqlHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.container.Container;

public class AsyncSaveEntity extends AbstractBackgroundTask<SaveEntityRequest> implements Runnable {

    private final CalendarDatabase mDatabase;
    private final SaveEntityRequest mRequest;

    public AsyncSaveEntity(final OnBackgroundTaskCallback<SaveEntityRequest> callback,
                           final CalendarDatabase database,
                           final SaveEntityRequest request) {
        super(callback);
        mDatabase = database;
        mRequest = request;
    }

    @Override
    public void run() {
        // saveEntity casts the entity to the type the task implies, so an entity that does not
        // match its task throws ClassCastException. An unlisted task stores null as the result,
        // and that null is still passed to the callback.
        BaseEntity entity = saveEntity(mRequest.getEntity(), mRequest.getTask());
        mRequest.setResultEntity(entity);

        // The same request object that came in carries the outcome back to the callback.
        callbackMainThread(mRequest);
    }

    private BaseEntity saveEntity(final BaseEntity parent, final Task task) {
        final BaseEntity result;

        // A null task makes this switch throw NullPointerException before any database work.
        switch (task) {
            case POST_TODO:
            case PUT_TODO:
                savePostTodo((Todo) parent, task);
                result = parent;
                break;
            case POST_EVENT:
            case PUT_EVENT:
                saveEvent((Event) parent, task);
                result = parent;
                break;
            case REMOVE_EVENT:
                deleteEvent((Event) parent);
                result = parent;
                break;
            case REMOVE_TODO:
                deleteTodo((Todo) parent);
                result = parent;
                break;
            case PUT_USER:
                saveUser((User) parent, task);
                result = parent;
                break;
            case POST_NOTIFICATION:
                saveInvitation((Invitation) parent, task);
                result = parent;
                break;
            case REMOVE_NOTIFICATION:
                deleteNotification((Invitation) parent, task);
                result = parent;
                break;
            case POST_CALENDAR:
            case PUT_CALENDAR:
                saveCalendar((Calendar) parent, task);
                result = parent;
                break;
            case REMOVE_CALENDAR:
                deleteCalendar((Calendar) parent);
                result = parent;
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * The offline record is tagged REMOVE_NOTIFICATION whatever task is passed. The row is then
     * deleted by uid, and sqlEscapeString turns the uid into a quoted SQL string literal for the
     * WHERE clause.
     */
    private void deleteNotification(final Invitation notification, final Task task) {
        final String table = TableInvitation.TABLE_NAME;
        final OfflineEntity offline = buildOfflineEntity(notification, Task.REMOVE_NOTIFICATION, table);
        mDatabase.insert(offline, SqliteTask.INSERT_OFFLINE);

        mDatabase.deleteEntityFromTable(table,
                StringUtil.getFormattedString("%s=%s",
                TableEvents.COLUMN_UID.getName(),
                DatabaseUtils.sqlEscapeString(notification.getUid())));
    }

    /**
     * No row is deleted here. The uid is handed to setEventDeleted after the offline record is
     * stored, and the event is then removed from the in-memory Container.
     */
    private void deleteEvent(final Event event) {

        final OfflineEntity eventOffline = buildOfflineEntity(event, Task.REMOVE_EVENT, "events");
        mDatabase.insert(eventOffline, SqliteTask.INSERT_OFFLINE);
        mDatabase.setEventDeleted(event.getUid());

        Container.getsInstance().removeEntity(event.getUid());
    }

    private void deleteTodo(final Todo todo) {
        final OfflineEntity eventOffline = buildOfflineEntity(todo, Task.REMOVE_TODO, "todo");
        mDatabase.insert(eventOffline, SqliteTask.INSERT_OFFLINE);
        mDatabase.setTodoDeleted(todo.getUid());

        Container.getsInstance().removeEntity(todo.getUid());
    }

    /**
     * The calendar goes through bulkInsert as a one-element list, and it is written before its
     * offline record. The other save handlers insert the offline record first.
     */
    private void saveCalendar(final Calendar calendar, final Task task) {
        final OfflineEntity offline = buildOfflineEntity(calendar, task, "calendars");

        List<Calendar> listCalendar = new ArrayList<>();
        listCalendar.add(calendar);

        mDatabase.bulkInsert(listCalendar, SqliteTask.INSERT_CALENDAR);
        mDatabase.insert(offline, SqliteTask.INSERT_OFFLINE);
    }

    private void saveUser(final User user, final Task task) {
        final String table = TableUser.TABLE_NAME;
        final OfflineEntity offline = buildOfflineEntity(user, task, table);

        mDatabase.insert(offline, SqliteTask.INSERT_OFFLINE);

        // Any earlier row with this email is deleted before the insert, so a re-saved user does
        // not leave a second row for the same email.
        final String whereStatement = SqlHelper.getSimpleWhereStatement(TableUser.COLUMN_EMAIL.getColumnName(), user.getEmail());
        mDatabase.deleteEntityFromTable(TableUser.TABLE_NAME, whereStatement);

        List<User> listUser = new ArrayList<>();
        listUser.add(user);

        mDatabase.bulkInsert(listUser, SqliteTask.INSERT_USER);
    }

    /**
     * Used only by saveEvent; it does the same offline insert that the other handlers make
     * directly.
     */
    private void saveOfflineEntity(final OfflineEntity offline, final Task task) {
        mDatabase.insert(offline, SqliteTask.INSERT_OFFLINE);
    }

    private void saveInvitation(final Invitation invitation, final Task task) {
        final String table = TableInvitation.TABLE_NAME;
        final OfflineEntity offline = buildOfflineEntity(invitation, task, table);

        mDatabase.insert(offline, SqliteTask.INSERT_OFFLINE);
        mDatabase.insert(invitation, SqliteTask.INSERT_INVITATION);
    }

    private void savePostTodo(final Todo todo, final Task task) {
        final OfflineEntity offline = buildOfflineEntity(todo, task, "todo");

        mDatabase.insert(offline, SqliteTask.INSERT_OFFLINE);
        mDatabase.insert(todo, SqliteTask.INSERT_TODO);
    }

    private void saveEvent(final Event event, final Task task) {
        final String table = "events";
        final OfflineEntity offline = buildOfflineEntity(event, task, table);

        saveOfflineEntity(offline, task);
        mDatabase.insert(event, SqliteTask.INSERT_EVENT);
    }

    private <T extends BaseEntity> OfflineEntity buildOfflineEntity(final T entity, final Task task, final String table) {
        final OfflineEntity offline = new OfflineEntity();
        offline.setUid(entity.getUid());
        offline.setTable(table);
        offline.setTask(task);
        return offline;
    }

    /**
     * Mirrors deleteEvent: the offline removal record comes first, then setCalendarDeleted by uid,
     * then removal from the Container.
     */
    private void deleteCalendar(final Calendar calendar) {
        final OfflineEntity offline = buildOfflineEntity(calendar, Task.REMOVE_CALENDAR, "calendars");

        mDatabase.insert(offline, SqliteTask.INSERT_OFFLINE);
        mDatabase.setCalendarDeleted(calendar.getUid());

        Container.getsInstance().removeEntity(calendar.getUid());
    }

}
