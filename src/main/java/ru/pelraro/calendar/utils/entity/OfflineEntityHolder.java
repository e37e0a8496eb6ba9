/*
 * One lazily created instance keeps at most one entity per uid in a concurrent sorted map, and
 * handing an entity out also removes it.
 */
package ru.pelraro.calendar.utils.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import ru.pelraro.calendar.entities.BaseEntity;

/**
 * Singleton holding entities by uid until they are taken back once
 */
public final class OfflineEntityHolder {
    private static OfflineEntityHolder instance;
    private Map<String, BaseEntity> mEntities = new ConcurrentSkipListMap<String, BaseEntity>();

    private OfflineEntityHolder() {

    }

    public static OfflineEntityHolder getInstance() {
        // The check and creation both run under the class lock, so concurrent first calls create
        // only one instance.
        synchronized (OfflineEntityHolder.class){
            if (instance == null) {
                instance = new OfflineEntityHolder();
            }
        }
        return instance;

    }

    public void addEntity(BaseEntity entity) {
        // A later entity with the same uid replaces the earlier one.
        mEntities.put(entity.getUid(), entity);
    }

    public BaseEntity getEntity(String uid) {
        BaseEntity baseEntity = null;
        // Unknown uids give null, and so does a second call for the same uid.
        if (mEntities.containsKey(uid)) {
            baseEntity = mEntities.remove(uid);
        }
        return baseEntity;
    }
}
