/*
 * An ErrorTextView that also applies the FontView font attribute, running
 * FontEditText.readAttributes on itself after the superclass constructor.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;

public class FontErrorTextView extends ErrorTextView {
    public FontErrorTextView(Context context){
        this(context, null);
    }
    public FontErrorTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public FontErrorTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        FontEditText.readAttributes(getContext(), this, attrs);
    }

}
