/*
 * Orders contacts by their target name string, using case-sensitive String.compareTo on the
 * trimmed text.
 */
package ru.pelraro.calendar.comparator;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.calendar.entities.Contact;

public class ContactNameComparator implements Comparator<Contact>, Serializable {

    private static final long serialVersionUID = -6237635195255821584L;

    @Override
    public int compare(Contact m1, Contact m2) {
        String s1 = m1.getTargetNameString();
        String s2 = m2.getTargetNameString();
        // A null name is treated as empty, so it sorts before any name that is non-empty after
        // trimming.
        if (s1 == null) {
            s1 = "";
        }
        if (s2 == null) {
            s2 = "";
        }

        return s1.trim().compareTo(s2.trim());
    }

}
