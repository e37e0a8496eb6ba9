/*
 * Autocomplete text field that applies a bundled font chosen by the FontView font attribute. The
 * attribute's integer value becomes a file name through FontTextView.getFontFileById, is prefixed
 * with fonts/, and the typeface is loaded through the TypeFaceUtil cache.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypeFaceUtil;

public class FontAutoCompleteTextView extends AutoCompleteTextView {

    public FontAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public void readAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FontView);
        if (array != null) {
            // -1 marks the attribute as absent, which leaves the default typeface in place.
            int font = array.getInt(R.styleable.FontView_font, -1);
            if (font != -1){
                setTypeface(TypeFaceUtil.getTypeface(getContext(), "fonts/" + FontTextView.getFontFileById(font)));
                array.recycle();
            }
        }
    }
}
