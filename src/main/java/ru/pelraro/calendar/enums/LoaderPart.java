/*
 * Immutable holder of two day counts and a Parts tag, all fixed in the constructor. It is a class
 * rather than an enum, and it does no arithmetic on the counts itself.
 */
package ru.pelraro.calendar.enums;

public class LoaderPart {

    private final int mCountDaysIterating;
    private final int mCountDaysAtFirst;
    private final Parts mPart;

    public LoaderPart(int countDaysIterating, int countDaysAtFirst, Parts part) {
        mCountDaysIterating = countDaysIterating;
        mCountDaysAtFirst = countDaysAtFirst;
        mPart = part;
    }

    /**
     * Returns the iterating count; the count at first comes from getCountDaysAtFirst instead.
     */
    public int getCountDays() {
        return mCountDaysIterating;
    }

    public int getCountDaysAtFirst() {
        return mCountDaysAtFirst;
    }

    public Parts getPart() {
        return mPart;
    }


    /**
     * Three tags, FIRST, NEXT and PREV, stored in each LoaderPart.
     */
    public enum Parts {
        FIRST,
        NEXT,
        PREV;
    }
}
