/*
 * Shows date and time picker dialogs that write the chosen values into Calendar objects owned by
 * the caller, refresh the matching TextViews and call back an OnDismissListener. Each method
 * builds its dialog preset from the calendar's current fields, then attaches dismiss callbacks
 * (plus cancel callbacks for time) and shows the dialog through runOnUiThread. The two-field
 * variants keep a pair of calendars in step: a date moves both to the same day, and a time shifts
 * the end by the original start-to-end gap.
 */
package ru.pelraro.calendar.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class SelectDateHelper {

    private SelectDateHelper() {
    }

    /**
     * The picker's zero-based month matches Calendar.MONTH, so values pass through without
     * adjustment; only year, month and day change, so the time of day is kept. listener may be
     * null in this variant.
     */
    public static void showDialogAndSetDate(final Activity activity, final Calendar calendar, final TextView tvDate,
            final OnDismissListener listener, final boolean isDateFormatLong) {
        DatePickerDialog dialog = new DatePickerDialog(activity, R.style.dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                fillCalendarYearMonthDay(calendar, year, monthOfYear, dayOfMonth);

                // The months_case array and the long-format flag are both passed to the formatter.
                tvDate.setText(DateTimeUtil.getDayStringByFormat(calendar, isDateFormatLong,
                        activity.getResources().getStringArray(R.array.months_case)));
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        final DatePickerDialog dialogHolder = dialog;
        // Listener wiring and show run on the UI thread; when the caller is already on it,
        // runOnUiThread runs the block at once.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialogHolder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
                dialogHolder.show();
            }
        });
    }

    /**
     * Both calendars take the same picked day and keep their own times; the dialog opens on
     * calendarFrom's date.
     */
    public static void showDialogAndSetDate(final Activity activity, final Calendar calendarFrom, final Calendar calendarTo,
            final TextView tvFrom, final TextView tvTo, final OnDismissListener listener, final boolean isDateFormatLong) {
        DatePickerDialog dialog = new DatePickerDialog(activity, R.style.dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                fillCalendarYearMonthDay(calendarFrom, year, monthOfYear, dayOfMonth);
                fillCalendarYearMonthDay(calendarTo, year, monthOfYear, dayOfMonth);

                String[] monthsArray = activity.getResources().getStringArray(R.array.months_case);

                tvFrom.setText(DateTimeUtil.getDayStringByFormat(calendarFrom, isDateFormatLong, monthsArray));
                tvTo.setText(DateTimeUtil.getDayStringByFormat(calendarTo, isDateFormatLong, monthsArray));
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        }, calendarFrom.get(Calendar.YEAR), calendarFrom.get(Calendar.MONTH), calendarFrom.get(Calendar.DAY_OF_MONTH));
        final DatePickerDialog dialogHolder = dialog;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialogHolder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
                dialogHolder.show();
            }
        });
    }

    /**
     * Unlike the date variants, listener is called without a null check here, so it must be
     * non-null. Cancel and dismiss both reach it, and the picker uses 24-hour mode.
     */
    public static void showDialogAndSetTime(final Activity activity, final Calendar calendarStart, final TextView tvStart,
            final OnDismissListener listener) {
        TimePickerDialog dialog = new TimePickerDialog(activity, R.style.dialog, new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                fillCalendarHourMinutes(calendarStart, hour, minute);
                // Only hour and minute are set; the date and seconds stay as they were.
                tvStart.setText(DateTimeUtil.formatDate(calendarStart, "HH:mm"));
                listener.onDismiss();

            }
        }, calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE), true);

        final TimePickerDialog dialogHolder = dialog;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialogHolder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        listener.onDismiss();
                    }
                });
                dialogHolder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        listener.onDismiss();
                    }
                });
                dialogHolder.show();
            }
        });
    }

    public static void showDialogAndSetTime(final Activity activity, final Calendar calendarStart, final Calendar calendarEnd,
            final TextView tvStart, final TextView tvEnd, final OnDismissListener listener) {
        // The gap is taken field by field when the dialog is built, so either part may be
        // negative; for example, 10:30 to 11:15 gives 1 hour and -15 minutes.
        final int diffHours = calendarEnd.get(Calendar.HOUR_OF_DAY) - calendarStart.get(Calendar.HOUR_OF_DAY);
        final int diffMinutes = calendarEnd.get(Calendar.MINUTE) - calendarStart.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(activity, R.style.dialog, new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                fillCalendarHourMinutes(calendarStart, hour, minute);
                // java.util.Calendar is lenient by default, so out-of-range fields roll over.
                // Picking 14:50 with that gap sets 15 h and 35 min, while a gap of 0 h 20 min
                // gives minute 70, normalized to 15:10, and values past midnight carry into the
                // next day.
                fillCalendarHourMinutes(calendarEnd, diffHours + hour, diffMinutes + minute);
                tvStart.setText(DateTimeUtil.formatDate(calendarStart, "HH:mm"));
                tvEnd.setText(DateTimeUtil.formatDate(calendarEnd, "HH:mm"));
                listener.onDismiss();

            }
        }, calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE), true);

        final TimePickerDialog dialogHolder = dialog;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialogHolder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        listener.onDismiss();
                    }
                });
                dialogHolder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        listener.onDismiss();
                    }
                });
                dialogHolder.show();
            }
        });
    }

    /**
     * Sets only the date fields; the time of day is left unchanged.
     */
    private static void fillCalendarYearMonthDay(Calendar calendar, int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
    }

    /**
     * Seconds and milliseconds are left unchanged.
     */
    private static void fillCalendarHourMinutes(Calendar calendar, int hour, int minutes) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
    }

}
