/*
 * Radio button that combines a bundled font from the FontView font attribute with the textStyle
 * attribute and applies both together. readAttributes runs from the constructors, stores the font
 * file name and style in protected fields, and then setDefaultTypeFace applies them. Subclasses
 * can call setFontTypeFace with other values and setDefaultTypeFace to return to the stored ones.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypeFaceUtil;

public class FontRadioButton extends RadioButton {

    protected String mFont = null;
    /**
     * Typeface style flags such as NORMAL or BOLD, read from android:textStyle.
     */
    protected int mTextStyle = android.graphics.Typeface.NORMAL;

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public FontRadioButton(Context context) {
        this(context, null);
    }

    public void readAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FontView, android.R.attr.radioButtonStyle, 0);
        if (array != null) {
            // The enum value is a Fonts ordinal, mapped to its file name under fonts/.
            mFont = array.hasValue(R.styleable.FontView_font) ? FontTextView.getFontFileById(array.getInt(R.styleable.FontView_font, -1)) : null;
            array.recycle();
        }
        int[] textSizeAttr = new int[] {android.R.attr.textStyle};
        // android:textStyle is read separately because it is not part of FontView; index 0 is that
        // single attribute.
        array = getContext().obtainStyledAttributes(attrs, textSizeAttr);
        if (array != null) {
            mTextStyle = array.getInt(0, Typeface.NORMAL);
            array.recycle();
        }
        setDefaultTypeFace();
    }

    protected void setDefaultTypeFace(){
        setFontTypeFace(mFont, mTextStyle);
    }

    protected void setFontTypeFace(String name, int style){
        Typeface typeFace = TypeFaceUtil.getTypeface(getContext(), "fonts/" + name);
        // Passing the style lets the platform synthesize bold or italic when the font file lacks
        // that variant.
        setTypeface(typeFace, style);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Keeps the text set before restoring, so the restored state does not replace it.
        CharSequence text = getText();
        super.onRestoreInstanceState(state);
        setText(text);
    }
}
