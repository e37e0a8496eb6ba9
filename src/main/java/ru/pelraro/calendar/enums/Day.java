/*
 * Maps seven two-letter day codes to java.util.Calendar day-of-week constants and back. Both
 * lookups scan values() in order and return null when nothing matches.
 */
package ru.pelraro.calendar.enums;

import java.util.Calendar;

public enum Day {
    MO(Calendar.MONDAY),
    TU(Calendar.TUESDAY),
    WE(Calendar.WEDNESDAY),
    TH(Calendar.THURSDAY),
    FR(Calendar.FRIDAY),
    SA(Calendar.SATURDAY),
    SU(Calendar.SUNDAY);

    Day(int num) {
        dayOfWeek = num;
    }

    /**
     * Exact, case-sensitive match on the constant name, so "MO" gives MO while "mo" or "Monday"
     * gives null.
     */
    public static Day findByName(String name) {
        for (Day day : Day.values()) {
            if (day.toString().equals(name))
                return day;
        }
        return null;
    }

    /**
     * Expects a Calendar day-of-week number, where SUNDAY is 1 and SATURDAY is 7; 0 or 8 returns
     * null.
     */
    public static Day findByDayOfWeek(int dayOfWeek) {
        for (Day day : Day.values()) {
            if (day.getDayOfWeek() == dayOfWeek)
                return day;
        }
        return null;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    private int dayOfWeek;
}
