/*
 * Draws a 24-hour day grid of alternating coloured hour bands, divider lines and hour labels in a
 * left column, and places event views as children positioned by start time and column. The first
 * instance loads resources and paints into static fields, and every later instance shares them;
 * each drawing pass changes the shared paint colours. setCalendar should be called before drawing.
 * Until then the calendar is set to now, but isToday and isFutureDay are false, so every label
 * takes the past colour. A touch to the right of the label column picks an hour band and
 * highlights it, and on release that hour is reported to the placeholder listener.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Calendar;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

/**
 * Класс содержит всю логику отображения временной сетки и расположения событий
 * на ней.
 */
public class TimeLayout extends FrameLayout {

    /**
     * Коллбек, возвращающий календарь внутри которого лежит отметка
     * по времени
     */
    public interface OnPlaceholderClickListener {
        /**
         * Обрабатывает полученный календарь из этого коллбека
         * 
         * @param calendar
         *            - календарь, метка времени которого была нажата
         */
        public void onPlaceholderClick(Calendar calendar);
    }

    private static final int PHASE = 2;
    private static final int END_PLACEHOLDER_DASH = 8;

    /**
     * The array length, 24, sets both the number of hour bands and the layout height.
     */
    private static final String[] HOURS = {
            "00:00",
            "01:00",
            "02:00",
            "03:00",
            "04:00",
            "05:00",
            "06:00",
            "07:00",
            "08:00",
            "09:00",
            "10:00",
            "11:00",
            "12:00",
            "13:00",
            "14:00",
            "15:00",
            "16:00",
            "17:00",
            "18:00",
            "19:00",
            "20:00",
            "21:00",
            "22:00",
            "23:00"
    };
    private static final int COUNT_HOURS = HOURS.length;
    private static final int HALF = 2;
    private static final int CODE_TYPEFACE_LIGTH = 2;
    private static final int MINUTES_IN_HOUR = 60;
    /**
     * Hour block height times 24, forced as the measured height of every instance.
     */
    private static Integer sLayoutHeigth;
    private Resources mRes;
    private Rect mRect;
    /**
     * Read from the same dimension as sMarginRightDayTime, so event views start at the edge of the
     * label column.
     */
    private static Integer sMarginLeft;
    private OnPlaceholderClickListener mPlaceholderClickListener;
    private static Integer sMarginRightDayTime;
    private static Integer sMarginPlaceholder;
    private static Typeface sLightTypeface;
    private static Integer sHeightDivider;
    private static Integer sHeightHourBlock;
    private static Display sDisplay;
    private static Integer sDividerColor;
    private static Integer sDayUnevenColor;
    private static Integer sDayEvenColor;
    private static Integer sDayPastColor;
    private static Paint sDividerPaint;
    private static Paint sTimePaint;
    private static Paint sBgTimePaint;
    /**
     * Pixels subtracted from each label's centred x position.
     */
    private static Integer sCorrection;
    private boolean isToday;
    private Calendar mCalendar;
    private boolean isFutureDay;
    private static Paint sSelectedTimePaint;
    private static Paint sPlaceholderPaint;
    private static Paint sBgPlaceholderPaint;
    private int mPlaceholderStartX;
    private int mPlaceholderStartY;
    private int mPlaceholderStopX;
    private int mPlaceholderStopY;
    private boolean mTouched;
    /**
     * Hour index of the touched band, or -1 when no band is selected.
     */
    private int mSelectedTime = -1;
    private boolean mClickable = true;

    public TimeLayout(Context context) {
        super(context);
        init(context);
        setWillNotDraw(false);
    }

    public TimeLayout(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
        setWillNotDraw(false);
    }

