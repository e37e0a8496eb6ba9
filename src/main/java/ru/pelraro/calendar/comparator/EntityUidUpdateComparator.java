/*
 * Orders entity uids oldest first by the update time of the entity each uid resolves to in the
 * shared Container singleton.
 */
package ru.pelraro.calendar.comparator;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.utils.container.Container;

public class EntityUidUpdateComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = -7860431416745076493L;

    @Override
    public int compare(String uid1, String uid2) {
        Container container = Container.getsInstance();
        BaseEntity m1 = container.getEntity(uid1);
        BaseEntity m2 = container.getEntity(uid2);
        // A uid with no entity in the container counts as updated at 0, so it sorts before
        // entities with positive update times.
        Long l1 = 0L;
        Long l2 = 0L;
        if (m1 != null) {
            l1 = m1.getUpdated();
        }
        if (m2 != null) {
            l2 = m2.getUpdated();
        }
        return l1.compareTo(l2);
    }
}
