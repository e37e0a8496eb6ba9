package ru.pelraro.calendar.tasks;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.SqliteCalendarRequest;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.entity.EntityUtil;

public class AsyncUpdateDayInMillisTask extends AbstractBackgroundTask<AbstractRequest> implements Runnable {

    private final SqliteCalendarRequest mRequest;
    private final Container mContainer;
    private final CalendarDatabase mDatabase;
    private Entities mEntityType;

    public AsyncUpdateDayInMillisTask(final SqliteCalendarRequest request, final OnBackgroundTaskCallback<AbstractRequest> callback) {
        super(callback);
        mRequest = request;
        mContainer = Container.getsInstance();
        mDatabase = CalendarApplication.openDatabase();

        // Any other task leaves mEntityType null. Such a request must not return uids, because the
        // switch on mEntityType in run would then throw NullPointerException.
        switch (mRequest.getTask()) {
            case UPDATE_RECURRENCED_EVENT:
            case UPDATE_FIRST_EVENT:
            case UPDATE_SECOND_EVENT:
            case UPDATE_THIRD_EVENT:
            case UPDATE_FOURTH_EVENT:
            case UPDATE_FIFTH_EVENT:
                mEntityType = Entities.EVENT;
                break;
            case UPDATE_TODO:
                mEntityType = Entities.TODO;
                break;
        }
    }

    @Override
    public void run() {
        final String query = mRequest.getQuery();

        // A null or empty query fails at once with IllegalStateException, so nothing reaches the
        // database.
        if (TextUtils.isEmpty(query)) {
            throw new IllegalStateException("Query cannot be null");
        }

        final List<String> uids = CursorParser.getListUids(mDatabase.query(query), false);
        // With no uids nothing is changed, but the callback still fires.
        if (!CollectionUtils.isEmpty(uids)) {
            final List<BaseEntity> entities = new ArrayList<>(uids.size());
            for (String uid : uids) {
                final BaseEntity entity = EntityUtil.getBaseEntityByUid(uid, mEntityType, false);

                // A single uid that cannot be resolved aborts the whole batch before anything is
                // added to the Container or the database.
                if (entity == null) {
                    throw new IllegalStateException(
                            StringUtil.getFormattedString("Event cannot be null : [%s]", uid));
                }

                entities.add(entity);
            }

            // The Container is updated before the database write. If the insert throws, memory
            // already holds the rebuilt entities.
            mContainer.addListEntity(entities);

            switch (mEntityType) {
                case EVENT:
                    mDatabase.bulkInsert(entities, SqliteTask.INSERT_EVENT);
                    break;
                case TODO:
                    mDatabase.bulkInsert(entities, SqliteTask.INSERT_TODO);
                    break;
            }
        }

        callbackMainThread(mRequest);
    }
}
