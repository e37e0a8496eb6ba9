/*
 * Draws one cell of a month grid: a day number, a busy bar colored by a duration level and by
 * whether the day is inside the shown month, a border when the cell is today, and divider lines
 * chosen by the cell's grid position. Callers configure it through setters (text, day time, month
 * bounds, duration, position, today flag, listener), and onDraw reads those values. Fonts, colors,
 * sizes, three paints and two edge gradients are static and are loaded on demand by the first
 * instance that needs them, so every cell shares them. A click or a touch-up reports the cell's
 * day time to the listener and redraws.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class MonthDayView extends View implements View.OnClickListener, View.OnTouchListener {

    private static final int COUNT_DAYS_IN_WEEK = 7;
    /**
     * Positions run from 0 to 41 in rows of seven, so 35 to 41 make up the sixth and last row.
     */
    private static final int FIRST_POSITION_AT_LAST_ROW = 35;
    private static final int LAST_POSITION_AT_LAST_ROW = 41;
    /**
     * Also used as a column index: position % 7 == 6 is the rightmost column.
     */
    private static final int LAST_POSITION_AT_FIRST_ROW = 6;
    private static final int CODE_TYPEFACE_REGULAR = 12;
    private static final int CODE_TYPEFACE_LIGTH = 2;
    private static final int CODE_TYPEFACE_BOLD = 0;
    private static final int HALF = 2;
    /**
     * Cells at position 35 or higher draw no bottom line.
     */
    private static final int START_POSITION_WITHOUT_BOTTOM_HORIZONTAL_LINE = 35;

    /**
     * Built once in onDraw from the size of the first cell drawn, then shared by every cell.
     */
    private static LinearGradient sTopGradient;
    private static LinearGradient sBottomGradient;


    private static Typeface sRegularTypeface;
    private static Typeface sLightTypeface;
    private static Typeface sBoldTypeface;

    private static Paint sBusyLinePaint;
    private static Paint sTextPaint;
    private static Paint sDaySelectedPaint;

    /**
     * These are Integer wrappers so that null can mean not yet loaded for the lazy loading in
     * init().
     */
    private static Integer sUnBusyColor;
    private static Integer sCorrection;
    private static Integer sBusyHighAlpha;
    private static Integer sBusyMiddleAlpha;
    private static Integer sBusyLowAlpha;
    private static Integer sWidthDivider;
    private static Integer sLineColor;

    private static Integer sDayTextActiveColor;
    private static Integer sDayTextPastColor;
    private static Integer sDayTextSelectedColor;
    private static Integer sWidthBusyLine;
    private static Integer sHeightBusyLine;
    private static Integer sMarginTopBusyLine;
    private static Integer sWidthDayBorderSelected;
    private Resources mRes;

    /**
     * Kept per instance because its shader changes with the cell's row, while the static paints
     * are shared and set up again before each use.
     */
    private Paint mLinePaint;

    private long mDayTime;
    private int mDuration;
    private int mStartX;
    private int mStartY;
    private int mViewWidth;
    private int mViewHeigth;

    private long mLastDayOfMonth;
    private long mStartDayOfMonth;

    private boolean mTouched;

    private String mText;
    private Rect mRect;

    private OnDaySelectListener mDaySelectListener;

    public interface OnDaySelectListener{
        void onDaySelected(long milliseconds);
    }



    private boolean isToday;
    private int mPositionView;

    public MonthDayView(Context context) {
        super(context);

        mRes = context.getResources();
        init();
    }

    public MonthDayView(final Context context, final AttributeSet attr) {
        super(context, attr);
        mRes = context.getResources();
        init();
    }

    /**
     * Only this setter requests layout and a redraw; the other setters take effect at the next
     * draw.
     */
    public void setText(String text) {
        mText = text;

        requestLayout();
        invalidate();
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setLastDayOfMonth(final long lastDayOfMonth) {
        mLastDayOfMonth = lastDayOfMonth;
    }

    public void setStartDayOfMonth(final long startDayOfMonth) {
        mStartDayOfMonth = startDayOfMonth;
    }

    public void setDayTime(long dayTime) {
        mDayTime = dayTime;
    }

    public void setPositionView(final int positionView) {
        mPositionView = positionView;
        // Clears the shader so a reused cell moved out of the first or last row draws plain lines,
        // unless drawVerticalLines sets a gradient again.
        mLinePaint.setShader(null);
    }

    public void setDaySelectListener(final OnDaySelectListener listener) {
        mDaySelectListener = listener;
    }

    public void setToday(boolean isToday) {
        this.isToday = isToday;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        final int action = event.getAction();
        // ACTION_DOWN marks the cell as pressed; ACTION_UP clears the mark and reports the day;
        // any other action only clears the mark.
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mTouched = true;
            break;
        case MotionEvent.ACTION_UP:
            mTouched = false;
            notifyClick();
            break;
        default:
            mTouched = false;
            break;
        }
        invalidate();
        return false;
    }

    @Override
    public void onClick(View v) {
        // Leaves mTouched true, so the number is drawn bold in the selected color until a later
        // touch event clears it.
        mTouched = true;
        notifyClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The top gradient fades from the line color at the bottom to transparent at the top, and
        // the bottom gradient fades the other way, so end rows have softened vertical dividers.
        if (sTopGradient == null) {
            sTopGradient = new LinearGradient(getMeasuredWidth(), getMeasuredHeight(), getMeasuredWidth(), 0, sLineColor,
                                              0, Shader.TileMode.MIRROR);
        }
        if (sBottomGradient == null) {
            sBottomGradient = new LinearGradient(getMeasuredWidth(), 0, getMeasuredWidth(), getMeasuredHeight(),
                                                 sLineColor, 0, Shader.TileMode.MIRROR);
        }
        if (isToday) {
            // The border is inset by half its stroke at the top and left and by its full width at
            // the right and bottom.
            canvas.drawRect(sWidthDayBorderSelected / HALF, sWidthDayBorderSelected / HALF,
                            getMeasuredWidth() - sWidthDayBorderSelected, getMeasuredHeight() - sWidthDayBorderSelected,
                            sDaySelectedPaint);
        }

        // A cell with empty text draws no number and no busy bar, only its lines.
        if (!TextUtils.isEmpty(mText)) {

            sTextPaint.setTypeface(sRegularTypeface);
            sTextPaint.getTextBounds(mText, 0, mText.length(), mRect);
            mViewWidth = getMeasuredWidth();
            mViewHeigth = getMeasuredHeight();
            // Centers the text from its bounds. For example, with a view width of 100 and a text
            // width of 20, x = 50 - 10 = 40; the baseline is half the height plus half the text
            // height.
            mStartX = mViewWidth / HALF - mRect.width() / HALF;
            mStartY = mViewHeigth / HALF + mRect.height() / HALF;

            // Order of precedence: pressed (bold, selected color), then in the current month
            // (regular, active color), then outside the month (light, past color).
            if (mTouched) {
                sTextPaint.setTypeface(sBoldTypeface);
                sTextPaint.setColor(sDayTextSelectedColor);
            } else if (isDaysOfCurrentMonth()) {
                sTextPaint.setColor(sDayTextActiveColor);
                sTextPaint.setTypeface(sRegularTypeface);
            } else {
                sTextPaint.setTypeface(sLightTypeface);
                sTextPaint.setColor(sDayTextPastColor);
            }

            // sCorrection shifts the number left by a fixed pixel amount.
            canvas.drawText(mText, mStartX - sCorrection, mStartY, sTextPaint);

            drawBusyLine(canvas);
        }

        if (mPositionView < START_POSITION_WITHOUT_BOTTOM_HORIZONTAL_LINE) {
            canvas.drawLine(0, getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight(), mLinePaint);
        }

        drawVerticalLines(canvas);

        canvas.save();
        canvas.restore();
    }

    private void drawBusyLine(Canvas canvas) {

        sBusyLinePaint.setColor(getBusyColor());
        // Centers a bar sWidthBusyLine wide, drawn sMarginTopBusyLine below the text baseline. It
        // relies on mViewWidth and mStartY, which onDraw has just computed.
        canvas.drawLine(mViewWidth / HALF - sWidthBusyLine / HALF, mStartY + sMarginTopBusyLine,
                        mViewWidth / HALF + sWidthBusyLine / HALF, mStartY + sMarginTopBusyLine, sBusyLinePaint);
    }

    private void drawVerticalLines(Canvas canvas) {

        // The rightmost column draws no right divider. For example, position 13 % 7 = 6 is
        // skipped, while position 12 draws one.
        if (mPositionView % COUNT_DAYS_IN_WEEK != LAST_POSITION_AT_FIRST_ROW) {
            // The first row uses the top gradient and the last row the bottom gradient; middle
            // rows use the paint's current shader, which setPositionView clears.
            if (isFirstRow()) {
                mLinePaint.setShader(sTopGradient);
            } else if (isLastRow()) {
                mLinePaint.setShader(sBottomGradient);
            }
            canvas.drawLine(getMeasuredWidth(), 0, getMeasuredWidth(), getMeasuredHeight(), mLinePaint);
        }
    }

    /**
     * Makes the view clickable with itself as click listener, then loads each shared resource only
     * while its static field is still null, so later instances reuse what the first one loaded.
     */
    private void init() {
        setClickable(true);
        setOnClickListener(this);
        mRect = new Rect();
        if (sLightTypeface == null) {
            sLightTypeface = RobotoFontFactory.getInstance().getFont(getContext(),
                                                                     RobotoFontHelper.getFontPath(CODE_TYPEFACE_LIGTH));
        }
        if (sRegularTypeface == null) {
            sRegularTypeface = RobotoFontFactory.getInstance().getFont(getContext(),
                                                                       RobotoFontHelper.getFontPath(CODE_TYPEFACE_REGULAR));
        }

        if (sBoldTypeface == null) {
            sBoldTypeface = RobotoFontFactory.getInstance().getFont(getContext(),
                                                                    RobotoFontHelper.getFontPath(CODE_TYPEFACE_BOLD));
        }
        if (sUnBusyColor == null) {
            sUnBusyColor = mRes.getColor(R.color.day_month_color);
        }

        if (sBusyHighAlpha == null) {
            sBusyHighAlpha = mRes.getColor(R.color.busy_hight_alpha);
        }

        if (sBusyLowAlpha == null) {
            sBusyLowAlpha = mRes.getColor(R.color.busy_low_alpha);
        }

        if (sBusyMiddleAlpha == null) {
            sBusyMiddleAlpha = mRes.getColor(R.color.busy_middle_alpha);
        }

        if (sCorrection == null) {
            sCorrection = mRes.getDimensionPixelSize(R.dimen.correction);
        }

        if (sWidthDivider == null) {
            sWidthDivider = mRes.getDimensionPixelSize(R.dimen.width_divider_day);
        }
        if (sDayTextActiveColor == null) {
            sDayTextActiveColor = mRes.getColor(R.color.txt_day_active);
        }
        if (sDayTextPastColor == null) {
            sDayTextPastColor = mRes.getColor(R.color.txt_day_past);
        }
        if (sDayTextSelectedColor == null) {
            sDayTextSelectedColor = mRes.getColor(R.color.txt_day_selected);
        }

        if (sWidthBusyLine == null) {
            sWidthBusyLine = mRes.getDimensionPixelSize(R.dimen.width_busy_line);
        }
        if (sHeightBusyLine == null) {
            sHeightBusyLine = mRes.getDimensionPixelSize(R.dimen.height_busy_line);
        }
        if (sMarginTopBusyLine == null) {
            sMarginTopBusyLine = mRes.getDimensionPixelSize(R.dimen.margin_top_busy_line);
        }
        if (sWidthDayBorderSelected == null) {
            sWidthDayBorderSelected = mRes.getDimensionPixelSize(R.dimen.width_divider_day_selected);
        }

        if (sLineColor == null) {
            sLineColor = mRes.getColor(R.color.tab_line_normal);
        }

        // Must come after sLineColor and sWidthDivider are loaded, because it reads both.
        mLinePaint = new Paint();
        mLinePaint.setColor(sLineColor);
        mLinePaint.setStrokeWidth(sWidthDivider);

        if (sTextPaint == null) {
            sTextPaint = new Paint();
            sTextPaint.setAntiAlias(true);
            sTextPaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.text_size_day_month));
        }
        if (sBusyLinePaint == null) {
            sBusyLinePaint = new Paint();
            sBusyLinePaint.setStrokeWidth(sHeightBusyLine);
        }
        if (sDaySelectedPaint == null) {
            sDaySelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sDaySelectedPaint.setStyle(Paint.Style.STROKE);
            sDaySelectedPaint.setStrokeWidth(mRes.getDimensionPixelSize(R.dimen.width_divider_day_selected));
            sDaySelectedPaint.setColor(mRes.getColor(R.color.tab_selected));
        }
    }

    /**
     * Duration levels 1, 2 and 3 map to low, middle and high busy colors, and any other value
     * gives the unbusy color. Days inside the month read the full color from resources on each
     * call, while days outside it use the cached alpha variants.
     */
    private int getBusyColor() {
        int busyColor = sUnBusyColor;
        switch (mDuration) {
        case 1:
            if (isDaysOfCurrentMonth()) {
                busyColor = mRes.getColor(R.color.busy_low);
            } else {
                busyColor = sBusyLowAlpha;
            }
            break;
        case 2:
            if (isDaysOfCurrentMonth()) {
                busyColor = mRes.getColor(R.color.busy_middle);
            } else {
                busyColor = sBusyMiddleAlpha;
            }

            break;
        case 3:
            if (isDaysOfCurrentMonth()) {
                busyColor = mRes.getColor(R.color.busy_hight);
            } else {
                busyColor = sBusyHighAlpha;
            }
            break;
        default:
            break;
        }
        return busyColor;
    }

    private boolean isDaysOfCurrentMonth() {
        // Both bounds are inclusive, so the start and last day times both count as inside the
        // month.
        return mDayTime >= mStartDayOfMonth && mDayTime <= mLastDayOfMonth;
    }

    private boolean isFirstRow() {
        return mPositionView >= 0 && mPositionView <= LAST_POSITION_AT_FIRST_ROW;
    }

    private boolean isLastRow() {
        return mPositionView >= FIRST_POSITION_AT_LAST_ROW && mPositionView <= LAST_POSITION_AT_LAST_ROW;
    }

    private void notifyClick() {
        if (mDaySelectListener != null) {
            mDaySelectListener.onDaySelected(mDayTime);
        }

        // Redraws even when no listener is set, so the pressed state still shows.
        invalidate();
    }

}
