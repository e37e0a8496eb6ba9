/*
 * Checkbox that applies a Roboto typeface chosen by an integer code from the RobotoTextView
 * attributes, resolved through the theme.
 */
package ru.pelraro.calendar.library.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class RobotoCheckbox extends CheckBox {

    public RobotoCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor; a missing attribute gives code 0, and the array is
        // recycled even if reading fails.
        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoTextView, 0, 0);
            int typefaceCode;
            try {
                typefaceCode = a.getInteger(0, 0);
            } finally {
                a.recycle();
            }
            setTypeface(typefaceCode);
        }
    }

    /**
     * Public so callers can switch fonts later; maps the code to an asset path and takes the
     * Typeface from the shared factory.
     */
    public void setTypeface(int typefaceCode) {
        String font = RobotoFontHelper.getFontPath(typefaceCode);
        Typeface tf = RobotoFontFactory.getInstance().getFont(getContext(), font);
        setTypeface(tf);
    }

}
