/*
 * Edit text that applies a bundled font from the FontView font attribute and remembers its asset
 * path, so resetTypeface can put the font back later. readAttributes is static, so other TextView
 * subclasses such as FontErrorTextView reuse the same lookup.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypeFaceUtil;

public class FontEditText extends EditText {

    private String faceName;

    public FontEditText(Context context) {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // faceName stays null when no font attribute is given.
        faceName = readAttributes(getContext(), this, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        faceName = readAttributes(getContext(), this, attrs);
    }

    public void resetTypeface() {
        // Does nothing when no font was configured, leaving the current typeface.
        if(!TextUtils.isEmpty(faceName)) {
            setTypeface(TypeFaceUtil.getTypeface(getContext(), faceName));
        }
    }

    /**
     * Sets the font on the given view and returns its asset path, fonts/ plus the mapped file
     * name, or null when the attribute is absent. Defaults come from the theme's editTextStyle.
     */
    public static String readAttributes(Context context, TextView edittext, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FontView, android.R.attr.editTextStyle, 0);
        if (array != null) {
            int font = array.getInt(R.styleable.FontView_font, -1);
            if (font != -1){
                String s = "fonts/" + FontTextView.getFontFileById(font);
                edittext.setTypeface(TypeFaceUtil.getTypeface(context, s));
                array.recycle();
                return s;
            }
            array.recycle();
        }
        return null;
    }
}
