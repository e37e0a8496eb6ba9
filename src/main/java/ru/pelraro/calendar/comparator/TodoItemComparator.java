/*
 * Orders business items ascending by their time value through Long.compareTo.
 */
package ru.pelraro.calendar.comparator;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.calendar.entities.BusinessItem;

public class TodoItemComparator implements Comparator<BusinessItem>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(BusinessItem o1, BusinessItem o2) {
        // A null item throws NullPointerException here, and so does a null time returned by
        // getTime.
        Long time1 = o1.getTime();
        Long time2 =  o2.getTime();
        return  time1.compareTo(time2);
    }
}
