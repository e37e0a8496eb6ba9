/*
 * Text view that switches between two typefaces and styles, one for the highlighted state and one
 * for the normal state, and exposes that state to drawables as a custom drawable state.
 * highlight() flips the flag and calls refreshDrawableState, which both rebuilds the drawable
 * state and reapplies the matching typeface. setText also refreshes, so the typeface is reapplied
 * after each text change.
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
 *  Представление текста с возможностью определить TypeFace в зависимости от применения состояния highlighted.
 */
public class HighlightedTextView extends TextView {

    private boolean mHightlighted = false;
    private int mHighlightedTypeFaceStyle = Typeface.NORMAL;
    private int mDefaultTypeFaceStyle = Typeface.NORMAL;
    private Typeface mHighlightedTypeFace;
    private Typeface mDefaultTypeFace;

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttr(context, attrs);
    }

    public HighlightedTextView(Context context) {
        this(context, null);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both font indices come from the HighlightedTextView attributes; an absent index gives a null
     * typeface, which is passed on to TextView.setTypeface together with the chosen style.
     */
    public void readAttr(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HighlightedTextView);
        TypedArray fontAttr = context.obtainStyledAttributes(attrs, R.styleable.FontView);
        if (fontAttr != null) {
            mHighlightedTypeFace = obtainTypeface(array.getInt(R.styleable.HighlightedTextView_font, -1));
            mDefaultTypeFace = obtainTypeface(array.getInt(R.styleable.HighlightedTextView_defaultFont, -1));
            fontAttr.recycle();
        }

        if (array != null) {
            mHighlightedTypeFaceStyle = array.getInt(R.styleable.HighlightedTextView_highlightedTypeFaceStyle, Typeface.NORMAL);
            mDefaultTypeFaceStyle = array.getInt(R.styleable.HighlightedTextView_defaultTypeFaceStyle, Typeface.NORMAL);
            array.recycle();
        }

    }

    /**
     * @return подсвечен ли текст
     */
    protected boolean isHighlighted() {
        return mHightlighted;
    }

    /**
     * подсветить текст
     * 
     * @param highlighted подсвечивать или нет
     */
    public void highlight(boolean highlighted) {
        // Skips the refresh when the state does not change, so repeated calls with the same value
        // cost nothing.
        if (mHightlighted != highlighted) {
            mHightlighted = highlighted;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for the highlighted state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mHightlighted) {
            mergeDrawableStates(drawableState, new int[] {
                R.attr.hightlighted
            });
        }
        return drawableState;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        refreshDrawableState();
    }

    @Override
    public void refreshDrawableState() {
        // Every drawable-state refresh, whatever triggers it, also resets the typeface to match
        // the highlighted flag.
        super.refreshDrawableState();
        setTypeface(mHightlighted);
    }

    protected void setTypeface(boolean highlighted) {
        if (highlighted) {
            setTypeface(mHighlightedTypeFace, mHighlightedTypeFaceStyle);
        } else {
            setTypeface(mDefaultTypeFace, mDefaultTypeFaceStyle);
        }
    }

    private Typeface obtainTypeface(int index) {
        return (index != -1) ? TypeFaceUtil.getTypeface(getContext(), FontTextView.FONT_PATH + "/" + FontTextView
                .getFontFileById(index)) : null;
    }

}
