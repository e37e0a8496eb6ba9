/*
 * Draws one line for a day: the uppercased title, then an optional year ending in ", ", then the
 * description or, if that is empty, the weekday. setDayInfo supplies the strings and a Preview
 * mode, which picks fonts and colours on each draw: BUSINESS and AGENDA use one typeface and
 * colour set, DAY another. Metrics and both Paints are static and shared across instances, so each
 * draw restyles them before use. The height is fixed by the top and bottom paddings plus the
 * height of a sample text.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.DayInfo;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class DayTitleView extends View {

    /**
     * Filled only while null, so the first instance's resources set them for all later instances.
     */
    private static Integer sPaddingLeft;
    private static Integer sPaddingTop;
    private static Integer sPaddingBottom;
    private static Integer sColorDivider;
    private static Integer sViewMarginTitleDescription;
    private static Integer sCorrection;
    /**
     * Shared by every instance; useAgendaFontStyles and useDayFontStyles overwrite their typeface
     * and colour, which is why drawTitles restyles them on each draw.
     */
    private static Paint sTitlePaint;
    private static Paint sDescriptionPaint;
    private String mTitle;
    private String mDescription;
    private String mYear;
    private String mDayOfWeek;
    private Resources mRes;
    private Rect mRect;
    private int mViewHeigth;
    private Preview mPreview;
    private int mTitleStopX;

    /**
     * Sample used for the line height; measuring a fixed text keeps the height the same for every
     * day.
     */
    private final static String TEST_TEXT = "TODAY";

    private final static String DIVIDER_STRING = ", ";
    /**
     * Codes passed to RobotoFontHelper.getFontPath to select the typeface for each preview style.
     */
    private final static int CODE_TYPEFACE_CONDENSED = 6;
    private final static int CODE_TYPEFACE_BOLD_CONDENSED = 3;

    public DayTitleView(Context context) {
        super(context);
        init();
    }

    public DayTitleView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    /**
     * Must be called before the view is drawn, because drawTitles reads mPreview and mTitle
     * without null checks. It also replaces the strings that drawTitles altered.
     */
    public void setDayInfo(DayInfo dayInfo, Preview preview) {
        this.mTitle = dayInfo.getDay();
        this.mDescription = dayInfo.getDescription();
        this.mYear = dayInfo.getYear();
        this.mDayOfWeek = dayInfo.getDayOfWeek();
        this.mPreview = preview;
        invalidate();
    }

    /**
     * Width comes from the spec; the height is computed. Before a title is set the text part is 0,
     * so the height is just the two paddings.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeigth = sPaddingBottom + sPaddingTop + getTextHeigth();
        setMeasuredDimension(desiredWidth, mViewHeigth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTitles(canvas);
        canvas.save();
        canvas.restore();
    }

    /**
     * Resources are read once per process for the statics; mRect is per instance and is reused for
     * every text measurement.
     */
    private void init() {
        mRes = getContext().getResources();
        mRect = new Rect();

        if (sPaddingLeft == null) {
            sPaddingLeft = mRes.getDimensionPixelSize(R.dimen.margin_left_right_day_view);
        }
        if (sPaddingTop == null) {
            sPaddingTop = mRes.getDimensionPixelSize(R.dimen.padding_top_day_view);
        }
        if (sPaddingBottom == null) {
            sPaddingBottom = mRes.getDimensionPixelSize(R.dimen.padding_top_title_item_agenda);
        }
        if (sViewMarginTitleDescription == null) {
            sViewMarginTitleDescription = mRes
                    .getDimensionPixelSize(R.dimen.margin_left_day_view_title_description);
        }
        if (sColorDivider == null) {
            sColorDivider = mRes.getColor(R.color.txt__day_title_divider);
        }
        if (sCorrection == null) {
            sCorrection = mRes.getDimensionPixelSize(R.dimen.comma_correction);
        }
        if (sTitlePaint == null) {
            sTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sTitlePaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.text_day_title));
        }
        if (sDescriptionPaint == null) {
            sDescriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sDescriptionPaint.setTextSize(mRes.getDimensionPixelSize(R.dimen.text_day_title));
            sDescriptionPaint.setColor(mRes.getColor(R.color.divider));
        }
    }

    /**
     * Returns 0 while no title is set and the sample's height otherwise, measured with whatever
     * typeface the shared paint holds now.
     */
    private int getTextHeigth() {
        int h = 0;
        if (mTitle != null) {
            sTitlePaint.getTextBounds(TEST_TEXT, 0, TEST_TEXT.length(), mRect);
            h = mRect.height();
        }
        return h;
    }

    /**
     * Restyles the shared paints for this view's mode, then lays the texts out left to right,
     * carrying the x position in mTitleStopX.
     */
    private void drawTitles(Canvas canvas) {

        switch (mPreview) {
        case BUSINESS:
        case AGENDA:
            useAgendaFontStyles();
            break;
        case DAY:
            useDayFontStyles();
            break;
        // Other modes keep whatever style the paints last received from any instance.
        default:
            break;
        }

        // The strings are changed in place and keep the changes across draws; the contains checks
        // below keep the divider from being added again on redraw.
        mTitle = mTitle.toUpperCase();
        int paddingTop = sPaddingTop + getTextHeigth();
        sTitlePaint.getTextBounds(mTitle, 0, mTitle.length(), mRect);

        canvas.drawText(mTitle, sPaddingLeft, paddingTop, sTitlePaint);
        // Example: sPaddingLeft 16, title 90 px wide, margin 10 gives mTitleStopX 116.
        mTitleStopX = sPaddingLeft + mRect.width() + sViewMarginTitleDescription;

        if (!TextUtils.isEmpty(mYear)) {
            if (!mYear.contains(DIVIDER_STRING)) {
                mYear += DIVIDER_STRING;
            }
        } else {
            // With no year the title margin is withdrawn, and the divider is put before the
            // following text instead.
            mTitleStopX -= sViewMarginTitleDescription;
        }
        if (!TextUtils.isEmpty(mYear)) {
            canvas.drawText(mYear, mTitleStopX, paddingTop, sDescriptionPaint);
            sDescriptionPaint.getTextBounds(mYear, 0, mYear.length(), mRect);
            // Example: "Y, " 28 px wide at 116 with sCorrection 2 moves the start to 116 + 28 + 6
            // = 150.
            mTitleStopX = mTitleStopX + mRect.width() + sCorrection * 3;
        }

        if (TextUtils.isEmpty(mDescription)) {
            if (!TextUtils.isEmpty(mDayOfWeek)) {

                if (TextUtils.isEmpty(mYear) && !mDayOfWeek.contains(DIVIDER_STRING)) {
                    mDayOfWeek = DIVIDER_STRING + mDayOfWeek;
                }

                mDayOfWeek = mDayOfWeek.toUpperCase().trim();
                sDescriptionPaint.getTextBounds(mDayOfWeek, 0, mDayOfWeek.length(), mRect);
                // Both the weekday and the description start one further sCorrection to the right:
                // 152 in the example above.
                mTitleStopX += sCorrection;
                canvas.drawText(mDayOfWeek, mTitleStopX, paddingTop, sDescriptionPaint);
            }
        } else {

            if (TextUtils.isEmpty(mYear) && !mDescription.contains(DIVIDER_STRING)) {
                mDescription = DIVIDER_STRING + mDescription;
            }

            mDescription = mDescription.toUpperCase();
            mTitleStopX += sCorrection;
            sDescriptionPaint.getTextBounds(mDescription, 0, mDescription.length(), mRect);
            canvas.drawText(mDescription, mTitleStopX, paddingTop, sDescriptionPaint);
        }
    }

    /**
     * Bold condensed typeface for both texts, the agenda title colour for the title and the
     * divider colour for the rest.
     */
    private void useAgendaFontStyles() {
        sDescriptionPaint.setTypeface(RobotoFontFactory.getInstance().getFont(getContext(),
                RobotoFontHelper.getFontPath(CODE_TYPEFACE_BOLD_CONDENSED)));
        sTitlePaint.setTypeface(RobotoFontFactory.getInstance().getFont(getContext(),
                RobotoFontHelper.getFontPath(CODE_TYPEFACE_BOLD_CONDENSED)));
        sTitlePaint.setColor(mRes.getColor(R.color.blog_agenda_title));
        sDescriptionPaint.setColor(mRes.getColor(R.color.divider));
    }

    /**
     * Condensed typeface and the divider colour for both texts, so in DAY mode title and
     * description look the same.
     */
    private void useDayFontStyles() {
        sDescriptionPaint.setTypeface(RobotoFontFactory.getInstance().getFont(getContext(),
                RobotoFontHelper.getFontPath(CODE_TYPEFACE_CONDENSED)));
        sTitlePaint.setTypeface(RobotoFontFactory.getInstance().getFont(getContext(),
                RobotoFontHelper.getFontPath(CODE_TYPEFACE_CONDENSED)));
        sTitlePaint.setColor(sColorDivider);
        sDescriptionPaint.setColor(sColorDivider);
    }
}