    /**
     * Добавляет дневной вью на временную сетку
     */
    public void addDayView(DayEventView dayEventView, int position, int maxCount) {
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // On these older versions, event views get an explicit TOP gravity so that the top margin
        // set below places them by time.
        if (OSSystemHelper.OS_VERSION < OSSystemHelper.OsVersion.OS_3_0.getIntVersion()) {
            layoutParams.gravity = Gravity.TOP;
        }
        // For example, take 100px blocks, a 1080px display and a 120px label column. An event at
        // 9:30 in column 1 of 3 gets top 950 and left 1 * (960 / 3) + 120 = 440.
        int top = getTopByTimePair(dayEventView.getTimePair());
        int left = getLeftByPosition(position, maxCount);
        layoutParams.setMargins(left, top, 0, 0);
        dayEventView.setLayoutParams(layoutParams);
        addView(dayEventView);
    }

    /**
     * Удаляет все события с дневной сетки
     */
    public void clear() {
        removeAllViews();
    }

    /**
     * Записывает новый календарь
     * 
     * @param calendar
     *            - присваеваемый календарь
     */
    public void setCalendar(Calendar calendar) {
        this.mCalendar = calendar;
        // The calendar is kept by reference. For today, the caller's own object gets its hour and
        // minute set to the current time, which drawTimeGrid uses to split past labels from
        // upcoming ones.
        isToday = DateTimeUtil.isDateEqual(mCalendar, DateTimeUtil.getCalendar());
        if (isToday) {
            final Calendar calendar1 = DateTimeUtil.getCalendar();
            mCalendar.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY));
            mCalendar.set(Calendar.MINUTE, calendar1.get(Calendar.MINUTE));
        } else {
            // Only updated for other days, because drawTimeGrid never reads it when isToday is
            // true.
            isFutureDay = DateTimeUtil.isFutureDay(mCalendar, DateTimeUtil.getCalendar());
        }
    }

    /**
     * Устанавливает слушателя нажатий на временной метке
     */
    public void setOnPlaceholderClickListener(OnPlaceholderClickListener onPlaceholderClickListener) {
        mPlaceholderClickListener = onPlaceholderClickListener;
    }

    /**
     * Даёт возможность блокировать и разблокировать назатие на данном слое
     */
    public void setTimeLayoutClickable(boolean clickable) {
        mClickable = clickable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the normal FrameLayout measure, and height is always the full 24-block
        // height.
        setMeasuredDimension(getMeasuredWidth(), sLayoutHeigth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grid and the highlight are painted here, and child event views are drawn after
        // onDraw, so they appear above both.
        drawTimeGrid(canvas);
        if (mTouched && mSelectedTime != -1) {
            drawSelectedTime(canvas);
        }
        canvas.save();
        super.onDraw(canvas);
        canvas.restore();
        // Reset after every frame, so the highlight shows only on the redraw that follows a DOWN
        // or MOVE event and is gone on later redraws once those stop.
        mTouched = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Touches on the label column, or while clicking is blocked, fall through with result
        // false.
        if (event.getX() >= sMarginRightDayTime && mClickable) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // With 100px blocks the height is 2400px, so a press at y = 950 gives 950 /
                    // 2400 * 24 = 9.5, truncated to hour 9.
                    final float percent = event.getY() / (float) getMeasuredHeight();
                    mSelectedTime = (int) (COUNT_HOURS * percent);
                    mTouched = true;
                    // Only DOWN returns true, which keeps the later MOVE and UP events of this
                    // gesture coming to this view.
                    result = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mPlaceholderClickListener != null) {
                        // A copy is changed, so mCalendar keeps its own time.
                        final Calendar calendar = (Calendar) mCalendar.clone();
                        calendar.set(Calendar.HOUR_OF_DAY, mSelectedTime);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        mPlaceholderClickListener.onPlaceholderClick(calendar);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mTouched = false;
                    mSelectedTime = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    mTouched = true;
                    break;
                default:
                    break;
            }
        }
        // Passing true on DOWN stops the parent from intercepting. Passing false on later events
        // lets it intercept again, and if it does, this view gets ACTION_CANCEL, which clears the
        // selection.
        attemptClaimDrag(result);
        invalidate();
        return result;
    }

    private void attemptClaimDrag(boolean attemptTouch) {
        final ViewParent parent = this.getParent();
        if (this.getParent() != null) {
            parent.requestDisallowInterceptTouchEvent(attemptTouch);
        }
    }

    private void drawTimeGrid(Canvas canvas) {
        int firstCenterHeight = 0;
        final int currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < COUNT_HOURS; i++) {
            // Odd indexes (01:00, 03:00, ...) take the even colour, and the others take the uneven
            // colour.
            if ((i + 1) % 2 == 0) {
                sBgTimePaint.setColor(sDayEvenColor);
            } else {
                sBgTimePaint.setColor(sDayUnevenColor);
            }
            final String txt = HOURS[i];
            final int height = i * sHeightHourBlock;
            canvas.drawRect(0, height, getMeasuredWidth(), sHeightHourBlock * (i + 1),
                    sBgTimePaint);
            // The first band has no horizontal line at its top, only the vertical divider at the
            // edge of the label column.
            if (i == 0) {
                canvas.drawLine(sMarginRightDayTime, 0, sMarginRightDayTime, sHeightHourBlock,
                        sDividerPaint);
            } else {
                canvas.drawLine(0, height, getMeasuredWidth(), height, sDividerPaint);
                canvas.drawLine(sMarginRightDayTime, height, sMarginRightDayTime, (i + 1) * sHeightHourBlock,
                        sDividerPaint);
            }
            sTimePaint.getTextBounds(txt, 0, txt.length(), mRect);
            // Text baseline is centered within the first block and shifted by the same offset for the rest
            final int y;
            if (height == 0) {
                // With a 100px block and a 20px text height, the first baseline is 50 + 10 = 60,
                // so the 05:00 label sits at 500 + 60 = 560.
                firstCenterHeight = (sHeightHourBlock / HALF) + (mRect.height() / HALF);
                y = firstCenterHeight;
            } else {
                y = height + firstCenterHeight;
            }
            // Centres the label horizontally in the label column before sCorrection shifts it
            // left.
            final int x = (sMarginRightDayTime / HALF) - (mRect.width() / HALF);
            // For today, hours up to and including the current hour use the past colour. At 14:20,
            // for example, 00:00 to 14:00 are past and 15:00 onward are black. Other days are all
            // black if they lie in the future and all in the past colour otherwise.
            if (isToday) {
                if (i <= currentHour) {
                    sTimePaint.setColor(sDayPastColor);
                } else {
                    sTimePaint.setColor(Color.BLACK);
                }
            } else {
                if (isFutureDay) {
                    sTimePaint.setColor(Color.BLACK);
                } else {
                    sTimePaint.setColor(sDayPastColor);
                }
            }
            canvas.drawText(txt, (x - sCorrection), y, sTimePaint);
        }
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(true);
        mClickable = true;
        // init runs only from the constructors, so this always sets the calendar to now until
        // setCalendar replaces it.
        if (mCalendar == null) {
            mCalendar = DateTimeUtil.getCalendar();
        }
        mRes = context.getResources();
        mRect = new Rect();
        // Each static is filled only while it is null, so the values come from the first
        // instance's Context and resources.
        if (sDisplay == null) {
            sDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
        }
        if (sLightTypeface == null) {
            sLightTypeface = RobotoFontFactory.getInstance().getFont(getContext(),
                    RobotoFontHelper.getFontPath(CODE_TYPEFACE_LIGTH));
        }
        if (sLayoutHeigth == null) {
            sLayoutHeigth = mRes.getDimensionPixelSize(R.dimen.height_day_block) * COUNT_HOURS;
        }
        if (sMarginLeft == null) {
            sMarginLeft = mRes.getDimensionPixelSize(R.dimen.margin_right_day_grid);
        }
        if (sHeightDivider == null) {
            sHeightDivider = mRes.getDimensionPixelSize(R.dimen.width_divider_day);
        }
        if (sHeightHourBlock == null) {
            sHeightHourBlock = mRes.getDimensionPixelSize(R.dimen.height_day_block);
        }
        if (sMarginRightDayTime == null) {
            sMarginRightDayTime = mRes.getDimensionPixelSize(R.dimen.margin_right_day_grid);
        }
        if (sCorrection == null) {
            sCorrection = mRes.getDimensionPixelSize(R.dimen.correction);
        }
        if (sMarginPlaceholder == null) {
            sMarginPlaceholder = mRes.getDimensionPixelSize(R.dimen.margin_placeholder);
        }
        if (sDividerColor == null) {
            sDividerColor = mRes.getColor(R.color.tab_line_normal);
        }
        if (sDayUnevenColor == null) {
            sDayUnevenColor = mRes.getColor(R.color.bg_day_grid_uneven);
        }
        if (sDayEvenColor == null) {
            sDayEvenColor = mRes.getColor(R.color.bg_day_grid_even);
        }
        if (sDayPastColor == null) {
            sDayPastColor = mRes.getColor(R.color.past);
        }
        if (sDividerPaint == null) {
            sDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sDividerPaint.setStrokeWidth(sHeightDivider);
            sDividerPaint.setColor(sDividerColor);
        }
        if (sTimePaint == null) {
            sTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sTimePaint.setColor(Color.BLACK);
            sTimePaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.text_size_time_day_grid));
            sTimePaint.setTypeface(sLightTypeface);
        }
        if (sBgTimePaint == null) {
            sBgTimePaint = new Paint();
        }
        if (sSelectedTimePaint == null) {
            sSelectedTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sSelectedTimePaint.setColor(mRes.getColor(R.color.time_selected_alpha));
        }
        if (sPlaceholderPaint == null) {
            sPlaceholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sPlaceholderPaint.setColor(mRes.getColor(R.color.line_placeholder));
            sPlaceholderPaint.setStyle(Paint.Style.STROKE);
            sPlaceholderPaint.setStrokeWidth(mRes.getDimensionPixelOffset(R.dimen.width_dot));
            sPlaceholderPaint.setPathEffect(new DashPathEffect(new float[] {
                    END_PLACEHOLDER_DASH, END_PLACEHOLDER_DASH
            }, PHASE));
        }
        if (sBgPlaceholderPaint == null) {
            sBgPlaceholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sBgPlaceholderPaint.setColor(mRes.getColor(R.color.bg_placeholder));
        }
    }

    /**
     * Reads first as hours and second as minutes: (10, 45) with 100px blocks gives 1000 + 4500 /
     * 60 = 1075.
     */
    private int getTopByTimePair(Pair<Integer, Integer> timePair) {
        int top = timePair.first * sHeightHourBlock + (timePair.second * sHeightHourBlock)
                / MINUTES_IN_HOUR;
        return top;
    }

    /**
     * Высчитывает точку смещения слева для дневного event вью
     * 
     * @param position
     *            - позиция с которого берётся событие
     * @param maxCount
     *            - максимальное число событий
     */
    private int getLeftByPosition(int position, int maxCount) {
        // Also rejects maxCount 0, which would divide by zero below.
        if (position < 0 || position >= maxCount || maxCount == 0) {
            throw new IllegalArgumentException(
                    "Position cannot be negative of greater than max position!");
        }
        // Column width comes from the full display width minus the label column, not from this
        // view's measured width.
        final int widthEachView = (sDisplay.getWidth() - sMarginRightDayTime) / maxCount;
        return position * widthEachView + sMarginLeft;
    }

    private void drawSelectedTime(Canvas canvas) {
        mPlaceholderStartX = sMarginPlaceholder;
        // The band is inset by sMarginPlaceholder on every side, so hour 9 with 100px blocks and a
        // 4px margin spans y 904 to 996.
        mPlaceholderStartY = mSelectedTime * sHeightHourBlock
                + sMarginPlaceholder;
        mPlaceholderStopX = getMeasuredWidth()
                - sMarginPlaceholder;
        mPlaceholderStopY = (mSelectedTime + 1) * sHeightHourBlock
                - sMarginPlaceholder;
        // The fill is drawn first, then the dashed outline over the same rectangle.
        canvas.drawRect(mPlaceholderStartX, mPlaceholderStartY, mPlaceholderStopX,
                mPlaceholderStopY, sBgPlaceholderPaint);
        canvas.drawRect(mPlaceholderStartX, mPlaceholderStartY, mPlaceholderStopX,
                mPlaceholderStopY, sPlaceholderPaint);
    }
}
