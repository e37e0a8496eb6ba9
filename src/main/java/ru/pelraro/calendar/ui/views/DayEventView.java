/*
 * Draws one timed event as a coloured block in the day grid, sized to the event's length and to
 * how many events share its row. The owner sets the event, colour, row count, position, group and
 * full-day-end flag through setters. onMeasure then takes the width from the display width and the
 * height from the duration. onDraw fills and outlines the block and writes the title, cutting it
 * short when it does not fit. Paints, typeface and dimensions are static, so all instances share
 * them, and the first instance to run init loads them. Touches tint the block, and a release
 * reports the event to the listener.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.ColorHolder;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;
import ru.pelraro.calendar.library.utils.TextStyleUtil;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.ImageFactory;
import ru.pelraro.calendar.utils.Validator;

public class DayEventView extends View {

    private static final int HALF = 2;
    private static final int TEN = 10;
    private static final double MINUTES_IN_HOUR = 60D;

    private static final int CODE_TYPEFACE_CONDENSED = 6;
    private static final int MIN_DECIMAL_TO_INCREASE_WIDTH = 3;

    /**
     * Time pair reported for a full-day end block, so such a block gives the start of the day
     * instead of the event's own time.
     */
    private static final Pair<Integer, Integer> START_DAY = new Pair<Integer, Integer>(0, 0);

    private Display mDisplay;
    private Resources mRes;
    private static Typeface sCondensedTypeface;

    private static Paint sTextPaint;

    private static Paint sBgPaint;
    private static Paint sBorderPaint;

    /**
     * Loaded from the first instance's resources and reused by every later instance; null means
     * not yet loaded.
     */
    private static Integer sBorderWidth;
    private static Integer sHeigthBlock;

    private static Integer sMargin;
    private static Integer sTextMargin;
    private static Integer sTimeMargin;

    private int mViewMarginRight;

    private boolean isPast;

    private int mColor;
    private int mViewPosition;
    private int mCountViewInRow;
    private int mGroup;

    private int mStartTextX;
    private int mStartTextY;

    private int mStartViewX;
    private int mStartViewY;

    private int mStopViewX;
    private int mStopViewY;

    private Rect mRect;
    private Event mEvent;

    private String mSummary;
    private String mDefaultText;

    private OnEventClickListener mListener;


    private boolean mTouched;
    private boolean mClickable = true;
    private boolean mFullDayEnd;

    public DayEventView(Context context) {
        super(context);
        init();
    }

    public DayEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Also works out from the event's block day whether it has finished, which selects the faded
     * colour in getEventColor. The title is kept in mSummary, which the drawing code may replace
     * with a fallback or a shortened copy.
     */
    public void setViewEvent(Event event) {
        mEvent = event;
        mSummary = mEvent.getSummary();
        isPast = Validator.isEventFinished(mEvent, mEvent.getBlockDayInMillis() );
        invalidate();
    }

    public void setCountViewInRow(int countViewInRow) {
        mCountViewInRow = countViewInRow;
    }

    public void setViewPosition(int viewPosition) {
        mViewPosition = viewPosition;
    }

    public Pair<Integer, Integer> getTimePair() {
        return mFullDayEnd ? START_DAY : mEvent.getTimePair();
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setDayClickable(boolean clickable) {
        mClickable = clickable;
    }

    public void setGroup(int group) {
        mGroup = group;
    }

    public void setFullDayEnd(boolean flag) {
        mFullDayEnd = flag;
    }

    public void setOnEventClickListener(OnEventClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getViewWidth(), getViewHeight());
    }

    /**
     * Returns true for every event, so the view keeps receiving the whole gesture even when it is
     * not clickable. mTouched stays set from down through moves and is cleared on cancel or
     * release. The invalidate after each event redraws the block with the pressed or normal
     * colour.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mClickable) {
            {
                final int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mTouched = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mTouched = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mTouched = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release reports the click even after a move, because only cancel
                        // clears the pressed state without reporting.
                        if (mListener != null) {
                            FlurryWorker.sendEvent(FlurryEvent.VIEW_EVENT_DETAILS_FROM_DAY);
                            mListener.onEventClick(mEvent);
                        }
                        mTouched = false;
                        break;
                }
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The block is inset by the full margin at the top and left but only by half of it at the
        // right and bottom.
        mStartViewX = sMargin;
        mStartViewY = sMargin;
        mStopViewX = getMeasuredWidth() - (sMargin / 2);
        mStopViewY = getMeasuredHeight() - (sMargin / 2);
        drawEvent(canvas);
        drawText(canvas);

        canvas.save();
        canvas.restore();
    }


    /**
     * Each static value is loaded only while it is still null, so the first instance decides the
     * text size, margins and border width for all.
     */
    private void init() {
        final WindowManager mWindowManager =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();
        mRes = getContext().getResources();

        mViewMarginRight = mRes.getDimensionPixelOffset(R.dimen.margin_right_day_view);
        mDefaultText = mRes.getString(R.string.label__name_undefined);
        mRect = new Rect();

        if (sCondensedTypeface == null) {
            sCondensedTypeface =
                    RobotoFontFactory.getInstance().getFont(getContext(), RobotoFontHelper.
                            getFontPath(CODE_TYPEFACE_CONDENSED));
        }

        if (sMargin == null) {
            sMargin = mRes.getDimensionPixelSize(R.dimen.margin_day_outher);
        }

        if (sHeigthBlock == null) {
            sHeigthBlock = mRes.getDimensionPixelSize(R.dimen.height_day_block);
        }

        if (sTimeMargin == null) {
            sTimeMargin = mRes.getDimensionPixelSize(R.dimen.margin_right_day_grid);
        }

        if (sTextMargin == null) {
            sTextMargin = mRes.getDimensionPixelSize(R.dimen.margin_day_event);
        }

        if (sBorderWidth == null) {
            sBorderWidth = mRes.getDimensionPixelSize(R.dimen.width_border);
        }

        if (sTextPaint == null) {
            sTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sTextPaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.text_size_event_view));
            sTextPaint.setColor(Color.WHITE);
            sTextPaint.setTypeface(sCondensedTypeface);
        }

        if (sBorderPaint == null) {
            sBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sBorderPaint.setStrokeWidth(sBorderWidth);
            sBorderPaint.setColor(Color.BLACK);
            sBorderPaint.setStyle(Paint.Style.STROKE);
        }

        if (sBgPaint == null) {
            sBgPaint = new Paint();
        }
    }

    /**
     * The width is the display width minus the time column. With one view in the row, one right
     * margin is taken off, plus one more for each group level. Otherwise the width is split
     * between the views, and the share is rounded up when its first decimal digit is above 3: for
     * w 1000 and 3 views, 333.33 stays 333, while w 1001 gives 333.66 and becomes 334. The last
     * view in the row, where position equals count minus one, also loses the right margin. A
     * positive count must be set before measuring.
     */
    private int getViewWidth() {
        int res;
        int w = mDisplay.getWidth() - sTimeMargin;
        if (mCountViewInRow == 1) {
            res = w - (mViewMarginRight) - (mGroup * mViewMarginRight);
        } else {
            res = w / mCountViewInRow;
            float x = ((float) w / (float) mCountViewInRow) - res;
            int xx = (int)(x *  TEN);
            if(xx > MIN_DECIMAL_TO_INCREASE_WIDTH) {
                ++res;
            }
            if((mCountViewInRow - mViewPosition) == 1) {
                res -= mViewMarginRight;
            }
        }

        return res;
    }

    /**
     * Height is the larger of two values: the text height plus twice the margin, or the block
     * height scaled by length. For a full-day end the length is the hours from
     * getMillisFromDayDateEnd, so 3 hours gives three block heights. Otherwise getDuration is
     * divided by 60, so 90 gives one and a half block heights. An empty title is replaced by the
     * fallback text first.
     */
    private int getViewHeight() {
        int currentViewHeight;
        if (TextUtils.isEmpty(mSummary)) {
            mSummary = mDefaultText;
        }

        if (!TextUtils.isEmpty(mSummary)) {
            sTextPaint.getTextBounds(mSummary, 0, mSummary.length(), mRect);
            if (mFullDayEnd) {
                double durationEnd = (double) mEvent.getMillisFromDayDateEnd() / DateUtils.HOUR_IN_MILLIS;
                int heightBlock = (int) (sHeigthBlock * durationEnd);
                int heigthText = mRect.height() + (sMargin * HALF);
                currentViewHeight = Math.max(heigthText, heightBlock);

            } else {
                double durationMinutes = (double) mEvent.getDuration() / MINUTES_IN_HOUR;
                int heightBlock = (int) (sHeigthBlock * durationMinutes);
                int heigthText = mRect.height() + (sMargin * HALF);
                currentViewHeight = Math.max(heigthText, heightBlock);
            }
        } else {
            currentViewHeight = sHeigthBlock;
        }
        return currentViewHeight;
    }

    /**
     * Pressed wins over past: a touched block uses the clicked shade even when the event is
     * finished.
     */
    private int getEventColor() {
        int color;
        if (mTouched) {
            color = ImageFactory.getColorByState(mColor, ColorHolder.ColorState.CLICKED);
        } else {
            if (isPast) {
                color = ImageFactory.getColorByState(mColor, ColorHolder.ColorState.ALPHA);
            } else {
                color = ImageFactory.getColorByState(mColor, ColorHolder.ColorState.NORMAL);
            }

        }
        return color;
    }

    private void drawEvent(Canvas canvas) {
        // bg
        int eventBgColor = getEventColor();
        sBgPaint.setColor(eventBgColor);

        canvas.drawRect(mStartViewX, mStartViewY, mStopViewX, mStopViewY, sBgPaint);

        // border
        int eventBorderColor = ImageFactory.getColorByState(mColor, ColorHolder.ColorState.DARKER);
        sBorderPaint.setColor(eventBorderColor);
        canvas.drawRect(mStartViewX, mStartViewY, mStopViewX, mStopViewY, sBorderPaint);
    }

    /**
     * When the title is wider than the room, it is shortened and measured again, so the text's y
     * position uses the height of the text actually drawn. The shortened title replaces mSummary,
     * so later draws start from it until setViewEvent sets the event again.
     */
    private void drawText(Canvas canvas) {
        if (TextUtils.isEmpty(mSummary)) {
            mSummary = mDefaultText;
        }

        sTextPaint.getTextBounds(mSummary, 0, mSummary.length(), mRect);
        int freeTextWidth = getRealWidthForText();
        if (mRect.width() > freeTextWidth) {
            int validLength = getEllipsisTextLength(mRect.width());
            mSummary = TextStyleUtil.makeEllipsizedTextByLength(validLength, mSummary);

            sTextPaint.getTextBounds(mSummary, 0, mSummary.length(), mRect);
        }

        mStartTextX = sTextMargin + sBorderWidth;
        mStartTextY = sTextMargin + (mRect.height() / HALF) + sBorderWidth + sMargin;

        canvas.drawText(mSummary, mStartTextX, mStartTextY, sTextPaint);
    }

    /**
     * Scales the character count by the ratio of free width to measured width: 30 characters
     * measuring 400 pixels with 200 free gives 15.
     */
    private int getEllipsisTextLength(int realTextWidth) {
        double coeff = (double) getRealWidthForText() / realTextWidth;
        return (int) (mSummary.length() * coeff);
    }

    /**
     * Based on mStopViewX, the block's right edge, minus a border and a text margin on each side.
     */
    private int getRealWidthForText() {
        return mStopViewX - sBorderWidth * HALF - sTextMargin * HALF;
    }

}
