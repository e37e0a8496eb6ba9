/*
 * Pairs a day count with a request path format for each of seven parts. The first five formats
 * take two %s bounds; the last two take a %d day count and then one %s bound.
 */
package ru.pelraro.calendar.enums;

public enum EventPart {
    FIRST(15, "/v1/event/?dtfrom=%s&dtto=%s"),
    SECOND(30, "/v1/event/?dtfrom=%s&dtto=%s"),
    THIRD(30, "/v1/event/?dtfrom=%s&dtto=%s"),
    FOURTH(60, "/v1/event/?dtfrom=%s&dtto=%s"),
    FIFTH(60, "/v1/event/?dtfrom=%s&dtto=%s"),
    /**
     * %d comes before %s, so String.format needs the int first, e.g. format(pattern, 1000, from).
     */
    SIXTH(1000, "/v1/event/?days=%d&dtfrom=%s"),
    SEVENTS(1000, "/v1/event/?days=%d&dtto=%s");

    EventPart(int countDays, String pattern) {
        this.countDays = countDays;
        this.pattern = pattern;
    }

    public int getCountDays() {
        return countDays;
    }

    public String getPattern() {
        return pattern;
    }

    private int countDays;
    private String pattern;

}
