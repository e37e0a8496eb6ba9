package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A date field: shows the date it holds in the device's date format; a click listener opens the
 * picker.
 */
public class DateEditor extends TextView {
    private Calendar mDate = Calendar.getInstance();

    public DateEditor(Context context) {
        this(context, null);
    }

    public DateEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Calendar getDate() {
        return mDate;
    }

    /**
     * Keeps a copy, so later changes of the caller's calendar do not change this field.
     */
    public void setDate(Calendar date) {
        mDate = (Calendar) date.clone();
        setText(android.text.format.DateFormat.getDateFormat(getContext()).format(mDate.getTime()));
    }
}
