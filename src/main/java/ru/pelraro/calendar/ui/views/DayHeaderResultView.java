package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.DayInfo;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class DayHeaderResultView extends View implements View.OnTouchListener {

    /**
     * Told of the state after each toggle or closeView call: onDayHeaderViewOpened when isOpened
     * is true, otherwise onDayHeaderViewClosed.
     */
    public interface OnDayHeaderViewOpenListener {
        public void onDayHeaderViewOpened();

        public void onDayHeaderViewClosed();
    }

    /**
     * Appended to the year, or put in front of the description or weekday when there is no year;
     * the contains checks in drawTitles keep it from being added twice.
     */
    private static final String DIVIDER_STRING = ", ";
    /**
     * Measured with the title paint so that vertical centring uses one fixed capital-letter
     * height, whatever title is shown.
     */
    private static final String TEST_TEXT = "AAAA";
    /**
     * Codes passed to RobotoFontHelper.getFontPath: 6 gives the count typeface, 3 the title and
     * description typeface.
     */
    private static final int CODE_TYPEFACE_CONDENSED = 6;
    private static final int CODE_TYPEFACE_CONDENSED_BOLD = 3;

    /**
     * Shared by all instances; each constructor decodes them again and checkBitmaps reloads them
     * if any is null, and the sizes below are cached at every decode.
     */
    private static Bitmap FULLDAY_IC_BITMAP;
    private static Bitmap TODO_IC_BITMAP;
    private static Bitmap ARROW_DOWN_IC_BITMAP;
    private static Bitmap ARROW_UP_IC_BITMAP;

    private static int sFulldayIconWidth;
    private static int sFulldayIconHeigth;
    private static int sTodoIconWidth;
    private static int sTodoIconHeigth;
    private static int sArrowDownIconWidth;
    private static int sArrowDownIconHeigth;
    private static int sArrowUpIconWidth;
    private static int sArrowUpIconHeigth;

    private DayInfo mDayInfo;
    /**
     * The mLast* fields hold the values painted while mUseLastData is true, that is, during the
     * first half of launchAnimation.
     */
    private DayInfo mLastDayInfo;
    private int mCountFulldayEvents;
    private int mLastCountFulldayEvents;
    private int mCountTodos;
    private int mLastCountTodos;
    /**
     * Pixel nudge from comma_correction, used to tighten or widen the gaps around the year and its
     * divider.
     */
    private int mCorrection;
    private int mMainSideMargin;
    private int mMarginBeforeIcon;
    private int mMarginBeforeText;
    /**
     * Tap tolerance in pixels, applied to x and y separately in isClicked.
     */
    private int mRadius;
    private Resources mRes;
    private Paint mTitleTextPaint;
    private Paint mResultTextPaint;
    private Paint mDescriptionPaint;
    private Paint mBgPaint;
    private Rect mRect;
    /**
     * Held per instance and loaded on construction; launchAnimation replaces their listeners on
     * every call.
     */
    private Animation mFirstAnimation;
    private Animation mSecondAnimation;
    private int mTouchedColor;
    private int mLeftTodoResult;
    private boolean isOpened;
    private boolean isTouched;
    private OnDayHeaderViewOpenListener mListener;
    /**
     * Position of the previous touch event, not of ACTION_DOWN, because every event overwrites it.
     */
    private float mLastX;
    private float mLastY;
    private boolean mUseLastData; // для анимации, запущена или нет

    public DayHeaderResultView(Context context) {
        super(context);
        init(context);
    }

    public DayHeaderResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * On the first call both fields take the new value, so an animation launched right away shows
     * the same day twice; after that the current value moves into mLastDayInfo.
     */
    public void setDayInfo(DayInfo dayInfo) {
        if (mLastDayInfo == null) {
            mLastDayInfo = dayInfo;
        } else {
            mLastDayInfo = mDayInfo;
        }
        this.mDayInfo = dayInfo;
        invalidate();
    }

    /**
     * Zero in mLastCountFulldayEvents counts as unset, so the new value is copied into it instead
     * of the current one. Trace: set(3) gives last 3, current 3; set(5) gives last 3, current 5;
     * set(0) gives last 5, current 0; set(2) gives last 0, current 2; set(7) then finds last 0 and
     * gives last 7, current 7. No invalidate here: the change shows on the next redraw.
     */
    public void setCountFulldayEvents(int countFulldayEvents) {
        if (mLastCountFulldayEvents == 0) {
            mLastCountFulldayEvents = countFulldayEvents;
        } else {
            mLastCountFulldayEvents = mCountFulldayEvents;
        }
        this.mCountFulldayEvents = countFulldayEvents;
    }

    /**
     * Same scheme as setCountFulldayEvents, zero included, and it also leaves the redraw to a
     * later invalidate or setDayInfo.
     */
    public void setCountTodos(int countTodos) {
        if (mLastCountTodos == 0) {
            mLastCountTodos = countTodos;
        } else {
            mLastCountTodos = mCountTodos;
        }
        this.mCountTodos = countTodos;
    }

    public void setOnDayHeaderViewOpenListener(OnDayHeaderViewOpenListener listener) {
        this.mListener = listener;
    }

    /**
     * Chains the two animations: the first one's start switches drawing to the previous data, its
     * end installs the listener on the second and starts it, and the second one's start switches
     * back to the current data.
     */
    public void launchAnimation() {
        mFirstAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mUseLastData = true;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSecondAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mUseLastData = false;
                        invalidate();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Detaches the finished second animation from the view.
                        clearAnimation();
                    }
                });
                startAnimation(mSecondAnimation);
            }
        });
        startAnimation(mFirstAnimation);
    }

    /**
     * Toggles the open state, informs the listener, drops the highlight and repaints; onTouch
     * calls it for a tap, and callers may call it directly.
     */
    public void handleTouchEvent() {
        isOpened = !isOpened;
        notifyObservs();
        isTouched = false;
        invalidate();
    }

    /**
     * Highlights the row on DOWN and MOVE, and on UP clears the highlight and toggles when the
     * release counts as a tap and a listener is set.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            isTouched = true;
            break;
        case MotionEvent.ACTION_UP:
            isTouched = false;
            // Compared with the previous event's position. Example: last MOVE at (100, 50), UP at
            // (104, 52), mRadius 8: deltas 4 and 2 are both within 8, so it is a tap.
            if (isClicked(event.getX(), event.getY())) {
                // Without a listener a tap changes nothing, not even the arrow direction.
                if (mListener != null) {
                    handleTouchEvent();
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            isTouched = true;
            break;
        default:
            break;
        }

        // Stored after the switch so that the UP check above sees the position of the event before
        // it.
        mLastX = event.getX();
        mLastY = event.getY();
        invalidate();
        // Consuming every event keeps the following MOVE and UP events coming to this listener.
        return true;
    }

    /**
     * Notifies onDayHeaderViewClosed even when the view was already closed, if a listener is set.
     */
    public void closeView() {
        isOpened = false;
        invalidate();
        notifyObservs();
    }

    /**
     * Takes whatever sizes the parent offers, ignoring the spec mode, so the content never affects
     * the measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeigth = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredHeigth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is painted first so that everything after it lands on top.
        drawTouchedBg(canvas);
        drawTitleDay(canvas); // отображение даты
        drawArrow(canvas);
        // Must stay before drawFulldayEventsResult, which reads the mLeftTodoResult set here.
        drawTodoResult(canvas);
        drawFulldayEventsResult(canvas);
        canvas.save();
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * mRes has to be set first because initBitmaps, initMetrics and initPaints all read it.
     */
    private void init(Context context) {
        mRes = context.getResources();
        mRect = new Rect();
        setOnTouchListener(this);
        loadAnimations(getContext());
        initBitmaps(mRes);
        initMetrics(); // dimen
        initPaints();
    }

    /**
     * inScaled false decodes the drawables at their stored pixel size, with no density scaling;
     * the cached widths and heights drive all right-side layout.
     */
    private static void initBitmaps(Resources res) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inScaled = false;
        FULLDAY_IC_BITMAP = BitmapFactory.decodeResource(res, R.drawable.ic_cal, o);
        sFulldayIconWidth = FULLDAY_IC_BITMAP.getWidth();
        sFulldayIconHeigth = FULLDAY_IC_BITMAP.getHeight();
        TODO_IC_BITMAP = BitmapFactory.decodeResource(res, R.drawable.ic_check, o);
        sTodoIconWidth = TODO_IC_BITMAP.getWidth();
        sTodoIconHeigth = TODO_IC_BITMAP.getHeight();
        ARROW_DOWN_IC_BITMAP = BitmapFactory.decodeResource(res, R.drawable.btn_arrow_down, o);
        sArrowDownIconWidth = ARROW_DOWN_IC_BITMAP.getWidth();
        sArrowDownIconHeigth = ARROW_DOWN_IC_BITMAP.getHeight();
        ARROW_UP_IC_BITMAP = BitmapFactory.decodeResource(res, R.drawable.btn_arrow_up, o);
        sArrowUpIconWidth = ARROW_UP_IC_BITMAP.getWidth();
        sArrowUpIconHeigth = ARROW_UP_IC_BITMAP.getHeight();
    }

    private void loadAnimations(Context context) {
        mFirstAnimation = AnimationUtils.loadAnimation(context, R.anim.anim__middle_to_top);
        mSecondAnimation = AnimationUtils.loadAnimation(context, R.anim.anim__bottom_to_middle);
    }

    private void initMetrics() {
        mCorrection = mRes.getDimensionPixelSize(R.dimen.comma_correction);
        mMainSideMargin = mRes.getDimensionPixelSize(R.dimen.margin__main_side_day_header);
        mMarginBeforeIcon = mRes.getDimensionPixelSize(R.dimen.margin__before_icon_day_header);
        mMarginBeforeText = mRes.getDimensionPixelSize(R.dimen.margin__before_text_day_header);
        mRadius = mRes.getDimensionPixelSize(R.dimen.radius);
    }

    private void initPaints() {
        mTitleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitleTextPaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.font_size__23));
        mTitleTextPaint.setColor(mRes.getColor(R.color.blog_agenda_title));
        mTitleTextPaint.setTypeface(RobotoFontFactory.getInstance().getFont(getContext(),
                RobotoFontHelper.getFontPath(CODE_TYPEFACE_CONDENSED_BOLD)));

        mResultTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mResultTextPaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.font_size__23));
        mResultTextPaint.setColor(mRes.getColor(R.color.txt_day_views));
        mResultTextPaint.setTypeface(RobotoFontFactory.getInstance().getFont(getContext(),
                RobotoFontHelper.getFontPath(CODE_TYPEFACE_CONDENSED)));

        mDescriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDescriptionPaint.setTypeface(RobotoFontFactory.getInstance().getFont(getContext(),
                RobotoFontHelper.getFontPath(CODE_TYPEFACE_CONDENSED_BOLD)));
        mDescriptionPaint.setColor(mRes.getColor(R.color.txt__day_title_divider));
        mDescriptionPaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.font_size__23));

        // Its colour is set on every draw by drawTouchedBg.
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTouchedColor = mRes.getColor(R.color.highlight_dark);
    }

    private void drawTitleDay(Canvas canvas) {
        DayInfo dayInfo;
        // The title follows the same previous/current switch as the counts, so the whole row
        // changes at once during launchAnimation; nothing is drawn while the chosen info is null.
        if (mUseLastData) {
            dayInfo = mLastDayInfo;
        } else {
            dayInfo = mDayInfo;
        }
        if (dayInfo != null) {
            drawTitles(canvas, dayInfo);
        }
    }

    private void drawArrow(Canvas canvas) {
        int countFulldays;
        int countTodos;

        if (mUseLastData) {
            countFulldays = mLastCountFulldayEvents;
            countTodos = mLastCountTodos;
        } else {
            countFulldays = mCountFulldayEvents;
            countTodos = mCountTodos;
        }

        if (countFulldays <= 0 && countTodos <= 0) {
            setEnabled(false);
        } else {
            setEnabled(true);
            checkBitmaps();
            if (isOpened) {
                // Right-aligned at mMainSideMargin from the edge and centred vertically. Example:
                // width 720, margin 16, icon width 48 gives left 656.
                int left = getMeasuredWidth() - mMainSideMargin - sArrowUpIconWidth;
                canvas.drawBitmap(ARROW_UP_IC_BITMAP, left, getMeasuredHeight() / 2
                        - sArrowUpIconHeigth / 2, null);
            } else {
                int left = getMeasuredWidth() - mMainSideMargin - sArrowDownIconWidth;
                canvas.drawBitmap(ARROW_DOWN_IC_BITMAP, left, getMeasuredHeight() / 2
                        - sArrowDownIconHeigth / 2, null);
            }
        }
    }

    private void drawTodoResult(Canvas canvas) {
        int countTodos;
        if (mUseLastData) {
            countTodos = mLastCountTodos;
        } else {
            countTodos = mCountTodos;
        }
        if (countTodos > 0) {
            checkBitmaps();
            // The down-arrow width is always reserved, whichever arrow is shown. Example: width
            // 720, margin 16, arrow 48, mMarginBeforeText 8 gives left 648.
            int left = getMeasuredWidth() - mMainSideMargin - sArrowDownIconWidth
                    - mMarginBeforeText;
            String countString = String.valueOf(countTodos);
            mResultTextPaint.getTextBounds(countString, 0, countString.length(), mRect);
            // The count ends at left, and its baseline sits half its height below the middle.
            // Example: "12" 24 px wide is drawn from 624.
            canvas.drawText(countString, left - mRect.width(), getMeasuredHeight() / 2
                    + mRect.height() / 2, mResultTextPaint);
            // Example continued: mMarginBeforeIcon 6 and icon width 32 give 648 - 6 - 24 - 32 =
            // 586.
            int leftIcon = left - mMarginBeforeIcon - mRect.width() - sTodoIconWidth;
            mLeftTodoResult = leftIcon;
            canvas.drawBitmap(TODO_IC_BITMAP, leftIcon, getMeasuredHeight() / 2
                    - sTodoIconHeigth / 2, null);
        }
    }

    private void drawFulldayEventsResult(Canvas canvas) {
        int countFulldays;
        int countTodos;
        if (mUseLastData) {
            countFulldays = mLastCountFulldayEvents;
            countTodos = mLastCountTodos;
        } else {
            countFulldays = mCountFulldayEvents;
            countTodos = mCountTodos;
        }
        if (countFulldays > 0) {
            checkBitmaps();
            int left = getMeasuredWidth() - mMainSideMargin - sArrowDownIconWidth
                    - mMarginBeforeText;
            String countString = String.valueOf(countFulldays);
            mResultTextPaint.getTextBounds(countString, 0, countString.length(), mRect);
            if (countTodos > 0) {
                left = mLeftTodoResult - mMarginBeforeText - mRect.width();
                canvas.drawText(countString, left, getMeasuredHeight() / 2 + mRect.height() / 2,
                        mResultTextPaint);
                left = left - mMarginBeforeIcon - FULLDAY_IC_BITMAP.getWidth();
                canvas.drawBitmap(FULLDAY_IC_BITMAP, left,
                        getMeasuredHeight() / 2 - sFulldayIconHeigth / 2, null);
            } else {
                canvas.drawText(countString, left - mRect.width(), getMeasuredHeight() / 2
                        + mRect.height() / 2, mResultTextPaint);
                int leftIcon = left - mMarginBeforeIcon - mRect.width() - sFulldayIconWidth;
                canvas.drawBitmap(FULLDAY_IC_BITMAP, leftIcon, getMeasuredHeight() / 2
                        - sFulldayIconHeigth / 2, null);
            }
        }
    }

    /**
     * Reloads all four bitmaps if any of the shared ones is null.
     */
    private void checkBitmaps() {
        if (FULLDAY_IC_BITMAP == null || TODO_IC_BITMAP == null || ARROW_DOWN_IC_BITMAP == null
                || ARROW_UP_IC_BITMAP == null) {
            initBitmaps(mRes);
        }
    }

    /**
     * Fills the whole measured area, with the highlight colour while touched and white otherwise.
     */
    private void drawTouchedBg(Canvas canvas) {
        if (isTouched) {
            mBgPaint.setColor(mTouchedColor);
        } else {
            mBgPaint.setColor(Color.WHITE);
        }
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mBgPaint);
    }

    private void notifyObservs() {
        if (mListener != null) {
            if (isOpened) {
                mListener.onDayHeaderViewOpened();
            } else {
                mListener.onDayHeaderViewClosed();
            }
        }
    }

    /**
     * The tolerance is a square, not a circle: each axis is checked on its own, and the cast drops
     * fractions, so a delta of 8.9 passes a radius of 8.
     */
    private boolean isClicked(float x, float y) {
        int deltaX = (int) Math.abs(x - mLastX);
        int deltaY = (int) Math.abs(y - mLastY);
        boolean result = deltaX <= mRadius && deltaY <= mRadius;
        return result;
    }

    /**
     * Height of the fixed sample, used so the baseline does not shift with the letters of the
     * current title.
     */
    private int getTextHeigth() {
        mTitleTextPaint.getTextBounds(TEST_TEXT, 0, TEST_TEXT.length(), mRect);
        return mRect.height();
    }

    private void drawTitles(Canvas canvas, DayInfo dayInfo) {
        int titleStopX;
        String year = dayInfo.getYear();
        String title = dayInfo.getDay();
        String description = dayInfo.getDescription();
        String dayOfWeek = dayInfo.getDayOfWeek();

        // Baseline that centres the sample height on the view's middle.
        int paddingTop = getMeasuredHeight() / 2 + getTextHeigth() / 2;
        mTitleTextPaint.getTextBounds(title, 0, title.length(), mRect);

        title = title.toUpperCase();
        // Bounds are taken after uppercasing so that the width matches the drawn text.
        mTitleTextPaint.getTextBounds(title, 0, title.length(), mRect);
        canvas.drawText(title, mMainSideMargin, paddingTop, mTitleTextPaint);
        // Example: margin 16, title 100 px wide gives titleStopX 132.
        titleStopX = mMainSideMargin + mRect.width() + mMainSideMargin;

        // A non-empty year without the divider gets one. An empty year, or one already holding the
        // divider, pulls the start back by one margin plus mCorrection: 132 becomes 118 with
        // mCorrection 2.
        if (!TextUtils.isEmpty(year) && !year.contains(DIVIDER_STRING)) {
            year += DIVIDER_STRING;
        } else {
            titleStopX = titleStopX - mMainSideMargin + mCorrection;
        }
        if (!TextUtils.isEmpty(year)) {
            canvas.drawText(year, titleStopX, paddingTop, mTitleTextPaint);
            mTitleTextPaint.getTextBounds(year, 0, year.length(), mRect);
            // Example: "Y, " 30 px wide at 132 with mCorrection 2 moves the start to 132 + 30 + 6
            // = 168.
            titleStopX = titleStopX + mRect.width() + mCorrection * 3;
        }

        // The description wins over the weekday; the weekday is drawn only when the description is
        // empty.
        if (TextUtils.isEmpty(description)) {
            if (!TextUtils.isEmpty(dayOfWeek)) {

                // With no year, the divider goes before the text so that it still separates it
                // from the title.
                if (TextUtils.isEmpty(year) && !dayOfWeek.contains(DIVIDER_STRING)) {
                    dayOfWeek = DIVIDER_STRING + dayOfWeek;
                }

                // Trimming after adding the prefix removes outer whitespace only, so a leading ",
                // " stays.
                dayOfWeek = dayOfWeek.toUpperCase().trim();
                mDescriptionPaint.getTextBounds(dayOfWeek, 0, dayOfWeek.length(), mRect);
                canvas.drawText(dayOfWeek, titleStopX, paddingTop, mDescriptionPaint);
            }
        } else {

            if (TextUtils.isEmpty(year) && !description.contains(DIVIDER_STRING)) {
                description = DIVIDER_STRING + description;
            }

            description = description.toUpperCase();
            mDescriptionPaint.getTextBounds(description, 0, description.length(), mRect);
            canvas.drawText(description, titleStopX, paddingTop, mDescriptionPaint);
        }
    }

}
