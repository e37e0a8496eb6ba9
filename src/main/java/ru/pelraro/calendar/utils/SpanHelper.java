/*
 * Turns a recurrence rule into a styled, readable summary span. The entity overload works out the
 * repeat mode, the selected day indexes and the end day from a Recurrence, then hands them to the
 * explicit overload. That overload picks localized resource strings for the frequency and the end
 * mode and collects five parts: summary, selected days, interval word, end value and plural word.
 * buildScheduleSpan appends those parts through RobotoSpanHelper, and buildSelectedDaysString
 * joins day names with commas and a localized final joiner.
 */
package ru.pelraro.calendar.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Recurrence.Days;
import ru.pelraro.calendar.entities.Recurrence.Freq;
import ru.pelraro.calendar.entities.Recurrence.RepeatMode;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class SpanHelper {

	/**
	 * Indexes into the five-part list built by getSpannedReccurence, and SCHEDULE_STRINGS is the
	 * size that list must have, 4 + 1 = 5.
	 */
	private static final int	FOURT_PART		= 4;
	private static final int	SECOND_PART		= 2;
	private static final int	THIRD_PART		= 3;
	public static final int		SCHEDULE_STRINGS	= FOURT_PART + 1;

	private SpanHelper() {
	}

	/**
	 * Picks the repeat mode from the recurrence. A non-zero count means Times, otherwise a
	 * non-empty until other than the literal "null" means Until, otherwise Infinity. A count that is not an integer makes
	 * parseInt throw.
	 */
	public static SpannableStringBuilder getSpannedReccurence(Context context, Recurrence recurrence) {
		// Infinity remains the mode when count is empty or "0" and until is empty or the literal
		// "null".
		int countRepeat = 0;
		RepeatMode mode = RepeatMode.Infinity;
		if (!TextUtils.isEmpty(recurrence.getCount())) {
			countRepeat = Integer.parseInt(recurrence.getCount());
		}
		if (countRepeat != 0) {
			mode = RepeatMode.Times;
		} else if (!TextUtils.isEmpty(recurrence.getUntil()) && !recurrence.getUntil().equals("null")) {
			mode = RepeatMode.Until;
		}
		Freq freq = recurrence.getFrequency();
		// WEEKLY turns the selected day names into their ordinals in Days, MONTHLY boxes the month
		// day numbers as they are, and other frequencies leave this null.
		Integer[] integerDays = null;
		switch (freq) {
			case WEEKLY:
				String[] selectedDaysStr = recurrence.getDaysWeekRepeat();
				if (selectedDaysStr != null) {
					Days[] valdays = Days.values();
					int length2 = valdays.length;
					// The array is sized by the count of selected names but filled in Days order,
					// so names matching the constants at ordinals 4 and 0 give [0, 4] whatever
					// their order in the string array.
					integerDays = new Integer[selectedDaysStr.length];
					for (int i = 0, j = 0; i < length2; i++) {

						// A match needs the stored string to equal the enum constant's toString
						// form exactly.
						if (ArrayUtils.contains(selectedDaysStr, valdays[i].toString())) {
							integerDays[j++] = i;
						}
					}
				}
				break;
			case MONTHLY:
				integerDays = ArrayUtils.toObject(recurrence.getDaysMonthRepeat());
				break;
			default:
				break;
		}
		List<Integer> listSelectedDays = null;
		if (integerDays != null) {
			// Copied into an ArrayList so the result is not the fixed-size view that Arrays.asList
			// returns.
			listSelectedDays = new ArrayList<Integer>(Arrays.asList(integerDays));
		}
		// Stays zero when there is no until date; the explicit overload reads it only in Until
		// mode.
		long untilDay = 0;
		if (!TextUtils.isEmpty(recurrence.getUntil()) && !recurrence.getUntil().equals("null")) {
			// The until string is resolved to a day in the timezone id that DateTimeUtil currently
			// reports.
			untilDay = DateTimeUtil.getDayInMillis(recurrence.getUntil(), DateTimeUtil.getTzId());
		}
		return getSpannedReccurence(context, freq, countRepeat, untilDay, mode, listSelectedDays);
	}

	public static SpannableStringBuilder getSpannedReccurence(Context context, Freq freq, int countRepeat, long untilDayMillis, RepeatMode mode, List<Integer> selectedDays) {
		// Each part stays null when no branch sets it, and buildScheduleSpan uses those nulls to
		// cut the output short.
		String summaryString = null;
		String selectedString = null;
		String intervalString = null;
		String endIntervalString = null;
		String pluralString = null;
		switch (freq) {
			case WEEKLY:
				if (selectedDays != null && !selectedDays.isEmpty()) {
					summaryString = context.getResources().getString(R.string.label__repeat_event_pos);
					List<String> listDays = Arrays.asList(context.getResources().getStringArray(R.array.repeat_days_week));
					// Only the first selected index is checked: index 1 takes the long preposition
					// and every other index takes the short one.
					if (selectedDays.get(0).intValue() == 1) {
						summaryString += context.getResources().getString(R.string.label__repeat_event_prefix_prep_long);
					} else {
						summaryString += context.getResources().getString(R.string.label__repeat_event_prefix_prep);
					}
					// Indexes into repeat_days_week, so that array must follow the order of Days.
					selectedString = buildSelectedDaysString(context, listDays, selectedDays);
					selectedString += context.getResources().getString(R.string.label__repeat_event_every_week);
				} else {
					summaryString = context.getResources().getString(R.string.label__repeat_event_neg);
				}
				break;
			case MONTHLY:
				if (selectedDays != null && !selectedDays.isEmpty()) {
					summaryString = context.getResources().getString(R.string.label__repeat_event_pos);
					String intervalDayMonth = "";
					// Selected month days are 1-based and these labels are read by 0-based index,
					// so each day is shifted down by one below; for example, day 15 reads
					// listDays.get(14).
					int[] daysMonth = context.getResources().getIntArray(R.array.days_month);
					List<String> listDays = new ArrayList<String>();
					for (int day : daysMonth) {
						listDays.add(String.valueOf(day));
					}
					ArrayList<Integer> selectedDaysCorected = new ArrayList<Integer>();
					for (Integer selectedDay : selectedDays) {
						selectedDaysCorected.add(selectedDay - 1);
					}
					selectedString = buildSelectedDaysString(context, listDays, selectedDaysCorected);
					intervalDayMonth += context.getResources().getString(R.string.label__repeat_event_every_month);
					selectedString += intervalDayMonth;
				} else {
					summaryString = context.getResources().getString(R.string.label__repeat_event_neg);
				}
				break;
			// DAILY and YEARLY ignore selectedDays and use a fixed phrase.
			case DAILY:
				summaryString = context.getResources().getString(R.string.label__repeat_event_pos);
				selectedString = context.getResources().getString(R.string.label__repeat_event_every_day);
				break;
			case YEARLY:
				summaryString = context.getResources().getString(R.string.label__repeat_event_pos);
				selectedString = context.getResources().getString(R.string.label__repeat_event_every_year);
				break;
			default:
				break;
		}

		// Infinity leaves the interval, end and plural parts null, so only the summary and the
		// selected days are appended.
		switch (mode) {
			case Until:
				intervalString = context.getResources().getString(R.string.label__repeat_event_prep);
				Calendar calendar = DateTimeUtil.getCalendar();
				calendar.setTimeInMillis(untilDayMillis);
				// The end day is formatted with the month names from months_case.
				endIntervalString = DateTimeUtil.getDayStringByFormat(calendar, true, context.getResources().getStringArray(R.array.months_case));
				pluralString = context.getResources().getString(R.string.label__repeat_event_year);
				break;
			case Times:
				intervalString = " ";
				// A Times mode with a zero count yields empty end text; the entity overload never
				// chooses Times for a zero count.
				if (countRepeat == 0) {
					pluralString = endIntervalString = "";
				} else {
					endIntervalString = String.valueOf(countRepeat);
					// getQuantityString picks the plural form that fits the count, so 1 and 5 can
					// get different words.
					pluralString = context.getResources().getQuantityString(R.plurals.repeat_count, countRepeat);
				}
				break;
			default:
				break;
		}
		// The order of these additions must match the index constants read back in
		// buildScheduleSpan.
		List<String> list = new ArrayList<String>();
		list.add(summaryString);
		list.add(selectedString);
		list.add(intervalString);
		list.add(endIntervalString);
		list.add(pluralString);
		return buildScheduleSpan(context, list);
	}

	/**
	 * Returns an empty builder unless the list has exactly five entries. It appends the summary
	 * with argument 12 and the rest with 0, and it stops after the summary when the selected part
	 * is null and after the selected part when the interval part is null.
	 */
	public static SpannableStringBuilder buildScheduleSpan(Context context, List<String> summaryStrings) {
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
		if (summaryStrings.size() == SCHEDULE_STRINGS) {
			String summaryString = summaryStrings.get(0);
			String selectedString = summaryStrings.get(1);
			String intervalString = summaryStrings.get(SECOND_PART);
			String endIntervalString = summaryStrings.get(THIRD_PART);
			String pluralString = summaryStrings.get(FOURT_PART);
			spanBuilder = RobotoSpanHelper.appendSpan(context, spanBuilder, summaryString, 12);
			if (selectedString != null) {
				spanBuilder = RobotoSpanHelper.appendSpan(context, spanBuilder, selectedString, 0);
				if (intervalString != null) {
					spanBuilder = RobotoSpanHelper.appendSpan(context, spanBuilder, intervalString, 0);
					spanBuilder = RobotoSpanHelper.appendSpan(context, spanBuilder, endIntervalString, 0);
					spanBuilder = RobotoSpanHelper.appendSpan(context, spanBuilder, pluralString, 0);
				}
			}
		}
		return spanBuilder;
	}

	/**
	 * For indexes [0, 2, 4] the loop writes "A, C, ", the trim leaves "A, C", then the and_space
	 * string and "E" follow; a single index gives just its name. An empty list makes get(-1)
	 * throw, and an index out of range ends the text early; either exception is caught, so the
	 * text built so far is returned.
	 */
	private static String buildSelectedDaysString(Context context, List<String> days, List<Integer> selIntegers) {
		StringBuilder strForSpanBuilder = new StringBuilder();
		try {
			int sizeListInt = selIntegers.size();
			int posIndex;
			for (int i = 0; i < sizeListInt - 1; i++) {
				posIndex = selIntegers.get(i);
				strForSpanBuilder.append(days.get(posIndex));
				strForSpanBuilder.append(", ");
			}
			if (sizeListInt > 1) {
				// Drops the ", " left after the second-to-last name so that the and_space string
				// joins the last one.
				strForSpanBuilder.delete(strForSpanBuilder.length() - 2, strForSpanBuilder.length());
				strForSpanBuilder.append(context.getResources().getString(R.string.and_space));
			}
			posIndex = selIntegers.get(sizeListInt - 1);
			strForSpanBuilder.append(days.get(posIndex));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return strForSpanBuilder.toString();
	}
}
