/*
 * A default-value edit text that, on creation, also runs FontEditText's attribute reading on
 * itself with the same XML attributes.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.FontEditText;

public class FontDefaultValueEditText extends DefaultValueEditText {


    public FontDefaultValueEditText(Context context) {
        this(context, null);
    }

    public FontDefaultValueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontEditText.readAttributes(getContext(), this, attrs);
    }

}
