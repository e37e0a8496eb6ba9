/*
 * Records entity changes made on the device and replays them to the server. processEntity hands an
 * entity and its task to an AsyncSaveEntity job that has this manager as its callback; when
 * onBackgroundTaskFinished runs, the listener is told and, if the device is online, the entity
 * goes out through SendHelper. processAvailableOfflineTasks first runs an OfflineCleaner over the
 * offline table, then, on the Handler's thread, sends pending POST_CALENDAR rows as one batch or
 * else the other rows one at a time. Unauthorized responses reach whichever listeners were set by
 * register and not yet cleared by unregister.
 */
package ru.pelraro.calendar.managers;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.BaseEntityTaskWrapper;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.OfflineEntity;
import ru.pelraro.calendar.entities.SaveEntityRequest;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.TableOffline;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.listeners.OnUnAuthorizeStateListener;
import ru.pelraro.calendar.tasks.AbstractBackgroundTask;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.AsyncSaveEntity;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.SendHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.entity.OfflineCleaner;
import ru.pelraro.calendar.utils.log.L;

/**
 * Serves both as the completion callback for each AsyncSaveEntity it starts and as the
 * unauthorized-response listener given to each SendHelper it creates.
 */
public class OfflineManager implements AbstractBackgroundTask.OnBackgroundTaskCallback<SaveEntityRequest>, SendHelper.OnSendHelperUnAuthorizeListener {

    private CalendarDatabase    mDatabase;
    private Context             mContext;
    private UserSession         mSession;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
     * run on a thread that has one; offline sending is posted back to that thread once cleaning
     * ends.
     */
    private final Handler       mHandler;

    /**
     * Both listeners stay null until register is called and become null again after unregister.
     */
    private OnUnAuthorizeStateListener              mUnAuthorizedListener;
    private SendHelper.OnSendHelperUnAuthorizeListener    mSendHelperUnAuthorizeListener;

    public OfflineManager(Context context, UserSession session) {
        mContext = context;
        mSession = session;
        mUnAuthorizedListener = null;
        mDatabase = CalendarApplication.openDatabase();
        mHandler = new Handler();
    }

    /**
     * Register to any UnAuthorize state while providing offline tasks
     *
     * @param unAuthorizeStateListener
     */
    public void register(OnUnAuthorizeStateListener unAuthorizeStateListener, SendHelper.OnSendHelperUnAuthorizeListener sendHelperUnAuthorizeListener) {
        mUnAuthorizedListener = unAuthorizeStateListener;
        mSendHelperUnAuthorizeListener = sendHelperUnAuthorizeListener;
    }

    /**
     * Do not listen to anymore UnAuthorize state.
     */
    public void unregister() {
        mUnAuthorizedListener = null;
        mSendHelperUnAuthorizeListener = null;
    }

    /**
     * Register new entity with needed task in offline base and DB. If it is possible (Internet connection is reachable), perform current provided task immediately.
     *
     * @param entity - required entity
     * @param task - for required entity
     */
    public synchronized <T extends BaseEntity> void processEntity(T  entity, Task task, OnOfflineTaskListener listener) {

        // A null entity is only logged differently; the request is still built and started below.
        if (entity!=null) {
            L.verbose("Offline. processEntity. UID : [%s], Task : [%s]", entity.getUid(), task);
        }
        else {
            L.error("Offline. processEntity. UID : [%s], Task : [%s]", "NULL!", task);
        }

        SaveEntityRequest requestStructure = new SaveEntityRequest(task, entity, listener);
        // The saver gets this manager as its callback, so the outcome of the save arrives in
        // onBackgroundTaskFinished.
        AsyncSaveEntity asyncEntitySaver = new AsyncSaveEntity(this, mDatabase, requestStructure);
        AsyncExecutor.startTask(asyncEntitySaver);
    }

