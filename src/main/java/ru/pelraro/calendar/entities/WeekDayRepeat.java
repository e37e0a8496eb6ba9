/*
 * Mutable pair of public ints, repeat and day, both 0 until assigned.
 */
package ru.pelraro.calendar.entities;

public class WeekDayRepeat {

    public int repeat;
    public int day;
}
