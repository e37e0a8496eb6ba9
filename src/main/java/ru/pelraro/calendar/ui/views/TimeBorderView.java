/*
 * Thin full-width view that paints a red dashed horizontal line, with a height fixed from the
 * dot-width dimension. The static getCurrentTimeHeigth turns the hour and minute of any Calendar
 * into a pixel offset on a grid of hour blocks, using the same block height resource as the day
 * grid.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

import ru.pelraro.calendar.R;

public class TimeBorderView extends View  {

    public static final int MINUTES_IN_HOUR = 60;
    private Paint mCurrentTimePaint;
    private int mHeigthView;
    private Resources mRes;
    private static final float CORRECTION_HEIGTH = 0.1f;
    private static final int PHASE = 2;
    private static final int END_TIME_DASH = 4;
    
    public TimeBorderView(Context context) {
        super(context);
        init();
    }
    
    public TimeBorderView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height ignores the parent's spec and stays at the value computed in init, while width
        // takes the spec size whatever its mode.
        setMeasuredDimension(parentWidth, mHeigthView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 0.1px-tall rectangle in STROKE style, so the visible mark is the dashed stroke of
        // width_dot thickness along the top edge.
        canvas.drawRect(0, 0, getMeasuredWidth(), CORRECTION_HEIGTH, mCurrentTimePaint);
        canvas.save();
        super.onDraw(canvas);
        canvas.restore();
    }
    
    public static int getCurrentTimeHeigth(Calendar calendar, Resources res) {
        final int heigthBlock = res.getDimensionPixelSize(R.dimen.height_day_block);
        final int hours = calendar.get(Calendar.HOUR_OF_DAY);
        // Minutes are multiplied before dividing so the fraction survives integer division: with a
        // 100px block, 14:30 gives 14 * 100 + 3000 / 60 = 1450.
        final int y = hours * heigthBlock + (calendar.get(Calendar.MINUTE) * heigthBlock)
                / MINUTES_IN_HOUR;
        return y;
    }

    private void init() {
        setWillNotDraw(false);
        mRes = getContext().getResources();
        mCurrentTimePaint = new Paint();
        mCurrentTimePaint.setStyle(Paint.Style.STROKE);
        final int thikness = mRes.getDimensionPixelOffset(R.dimen.width_dot);
        // For example, a 3px thickness gives (int) 3.1 + 1 = 4px of view height.
        mHeigthView = (int) (thikness + CORRECTION_HEIGTH) + 1;
        mCurrentTimePaint.setStrokeWidth(mRes.getDimensionPixelOffset(R.dimen.width_dot));
        mCurrentTimePaint.setColor(Color.RED);
        // Dashes are 2px on and 4px off, starting 2px into the pattern.
        mCurrentTimePaint.setPathEffect(new DashPathEffect(new float[] {
                PHASE, END_TIME_DASH
        }, PHASE));
    }

}
