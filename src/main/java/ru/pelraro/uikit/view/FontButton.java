/*
 * Button that applies a bundled font from the FontView font attribute, resolved to a file under
 * fonts/ and loaded through TypeFaceUtil.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypeFaceUtil;

public class FontButton extends Button {
    public FontButton(Context context) {
        // This constructor reads no attributes, so the button keeps the default typeface.
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    public void readAttributes(AttributeSet attrs, int defStyle) {
        // Passing defStyle lets a font set in the theme's button style apply when the layout names
        // none.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FontView, defStyle, 0);
        if (array != null) {
            int font = array.getInt(R.styleable.FontView_font, -1);
            if (font != -1){
                setTypeface(TypeFaceUtil.getTypeface(getContext(), "fonts/" + FontTextView.getFontFileById(font)));
                array.recycle();
            }
        }
    }
}
