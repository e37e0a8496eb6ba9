/*
 * Orders entities newest first by creation time, because l2 is compared to l1 rather than the
 * reverse.
 */
package ru.pelraro.calendar.comparator;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.calendar.entities.BaseEntity;

public class EntityCreatedComparator implements Comparator<BaseEntity>, Serializable {

    private static final long serialVersionUID = -1034981001688621742L;

    @Override
    public int compare(BaseEntity m1, BaseEntity m2) {
        // A null entity counts as created at 0, so it sorts after entities with positive creation
        // times.
        Long l1 = 0L;
        if (m1 != null) {
            l1 = m1.getCreated();
        }
        Long l2 = 0L;
        if (m2 != null) {
            l2 = m2.getCreated();
        }
        return l2.compareTo(l1);
    }
}