    /**
     *  If some offline tasks exists at database, asynchronously execute it.
     */
    public synchronized void processAvailableOfflineTasks(final OnOfflineTaskListener listener) {

        // With zero pending rows nothing runs at all: no cleaner, no send and no listener call.
        int count = CursorParser.getCountOfflineTasks(mDatabase.query("SELECT COUNT (uid) as count FROM offline"));
        L.verbose("Offline. processAvailableOfflineTasks. count offline tasks : [%d]", count);

        if (count > 0) {

            // Sending waits for the cleaner's SQLite operation to finish so it reads the cleaned
            // table; the post moves that work from the background thread onto mHandler's thread.
            // The operation type is ignored.
            OfflineCleaner offlineCleaner = new OfflineCleaner(new AsyncExecutor.SQLiteOperationListener() {
                @Override
                public void onSQLiteOperationFinished(SqliteTask operationType) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            processActualOfflineTasks(listener);
                        }
                    });
                }
            }, mDatabase);

            AsyncExecutor.doResponsibleBackgroundSQLiteTask(offlineCleaner.getRunnable());
        }
    }

    @Override
    public void onUnAuthorizedWhileRequesting() {
        if(mSendHelperUnAuthorizeListener!=null) {
            mSendHelperUnAuthorizeListener.onUnAuthorizedWhileRequesting();
        }
    }

    @Override
    public void onBackgroundTaskFinished(SaveEntityRequest requestStructure) {

        // The listener hears about the task with the original entity even when offline, before any
        // send; the send itself uses getResultEntity, the entity as the save job left it.
        final OnOfflineTaskListener listener = requestStructure.getListener();
        if (listener!=null) {
            listener.onOfflineTaskProcessed(requestStructure.getTask(), requestStructure.getEntity());
        }

        if (OSSystemHelper.isInternetConnected(mContext)) {
            performOfflineEntity(requestStructure.getTask(), requestStructure.getResultEntity(), listener);
        }
    }

    /**
     * Process tasks from offline DB, perform it if it is possible.
     */
    private void processActualOfflineTasks(OnOfflineTaskListener listener) {

        // When offline nothing is read or sent, so the rows stay for a later call.
        if (OSSystemHelper.isInternetConnected(mContext)) {

            String sql = StringUtil.getFormattedString("SELECT * FROM offline WHERE task='%s'", Task.POST_CALENDAR.toString());
            List<OfflineEntity> offlineCalendars = CursorParser.getOfflineEntities(mDatabase, sql);

            // Pending calendar creations go alone: if any exist, no other task is sent in this
            // pass. For example, with 2 POST_CALENDAR rows and 5 event rows, only the 2 calendars
            // are sent and the events wait for the next call.
            if (!CollectionUtils.isEmpty(offlineCalendars))
                processOfflineCalendars(offlineCalendars, listener);
            else
                processOtherOfflineTasks(listener);

        }
    }

    /**
     * Process only calendars offline tasks asynchronously
     *
     * @param offlineCalendars - actual calendars from Offline DB.
     */
    private void processOfflineCalendars(List<OfflineEntity> offlineCalendars, OnOfflineTaskListener listener) {

        L.verbose("Offline. processOfflineCalendars. Count Calendars to send  : [%d]", offlineCalendars.size());

        Cursor cursor;
        String sql;
        Iterator<OfflineEntity> iterator = offlineCalendars.iterator();
        List<BaseEntityTaskWrapper> calendarsForProcess = new ArrayList<>();

        // Each offline row is re-read by uid from the table it names; a row whose entity no longer
        // exists is skipped without a log, and every calendar found is wrapped as POST_CALENDAR.
        while (iterator.hasNext()) {

            OfflineEntity entity = iterator.next();
            sql = StringUtil.getFormattedString("SELECT * FROM %s WHERE uid = '%s'", entity.getTable(), entity.getUid());

            cursor = mDatabase.query(sql);

            try {
                if (cursor.moveToFirst()) {
                    calendarsForProcess.add(new BaseEntityTaskWrapper(new Calendar(cursor), Task.POST_CALENDAR));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        // The whole batch goes to one SendHelper.performList call instead of one request per
        // calendar.
        performListOfflineTasks(calendarsForProcess, listener);
    }

    private void performListOfflineTasks(List<BaseEntityTaskWrapper> entityTaskList, OnOfflineTaskListener listener) {

        // A new SendHelper is made per call, with this manager receiving its unauthorized
        // responses.
        SendHelper sendHelper = new SendHelper(mContext, listener, this);
        sendHelper.performList(entityTaskList, mUnAuthorizedListener, mSession);
    }

    /**
     * Process non-calendar offline tasks first, then the calendar ones, one by one.
     */
    private void processOtherOfflineTasks(OnOfflineTaskListener listener) {

        L.verbose("Offline. processOtherOfflineTasks");
        // Reached only when no POST_CALENDAR row was found. Non-calendar rows are handed over
        // before calendar rows, in two separate queries.
        processListOfflineTasks(CursorParser.getOfflineEntities(mDatabase, "SELECT * FROM offline WHERE tablename!='calendars'"), listener);
        processListOfflineTasks(CursorParser.getOfflineEntities(mDatabase, "SELECT * FROM offline WHERE tablename='calendars'"), listener);
    }

    private void processListOfflineTasks(List<OfflineEntity> offlineEntityList, OnOfflineTaskListener listener){
        if (!CollectionUtils.isEmpty(offlineEntityList)) {

            Cursor cursor;
            String sql;

            for (OfflineEntity entity: offlineEntityList) {

                sql = StringUtil.getFormattedString("SELECT * FROM %s WHERE uid = '%s'", entity.getTable(), entity.getUid());

                L.verbose("Offline. processListOfflineTasks. sql : [%s]", sql);
                cursor = mDatabase.query(sql);

                try {
                    // An empty cursor means the entity row is gone locally; null is passed on, and
                    // removal tasks then use only the uid stored in the offline row.
                    if (cursor.moveToFirst()) {
                        processOfflineEntity(entity, cursor, listener);
                    } else {
                        L.verbose("Offline. processListOfflineTasks. Cursor is empty");
                        processOfflineEntity(entity, null, listener);
                    }
                } finally {
                    if (null != cursor)
                        cursor.close();
                }

            }
        }
    }

    /**
     * Convert provided Offline Entity to special basic (Calendar, Event, Todo...) and call for performing it.
     *
     * @param offlineEntity - required entity
     * @param cursor - for creating instance of class from DB, or null - only for UID
     */
    private void processOfflineEntity(OfflineEntity offlineEntity, Cursor cursor, OnOfflineTaskListener listener) {

        Task task = offlineEntity.getTask();

        // Create and update tasks build the entity from the cursor row; removal tasks build an
        // empty instance carrying only the offline uid. Any task not listed falls to default and
        // is left untouched in the offline table.
        switch  (task) {
            case POST_EVENT:
            case PUT_EVENT: {
                performOfflineEntity(task, new Event(cursor), listener);
                break;
            }
            case REMOVE_EVENT: {
                Event event = new Event();
                event.setUid(offlineEntity.getUid());
                performOfflineEntity(task, event, listener);
                break;
            }
            case POST_TODO:
            case PUT_TODO: {
                performOfflineEntity(task, new Todo(cursor), listener);
                break;
            }
            case REMOVE_TODO: {
                Todo todo = new Todo();
                todo.setUid(offlineEntity.getUid());
                performOfflineEntity(task, todo, listener);
                break;
            }
            case POST_CALENDAR:
            case PUT_CALENDAR: {
                performOfflineEntity(task, new Calendar(cursor), listener);
                break;
            }
            case REMOVE_CALENDAR: {
                Calendar calendar = new Calendar();
                calendar.setUid(offlineEntity.getUid());
                performOfflineEntity(task, calendar, listener);
                break;
            }
            case POST_NOTIFICATION: {
                performOfflineEntity(task, new Invitation(cursor), listener);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Send the task for the entity to the server. Removal of an entity with a local (numeric) uid is only reported
     * to the listener; an invalid entity is deleted from the offline table.
     *
     * @param task -  required task
     * @param entity - required entity
     */
    private void performOfflineEntity(Task task, BaseEntity entity, OnOfflineTaskListener listener) {

        L.verbose("Offline. performOfflineEntity. Uid : [%s], Task : [%s]", entity.getUid(), task);

        // For example, REMOVE_EVENT with uid "15" is numeric, so the listener is told it was
        // processed and no server request is made; REMOVE_EVENT with a non-numeric uid is sent.
        if (isEntityUidValid(entity, task)) {
            if (isTaskRemove(task) && Validator.isNumber(entity.getUid())) {
                if (listener != null)
                    listener.onOfflineTaskProcessed(task, entity);
            }
            else {
                SendHelper sendHelper = new SendHelper(mContext, listener, this);
                sendHelper.perform(task, entity, mUnAuthorizedListener, mSession);
            }
        }
        else {
            L.verbose("Offline. Entity is Invalid. Uid : [%s], Task : [%s]", entity.getUid(), task);

            // The condition matches on uid only, so every offline row with this uid is deleted,
            // whatever its task.
            String where = StringUtil.getFormattedString("%s='%s'", TableOffline.COLUMN_UID.getColumnName(), entity.getUid());
            mDatabase.deleteEntityFromTable(TableOffline.TABLE_NAME, where);
        }

    }

    private boolean isTaskRemove(Task task) {
        return Task.REMOVE_CALENDAR.equals(task)
                || Task.REMOVE_EVENT.equals(task)
                ||Task.REMOVE_TODO.equals(task);
    }

    /**
     * Only events can be invalid. Event removals always pass; other event tasks need a non-empty
     * calendar uid, and a numeric one must have a replacement in UidContainer, which is written
     * into the event. For example, calendar "7" with no replacement fails and its offline row is
     * deleted, while "7" mapped to "abc" makes the event's calendar "abc" before sending.
     */
    private boolean isEntityUidValid(BaseEntity entity, Task task) {

        boolean isUidValid = false;

        if (entity instanceof  Event) {
            if (isTaskRemove(task)) {
                isUidValid = true;
            } else if (!TextUtils.isEmpty(((Event) entity).getCalendar())) {
                if (Validator.isNumber(((Event) entity).getCalendar())) {
                    String replacedUid = UidContainer.getInstance(mDatabase).getReplacedUid(((Event) entity).getCalendar());
                    if (!TextUtils.isEmpty(replacedUid)) {
                        ((Event) entity).setCalendar(replacedUid);
                        isUidValid = true;
                    }
                } else {
                    isUidValid = true;
                }
            }
        }

        else {
            isUidValid = true;
        }

        return isUidValid;
    }

    /**
     * Exposes the database opened once in the constructor.
     */
    public CalendarDatabase getDatabase() { return mDatabase; }
}
