/*
 * Process-wide store of loaded entities keyed by uid, paired with two DayAgendaContainer instances
 * (agenda and day) that hold time blocks of agenda items. Adds, removals and replacements report
 * id 0 to the single registered listener, while the agenda containers report their own id.
 * Removing an entity also strips it from both containers, so it does not linger in a block after
 * leaving the map. replaceEntity re-keys an entity and decides between the old and new copy by
 * update timestamp.
 */
package ru.pelraro.calendar.utils.container;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.TableUser;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.log.L;

public final class Container {

    /**
     * Created eagerly when the class loads; getsInstance returns this same object every time.
     */
    private static final Container sInstance = new Container();
    private final Map<String, BaseEntity> mEntities;
    private final int mId;
    private IContainer<AgendaItem> mAgendaContainer;
    private IContainer<AgendaItem> mDayContainer;
    private OnContainerUpdateListener mUpdateListener;

    private Container() {
        mEntities = new HashMap<>();
        mId = 0;
        checkContainers();
    }

    /**
     * Creates an agenda container only where one is null, so repeated calls keep existing blocks.
     */
    public void checkContainers() {
        if(mAgendaContainer == null) {
            mAgendaContainer = new DayAgendaContainer();
        }

        if(mDayContainer == null) {
            mDayContainer = new DayAgendaContainer();
        }

    }

    public static Container getsInstance() {
        return sInstance;
    }

    /**
     * Only one listener is held; setting a new one replaces the previous.
     */
    public void setOnContainerUpdateListener(OnContainerUpdateListener listener) {
        mUpdateListener = listener;
    }

    public void addEntity(BaseEntity entity) {
        mEntities.put(entity.getUid(), entity);
        notifyChanges();
    }

    /**
     * The listener is notified even when the uid was absent and nothing changed.
     */
    public void removeEntity(String uid) {
        synchronized (mEntities) {
            if (!CollectionUtils.isEmpty(mEntities) && mEntities.containsKey(uid)) {
                BaseEntity entity = mEntities.remove(uid);
                EntityUtil.removeChangedEntityFromWrongPlace(entity, mAgendaContainer);
                EntityUtil.removeChangedEntityFromWrongPlace(entity, mDayContainer);
            }
        }
        notifyChanges();
    }

    /**
     * Notifies once for the whole batch. A null or empty list changes nothing and sends no
     * notification.
     */
    public <T extends BaseEntity> void addListEntity(List<T> entities) {
        if (!CollectionUtils.isEmpty(entities)) {
            for (BaseEntity entity : entities) {
                mEntities.put(entity.getUid(), entity);
            }
            notifyChanges();
        }
    }

    public BaseEntity getEntity(String uid) {
        return mEntities.get(uid);
    }

    /**
     * A null or empty uid yields false.
     */
    public boolean existEntity(String uid) {
        boolean isExist = false;
        if (!CollectionUtils.isEmpty(mEntities) && !TextUtils.isEmpty(uid) && mEntities.containsKey(uid)) {
            isExist = true;
        }
        return isExist;
    }

    public IContainer<AgendaItem> getAgendaContainer() {
        return mAgendaContainer;
    }

    public IContainer<AgendaItem> getDayContainer() {
        return mDayContainer;
    }

    /**
     * Moves the entity from oldUid to the new entity's uid and records the mapping in
     * UidContainer. An older incoming copy still wins if it is within INACCURACY ms; otherwise the
     * old entity is stored under the new uid. Example: old updated 1000, new 900, INACCURACY 200
     * gives 1100 >= 1000, so the new copy is kept; with INACCURACY 50, 950 < 1000, so the old one
     * is kept. An unknown oldUid does nothing and sends no notification.
     */
    public void replaceEntity(String oldUid, BaseEntity newEntity, long INACCURACY, CalendarDatabase database) {
        if (mEntities.containsKey(oldUid)) {
            BaseEntity oldEntity = mEntities.get(oldUid);
            storeOldCalendarEnabledState(newEntity, oldEntity);
            long oldLastEdited = oldEntity.getUpdated();
            long newLastEdited = newEntity.getUpdated();
            long timeDifference = newLastEdited - oldLastEdited;
            UidContainer.getInstance(database).addReplacedUid(oldUid, newEntity.getUid());
            BaseEntity tmpEntity = mEntities.remove(oldUid);
            String status = null;
            if (tmpEntity instanceof Todo) {
                status = ((Todo) tmpEntity).getStatus();
            }
            if (timeDifference < 0) {
                if ((newLastEdited + INACCURACY) >= oldLastEdited) {
                    synchronized (mEntities) {
                        mEntities.put(newEntity.getUid(), newEntity);
                    }
                } else {
                    synchronized (mEntities) {
                        mEntities.put(newEntity.getUid(), oldEntity);
                    }
                }
            } else {
                synchronized (mEntities) {
                    if(newEntity instanceof Todo && !TextUtils.isEmpty(status)) {
                        ((Todo) newEntity).setStatus(status);
                    }
                    mEntities.put(newEntity.getUid(), newEntity);
                }
            }
            notifyChanges();
        }
    }

    public int size() {
        return mEntities.size();
    }

    public User getUser() {
        // Reads the user table on each call; the uid map is not consulted.
        Cursor cursor = CalendarApplication.openDatabase().getCursorByTable(TableUser.TABLE_NAME);
        return CursorParser.getCurrentUser(cursor);
    }

    /**
     * Keeps the listener and both container instances, and notifies no listener with id 0.
     */
    public void clear() {
        mEntities.clear();
        mAgendaContainer.clear();
        mDayContainer.clear();
        L.verbose("Constructor - Destructor. set NULL to {Container}");
    }

    private void storeOldCalendarEnabledState(BaseEntity newEntity, BaseEntity oldEntity) {
        // A replacement Calendar inherits the enabled flag of the one it replaces, so the flag
        // survives re-keying.
        if(oldEntity instanceof Calendar && newEntity instanceof Calendar) {
            ((Calendar)newEntity).setEnabled(((Calendar)oldEntity).isEnabled());
        }
    }

    private void notifyChanges() {
        if(mUpdateListener != null) {
            mUpdateListener.onContainerUpdated(mId);
        }
    }
}
