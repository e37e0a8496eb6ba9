/*
 * Text view that loads its typeface from a TTF asset chosen by an integer attribute index, with an
 * optional second font used only while the text is empty. The three-argument constructor reads the
 * attributes, stores the font file names and text style in fields, and applies the main font.
 * After that, onTextChanged swaps between the hint font and the main font as the text becomes
 * empty or not. Fonts are resolved through TypeFaceUtil under the fonts folder, and an optional
 * mode resizes the view's height to fit all its lines.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.utils.TypeFaceUtil;

/**
 *  Представление текста с возможностью задавать шрифт и начертание текста.
 */
public class FontTextView extends TextView {
    public static final String FONT_PATH = "fonts";
    public static final String FORMAT = "ttf";

    /**
     * File names such as name.ttf, relative to FONT_PATH; they stay null when the matching
     * attribute is absent.
     */
    protected String mFont = null;
    protected String mHintFont = null;
    protected int mTextStyle = Typeface.NORMAL;

    private boolean mUseMultilineHeightComputing = false;

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public void setUseMultilineHeightComputing(boolean useMultilineHeightComputing) {
        mUseMultilineHeightComputing = useMultilineHeightComputing;
    }

    public boolean isUseMultilineHeightComputing() {
        return mUseMultilineHeightComputing;
    }

    /**
     * Index -1 marks an unset enum attribute, so a field is only overwritten when the layout or
     * style gives a value; textStyle is read in a second query because it belongs to the platform
     * namespace.
     */
    public void readAttributes(AttributeSet attrs, int defStyle) {
        // параметры по умолчанию
        TypedArray a =
            getContext().obtainStyledAttributes(attrs, R.styleable.FontView, defStyle, 0);
        if (a != null) {
            int index = a.getInt(R.styleable.FontView_font, -1);
            if (index != -1) {
                mFont = getFontFileById(index);
            }

            index = a.getInt(R.styleable.FontView_hintFont, -1);
            if (index != -1) {
                mHintFont = getFontFileById(index);
            }

            a.recycle();
        }
        final int[] attrib = new int[] {
            android.R.attr.textStyle,
        };
        // начертание текста
        a = getContext().obtainStyledAttributes(attrs, attrib);
        if (a != null) {
            mTextStyle = a.getInt(0, Typeface.NORMAL);
            a.recycle();
        }
        setDefaultTypeFace();
    }

    protected void setDefaultTypeFace() {
        setFontTypeFace(mFont, mTextStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setHintTypeFace(text.length());
    }

    /**
     * Acts only when a hint font was set: empty text, such as after setText(""), gets the hint
     * font, and any other text gets the main font, both with the stored style.
     */
    private void setHintTypeFace(int length) {
        if (mHintFont != null) {
            if (length == 0) {
                setFontTypeFace(mHintFont, mTextStyle);
            } else {
                setFontTypeFace(mFont, mTextStyle);
            }
        }
    }

    protected void setFontTypeFace(String fileName, int textStyle) {
        Typeface typeface = TypeFaceUtil.getTypeface(getContext(), FONT_PATH + "/" + fileName);
        setTypeface(typeface, textStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Sets the height to the line count times the line height, e.g. 3 lines at 20 px each give
        // 60 px.
        if (mUseMultilineHeightComputing) {
            setHeight(getLineCount() * getLineHeight());
        }
    }

    public static String getFontFileById(int index) {
        StringBuffer sb = new StringBuffer();
        // An index outside the constant range falls back to the constant at position 1; e.g. index
        // 99 with fewer constants yields that second constant's font name plus ".ttf".
        return(((index >= 0) && (index < Fonts.values().length))
                ? sb.append(Fonts.values()[index].getFont()).append(".").append(FORMAT).toString()
                : sb.append(Fonts.values()[1].getFont()).append(".").append(FORMAT).toString());
    }

    public static String getFontFileByFontName(Fonts fontFile) {
        if (fontFile != null) {
            StringBuffer sb = new StringBuffer();
            return sb.append(fontFile.getFont()).append(".").append(FORMAT).toString();
        }
        return null;
    }
}
