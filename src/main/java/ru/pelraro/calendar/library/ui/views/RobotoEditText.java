/*
 * Text input that, when inflated outside the layout editor, reads a typeface code from the
 * RobotoTextView attributes and applies the matching Roboto font.
 */
package ru.pelraro.calendar.library.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class RobotoEditText extends EditText {

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoTextView, 0, 0);
            int typefaceCode;
            try {
                // An absent attribute yields code 0; the finally block recycles the array even if
                // reading throws.
                typefaceCode = a.getInteger(0, 0);
            } finally {
                a.recycle();
            }

            String font = RobotoFontHelper.getFontPath(typefaceCode);
            // The Typeface comes from the shared factory instance, keyed by the font's asset path.
            Typeface tf = RobotoFontFactory.getInstance().getFont(getContext(), font);
            setTypeface(tf);
        }
    }

}
