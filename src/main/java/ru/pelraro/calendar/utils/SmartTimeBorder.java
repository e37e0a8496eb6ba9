/*
 * Computes millisecond time bounds for the successive parts of a load or update. Each part is
 * returned as a pair of pairs: first the past-side range, then the future-side range. Within each
 * inner pair the first value is the edge nearer now and the second is the farther one. Each part's
 * near edge equals the previous part's far edge, so the parts reach outward one after another.
 * Offsets come from TimePart values, applied in days or months to clones of a calendar read at the
 * start of each call, and parts three, four and the last move their bounds only for the update
 * type.
 */
package ru.pelraro.calendar.utils;

import android.util.Pair;

import java.util.Calendar;

import ru.pelraro.calendar.enums.TimePart;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class SmartTimeBorder {

    private SmartTimeBorder() {

    }

    /**
     * Part one runs from dayInMillis out to now shifted by the FIRST value in days. A null Type
     * takes the update branch in every method here.
     */
    public static Pair<Pair<Long, Long>, Pair<Long, Long>> getFirstPartPair(final Type pType) {
        final Calendar nowCalendar = DateTimeUtil.getCalendar();
        final long dayInMillis = DateTimeUtil.getDayInMillis(nowCalendar.getTimeInMillis());
        // Cloned before set(), so nowCalendar is never modified.
        final Calendar pCalendar = (Calendar) nowCalendar.clone();
        // The two types differ here only in which TimePart value sets the day offset.
        if (Type.LOAD_CONTAINER.equals(pType)) {
            pCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                - TimePart.FIRST_LOAD_CONTAINER.getValue());
        } else {
            pCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                - TimePart.FIRST_UPDATE_EVENT.getValue());
        }
        // Both inner pairs start at dayInMillis. The second value is the shifted calendar time,
        // which keeps the time of day captured at the call.
        final Pair<Long, Long> past = new Pair<>(dayInMillis, pCalendar.getTimeInMillis());

        final Calendar fCalendar = (Calendar) nowCalendar.clone();
        if (Type.LOAD_CONTAINER.equals(pType)) {
            fCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                + TimePart.FIRST_LOAD_CONTAINER.getValue());
        } else {
            fCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                + TimePart.FIRST_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> future = new Pair<>(dayInMillis, fCalendar.getTimeInMillis());

        final Pair<Pair<Long, Long>, Pair<Long, Long>> pair = new Pair<>(past, future);
        return pair;
    }

    /**
     * Example for LOAD_CONTAINER, with FIRST_LOAD_CONTAINER 2 and SECOND_LOAD_CONTAINER 1, called
     * at noon on 10 March: past is (noon 8 March, noon 10 February) and future is (noon 12 March,
     * noon 10 April). Loading puts the near edge in days and the far edge in months; the update
     * type uses days for both.
     */
    public static Pair<Pair<Long, Long>, Pair<Long, Long>> getSecondPartPair(final Type pType) {
        final Calendar nowCalendar = DateTimeUtil.getCalendar();
        final Calendar pFirstCalendar = (Calendar) nowCalendar.clone();
        final Calendar pSecondCalendar = (Calendar) nowCalendar.clone();
        if (Type.LOAD_CONTAINER.equals(pType)) {
            pFirstCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                - TimePart.FIRST_LOAD_CONTAINER.getValue());
            // Setting MONTH keeps the clone's day of month and time of day.
            pSecondCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH) -
                TimePart.SECOND_LOAD_CONTAINER.getValue());
        } else {
            pFirstCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                - TimePart.FIRST_UPDATE_EVENT.getValue());
            pSecondCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                - TimePart.SECOND_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> past =
            new Pair<>(pFirstCalendar.getTimeInMillis(), pSecondCalendar.getTimeInMillis());

        final Calendar fFirstCalendar = (Calendar) nowCalendar.clone();
        final Calendar fSecondCalendar = (Calendar) nowCalendar.clone();
        if (Type.LOAD_CONTAINER.equals(pType)) {
            fFirstCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                + TimePart.FIRST_LOAD_CONTAINER.getValue());
            fSecondCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH)
                + TimePart.SECOND_LOAD_CONTAINER.getValue());
        } else {
            fFirstCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                + TimePart.FIRST_UPDATE_EVENT.getValue());
            fSecondCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                + TimePart.SECOND_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> future =
            new Pair<>(fFirstCalendar.getTimeInMillis(), fSecondCalendar.getTimeInMillis());

        final Pair<Pair<Long, Long>, Pair<Long, Long>> pair = new Pair<>(past, future);
        return pair;
    }

    /**
     * For LOAD_CONTAINER no field is set, so all four bounds equal the time read at the call and
     * both ranges are empty; getFourPartPair does the same.
     */
    public static Pair<Pair<Long, Long>, Pair<Long, Long>> getThirdPartPair(final Type pType) {
        final Calendar nowCalendar = DateTimeUtil.getCalendar();
        final Calendar pastFirstCalendar = (Calendar) nowCalendar.clone();
        final Calendar pastSecondCalendar = (Calendar) nowCalendar.clone();
        // Update type: each range runs from SECOND_UPDATE_EVENT days out to THIRD_UPDATE_EVENT
        // months, continuing where part two ends.
        if (!Type.LOAD_CONTAINER.equals(pType)) {
            pastFirstCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                - TimePart.SECOND_UPDATE_EVENT.getValue());
            pastSecondCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH) -
                TimePart.THIRD_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> past = new Pair<>(pastFirstCalendar.getTimeInMillis(),
            pastSecondCalendar.getTimeInMillis());

        final Calendar futureFirstCalendar = (Calendar) nowCalendar.clone();
        final Calendar futureSecondCalendar = (Calendar) nowCalendar.clone();
        if (!Type.LOAD_CONTAINER.equals(pType)) {
            futureFirstCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH)
                + TimePart.SECOND_UPDATE_EVENT.getValue());
            futureSecondCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH) +
                TimePart.THIRD_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> future = new Pair<>(futureFirstCalendar.getTimeInMillis(),
            futureSecondCalendar.getTimeInMillis());

        final Pair<Pair<Long, Long>, Pair<Long, Long>> pair = new Pair<>(past, future);
        return pair;
    }

    /**
     * Update type: each range runs from THIRD_UPDATE_EVENT months out to FOURTH_UPDATE_EVENT
     * months, continuing where part three ends.
     */
    public static Pair<Pair<Long, Long>, Pair<Long, Long>> getFourPartPair(final Type pType) {
        final Calendar nowCalendar = DateTimeUtil.getCalendar();
        final Calendar pastFirstCalendar = (Calendar) nowCalendar.clone();
        final Calendar pastSecondCalendar = (Calendar) nowCalendar.clone();
        if (!Type.LOAD_CONTAINER.equals(pType)) {
            pastFirstCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH)
                - TimePart.THIRD_UPDATE_EVENT.getValue());
            pastSecondCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH) -
                TimePart.FOURTH_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> past = new Pair<>(pastFirstCalendar.getTimeInMillis(),
            pastSecondCalendar.getTimeInMillis());

        final Calendar futureFirstCalendar = (Calendar) nowCalendar.clone();
        final Calendar futureSecondCalendar = (Calendar) nowCalendar.clone();
        if (!Type.LOAD_CONTAINER.equals(pType)) {
            futureFirstCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH)
                + TimePart.THIRD_UPDATE_EVENT.getValue());
            futureSecondCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH) +
                TimePart.FOURTH_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> future = new Pair<>(futureFirstCalendar.getTimeInMillis(),
            futureSecondCalendar.getTimeInMillis());

        final Pair<Pair<Long, Long>, Pair<Long, Long>> pair = new Pair<>(past, future);
        return pair;
    }

    /**
     * Covers the rest, out to the caller's extremes: pMinMaxPair.first becomes the far past edge
     * and pMinMaxPair.second the far future edge. Its fields are read directly, so it must be
     * non-null. For the update type the near edges are FOURTH_UPDATE_EVENT months from now; for
     * LOAD_CONTAINER they are the time read at the call.
     */
    public static Pair<Pair<Long, Long>, Pair<Long, Long>> getLastPartPair(final Pair<Long, Long> pMinMaxPair,
                                                                           final Type pType) {
        final Calendar nowCalendar = DateTimeUtil.getCalendar();
        final Calendar pastCalendar = (Calendar) nowCalendar.clone();
        if (!Type.LOAD_CONTAINER.equals(pType)) {
            pastCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH)
                - TimePart.FOURTH_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> past = new Pair<>(pastCalendar.getTimeInMillis(),
            pMinMaxPair.first);

        final Calendar futureCalendar = (Calendar) nowCalendar.clone();
        if (!Type.LOAD_CONTAINER.equals(pType)) {
            futureCalendar.set(Calendar.MONTH, nowCalendar.get(Calendar.MONTH) +
                TimePart.FOURTH_UPDATE_EVENT.getValue());
        }
        final Pair<Long, Long> future = new Pair<>(futureCalendar.getTimeInMillis(),
            pMinMaxPair.second);

        final Pair<Pair<Long, Long>, Pair<Long, Long>> pair = new Pair<>(past, future);
        return pair;
    }

    /**
     * UPDATE_EVENTS is never named in the methods; each one tests only for LOAD_CONTAINER.
     */
    public enum Type {

        LOAD_CONTAINER, UPDATE_EVENTS

    }

}
