/*
 * Tab button that draws a colored strip along its bottom edge, coloring both the strip and its
 * text by the selected state. Colors and strip height come from the CalendarTabs attributes with
 * resource fallbacks, and the typeface comes from the RobotoTextView attribute. The setters store
 * a value and invalidate, so onDraw uses it on the next pass.
 */
package ru.pelraro.calendar.library.ui.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.ui.views.RobotoButton;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class ViewPagerTabButton extends RobotoButton {

    private int mLineHeight;
    private int mColorSelected;
    private int mTextColor;
    private int mLineColor;
    /**
     * Reused on every draw so onDraw allocates no Paint; only its color changes per pass.
     */
    private Paint mLinePaint = new Paint();

    public ViewPagerTabButton(Context context) {
        this(context, null);
    }

    public ViewPagerTabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerTabButton(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed to the attribute lookup below but not to the superclass constructor.
        super(context, attrs);

        mLineHeight = getResources().getDimensionPixelSize(R.dimen.height_tab_line);

        // indices of the normal color, selected color and bottom line height attributes in R.styleable.CalendarTabs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarTabs, defStyle, 0);
        // When index 4 is set, line and text share that color; otherwise each falls back to its
        // own resource.
        mLineColor = a.getColor(4, context.getResources().getColor(
                R.color.tab_line_normal));
        mTextColor = a.getColor(4, context.getResources().getColor(
                R.color.tab_title_normal));
        mColorSelected = a.getColor(5, context.getResources().getColor(
                R.color.tab_selected));
        // The attribute value overrides the dimension resource read above, which stays as the
        // default.
        mLineHeight = a.getDimensionPixelSize(6, mLineHeight);
        a.recycle();

        if (!isInEditMode()) {
            TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoTextView,
                    0, 0);
            int typefaceCode;
            try {
                typefaceCode = themedAttributes.getInteger(0, 0);
            } finally {
                themedAttributes.recycle();
            }
            String font = RobotoFontHelper.getFontPath(typefaceCode);
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), font);
            setTypeface(tf);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint rectPaint = mLinePaint;
        rectPaint.setColor(isSelected() ? mColorSelected : mLineColor);
        setTextColor(isSelected() ? mColorSelected : mTextColor);

        int height = mLineHeight;
        canvas.drawRect(0, getMeasuredHeight() - height, getMeasuredWidth(), getMeasuredHeight(), rectPaint);

    }

    public void setLineColorSelected(int textColor) {
        mColorSelected = textColor;
        invalidate();
    }

    public void setLineColor(int normalColor) {
        mLineColor = normalColor;
        invalidate();
    }

    /**
     * Overrides the inherited setLineHeight without calling super, so it sets the strip thickness
     * instead.
     */
    @Override
    public void setLineHeight(int height) {
        mLineHeight = height;
        invalidate();
    }
}
