/*
 * A RobotoButton that strokes an anti-aliased rectangle in the divider colour over its full
 * measured size, then lets the button draw its normal content.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.ui.views.RobotoButton;

public class BorderedRobotoButton extends RobotoButton {
    private Paint mBorderPaint;

    public BorderedRobotoButton(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        // Makes sure onDraw runs so the border gets painted.
        setWillNotDraw(false);
        Resources res = getResources();
        int borderWidth = res.getDimensionPixelSize(R.dimen.width_button_border);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setColor(res.getColor(R.color.divider));
        mBorderPaint.setStrokeWidth(borderWidth);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border is drawn before super.onDraw, so the text the button paints there lands on
        // top of it.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mBorderPaint);
        canvas.save();
        super.onDraw(canvas);
        canvas.restore();
    }
}
