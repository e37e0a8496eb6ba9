/*
 * Toggle button that applies a font chosen by the same integer attribute as FontTextView, once,
 * while it is built from attributes.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypeFaceUtil;

public class FontToggleButton extends ToggleButton {

    /**
     * Reads no attributes, so a button created in code keeps the default typeface until
     * setTypeface is called.
     */
    public FontToggleButton(Context context) {
        super(context);
    }

    public FontToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public FontToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    public void readAttributes(AttributeSet attrs, int defStyle) {
        // параметры по умолчанию
        TypedArray a =
            getContext().obtainStyledAttributes(attrs, R.styleable.FontView, defStyle, 0);
        if (a != null) {
            int index = a.getInt(R.styleable.FontView_font, -1);
            // The index becomes a path like fonts/name.ttf; an absent attribute leaves the
            // typeface untouched.
            if (index != -1) {
                setTypeface(TypeFaceUtil.getTypeface(getContext(), FontTextView.FONT_PATH + "/" + FontTextView
                                          .getFontFileById(index)));
            }
            a.recycle();
        }
    }

}
