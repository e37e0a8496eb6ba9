/*
 * Draws a label centered in the view with a short horizontal line below it, both in a normal or a
 * selected color, and toggles that selection on each click. Its height is a fixed dimension and
 * its width fills the measure spec. In the layout editor init and drawing are skipped, so no
 * paints or resources are loaded there.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class WorkdayView extends View implements View.OnClickListener {

    private static final int HALF = 2;
    private static final int CODE_TYPEFACE_MEDIUM = 0x000a;
    private Rect mRect;
    private Paint mTextPaint;
    private Paint mLinePaint;
    private String mText;
    /**
     * Pixels subtracted from the centered text x when drawing.
     */
    private int mCorrection;
    private int mWidthLine;
    private int mTextStartX;
    /**
     * Text baseline from the last draw that had text; the line is placed relative to it.
     */
    private int mTextStartY;
    private int mNormalColor;
    private int mSelectedColor;
    private int mLineMarginTop;
    private Resources mRes;
    private boolean mSelected;

    public WorkdayView(Context ctx) {
        super(ctx);
        if (!isInEditMode()) {
            init();
        }
    }

    public WorkdayView(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        if (!isInEditMode()) {
            init();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        super.setSelected(selected);
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Does not redraw; the new text shows on the next draw.
     */
    public void setText(String text) {
        mText = text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the spec size whatever its mode, and height ignores the spec.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, getContext().getResources().getDimensionPixelSize(R.dimen.min_heigth_workday));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!isInEditMode()) {
            if (mSelected) {
                mTextPaint.setColor(mSelectedColor);
                mLinePaint.setColor(mSelectedColor);
            } else {
                mTextPaint.setColor(mNormalColor);
                mLinePaint.setColor(mNormalColor);
            }

            if (mText != null) {
                mTextPaint.getTextBounds(mText, 0, mText.length(), mRect);
                // Centering uses integer halves. A width of 200 and a text width of 61 give 100 -
                // 30 = 70. A height of 40 and a text height of 20 give a baseline of 20 + 10 = 30.
                mTextStartX = getMeasuredWidth() / HALF - mRect.width() / HALF;
                mTextStartY = getMeasuredHeight() / HALF + mRect.height() / HALF;
                canvas.drawText(mText, mTextStartX - mCorrection, mTextStartY, mTextPaint);
            }

            // The line is mWidthLine wide, centered, and mLineMarginTop below the baseline. If no
            // text has been drawn yet, mTextStartY is still 0.
            canvas.drawLine(getMeasuredWidth() / HALF - mWidthLine / HALF, mTextStartY + mLineMarginTop,
                            getMeasuredWidth() / HALF + mWidthLine / HALF, mTextStartY + mLineMarginTop, mLinePaint);
            canvas.save();
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles only the local flag, not View's selected state, then invalidates so onDraw picks
        // up the other color.
        mSelected = !mSelected;
        invalidate();
    }

    private void init() {
        setOnClickListener(this);
        mRes = getContext().getResources();
        mRect = new Rect();
        mWidthLine = mRes.getDimensionPixelSize(R.dimen.width_line_workday);
        mNormalColor = mRes.getColor(R.color.workday_normal);
        mSelectedColor = mRes.getColor(R.color.workday_selected);
        mLineMarginTop = mRes.getDimensionPixelSize(R.dimen.margin_top_line_workday);
        mCorrection = mRes.getDimensionPixelSize(R.dimen.correction);

        // Colors are not set here because onDraw assigns them on every pass from the selection
        // flag.
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.text_size_time_day_grid));
        mTextPaint.setTypeface(RobotoFontFactory.getInstance().getFont(getContext(), RobotoFontHelper.getFontPath(
                CODE_TYPEFACE_MEDIUM)));

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStrokeWidth(mRes.getDimensionPixelSize(R.dimen.height_line_workday));
    }

}
