/*
 * Builds request strings for time windows around the current moment, one per EventPart. Each
 * builder takes fresh calendars from DateTimeUtil and shifts them on the calendar field KEY by the
 * parts' getCountDays values. It then formats them with DateTimeUtil.getSimpleDateFormat and fills
 * the part's pattern through StringUtil. The windows fit together: FIRST is centred on now, SECOND
 * and FOURTH extend forward one after another, THIRD and FIFTH extend backward, and SIXTH and
 * SEVENTS each give a single edge date plus a count.
 */
package ru.pelraro.calendar.utils;

import java.util.Calendar;

import ru.pelraro.calendar.enums.EventPart;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public final class SmartEventLoader {

    /**
     * Calendar field number used with get and set; every shift in this class moves only this
     * field.
     */
    private static final int KEY = 5;

    private static final SmartEventLoader sInstance = new SmartEventLoader();

    private SmartEventLoader() {

    }

    /**
     * One shared instance; it holds no state, so calls cannot affect one another.
     */
    public static SmartEventLoader getInstance() {
        return sInstance;
    }

    /**
     * Returns null for any EventPart outside the seven handled cases.
     */
    public final String getLink(final EventPart pPart) {
        String result = null;
        switch (pPart) {
            case FIRST:
                result = getFirstLink(pPart);
                break;
            case SECOND:
                result = getSecondLink(pPart);
                break;
            case THIRD:
                result = getThirdLink(pPart);
                break;
            case FOURTH:
                result = getFourthLink(pPart);
                break;
            case FIFTH:
                result = getFifthLink(pPart);
                break;
            case SIXTH:
                result = getSixLink(pPart);
                break;
            case SEVENTS:
                result = getSevenLink(pPart);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Symmetric window: with a count of 3, the bounds are now minus 3 and now plus 3 units of the
     * KEY field.
     */
    private String getFirstLink(final EventPart pPart) {
        final Calendar past = DateTimeUtil.getCalendar();
        past.set(KEY, past.get(KEY) - pPart.getCountDays());
        final Calendar future = DateTimeUtil.getCalendar();
        future.set(KEY, future.get(KEY) + pPart.getCountDays());
        return StringUtil.getFormattedString(pPart.getPattern(),
            DateTimeUtil.getSimpleDateFormat(past), DateTimeUtil.getSimpleDateFormat(future));
    }

    /**
     * Starts where FIRST ends: if FIRST counts 3 and SECOND counts 7, the window runs from now+3
     * to now+10.
     */
    private String getSecondLink(final EventPart pPart) {
        final Calendar past = DateTimeUtil.getCalendar();
        past.set(KEY, past.get(KEY) + EventPart.FIRST.getCountDays());
        final Calendar future = DateTimeUtil.getCalendar();
        future.set(KEY, future.get(KEY) + EventPart.FIRST.getCountDays() + pPart.getCountDays());
        return StringUtil.getFormattedString(pPart.getPattern(),
            DateTimeUtil.getSimpleDateFormat(past), DateTimeUtil.getSimpleDateFormat(future));
    }

    /**
     * Mirror of SECOND on the past side, using this part's own count. The variable named future
     * holds the earlier bound and is formatted first, so the pattern gets the earlier date, then
     * the later one.
     */
    private String getThirdLink(final EventPart pPart) {
        final Calendar past = DateTimeUtil.getCalendar();
        past.set(KEY, past.get(KEY) - EventPart.FIRST.getCountDays());
        final Calendar future = DateTimeUtil.getCalendar();
        future.set(KEY, future.get(KEY) - EventPart.FIRST.getCountDays() - pPart.getCountDays());
        return StringUtil.getFormattedString(pPart.getPattern(),
            DateTimeUtil.getSimpleDateFormat(future), DateTimeUtil.getSimpleDateFormat(past));
    }

    /**
     * Starts at the far end of SECOND's window and extends by this part's count.
     */
    private String getFourthLink(final EventPart pPart) {
        final Calendar past = DateTimeUtil.getCalendar();
        past.set(KEY, past.get(KEY) + EventPart.FIRST.getCountDays() + EventPart.SECOND
            .getCountDays());
        final Calendar future = DateTimeUtil.getCalendar();
        future.set(KEY, future.get(KEY) + EventPart.FIRST.getCountDays() + EventPart.SECOND
            .getCountDays() + pPart.getCountDays());
        return StringUtil.getFormattedString(pPart.getPattern(),
            DateTimeUtil.getSimpleDateFormat(past), DateTimeUtil.getSimpleDateFormat(future));
    }

    private String getFifthLink(final EventPart pPart) {
        final Calendar past = DateTimeUtil.getCalendar();
        // The later bound subtracts FIRST and SECOND. The earlier bound subtracts FIRST, SECOND and
        // this part's days.
        past.set(KEY, past.get(KEY) - EventPart.FIRST.getCountDays() - EventPart.SECOND
                .getCountDays());
        final Calendar future = DateTimeUtil.getCalendar();
        future.set(KEY, future.get(KEY) - EventPart.FIRST.getCountDays() - EventPart.SECOND
                .getCountDays() - pPart.getCountDays());
        return StringUtil.getFormattedString(pPart.getPattern(),
                DateTimeUtil.getSimpleDateFormat(future), DateTimeUtil.getSimpleDateFormat(past));
    }

    /**
     * Gives one date at the far end of FOURTH's window (FIRST+SECOND+FOURTH ahead), passed after
     * this part's count instead of a second date.
     */
    private String getSixLink(final EventPart pPart) {
        final Calendar future = DateTimeUtil.getCalendar();
        future.set(KEY, future.get(KEY) + EventPart.FIRST.getCountDays() + EventPart.SECOND
                .getCountDays() + EventPart.FOURTH.getCountDays());
        return StringUtil.getFormattedString(pPart.getPattern(), pPart.getCountDays(),
                DateTimeUtil.getSimpleDateFormat(future));
    }

    /**
     * Gives the past-side edge FIRST+SECOND+FOURTH counts back; FOURTH's count is used here, not
     * FIFTH's.
     */
    private String getSevenLink(final EventPart pPart) {
        final Calendar future = DateTimeUtil.getCalendar();
        future.set(KEY, future.get(KEY) - EventPart.FIRST.getCountDays() - EventPart.SECOND
                .getCountDays() - EventPart.FOURTH.getCountDays());
        return StringUtil.getFormattedString(pPart.getPattern(), pPart.getCountDays(),
                DateTimeUtil.getSimpleDateFormat(future));
    }

}
