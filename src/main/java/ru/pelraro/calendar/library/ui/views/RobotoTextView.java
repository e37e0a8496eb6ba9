/*
 * Gives a TextView the typeface picked by an integer code. The code is read from the
 * RobotoTextView styleable when the view is inflated from XML, or passed to setTypeface(int),
 * which gets the font path from the helper and the Typeface from the shared factory.
 */
package ru.pelraro.calendar.library.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

/**
 * A TextView in the Roboto font of the RobotoTextView typeface code (RobotoFontHelper.TYPEFACE_*).
 */
public class RobotoTextView extends TextView {

    /**
     * With no attributes, the platform typeface stays until setTypeface(int) is called.
     */
    public RobotoTextView(Context context) {
        super(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTypeface(context, attrs);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readTypeface(context, attrs);
    }

    private void readTypeface(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoTextView, 0, 0);
            int typefaceCode;
            try {
                // Code 0 is used when the layout sets no value for the styleable's first
                // attribute.
                typefaceCode = a.getInteger(0, 0);
            } finally {
                // The TypedArray is recycled in finally, before the font is applied, so it is
                // freed even if reading throws.
                a.recycle();
            }
            setTypeface(typefaceCode);
        }
    }

    public void setTypeface(int typefaceCode) {
        String font = RobotoFontHelper.getFontPath(typefaceCode);
        Typeface tf = RobotoFontFactory.getInstance().getFont(getContext(), font);
        setTypeface(tf);
    }
}
