package ru.pelraro.calendar.library.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import ru.pelraro.calendar.R;

/**
 * Поле ввода, которое рисует горизонтальные линии под строками текста.
 */
public class UnderlinedEditText extends RobotoEditText {

    /**
     * The line height becomes 1.3 times the font's spacing. This also sets the gap between the
     * drawn lines.
     */
    private static final float SPACING_MUL = 1.3f;
    private static final float SPACING_ADD = 0.0f;

    private Rect mRect;
    private Paint mPaint;

    public UnderlinedEditText(Context context) {
        this(context, null);
    }

    public UnderlinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(context.getResources().getColor(R.color.txt_divider));
        mPaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.height_divider));
        setLineSpacing(SPACING_ADD, SPACING_MUL);
    }

    /**
     * Рисует горизонтальные линии с шагом в высоту строки по всей высоте
     * поля (но не меньше числа строк текста) в границах первой строки по
     * горизонтали, затем сам текст.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = mRect;
        Paint paint = mPaint;
        int height = getHeight();
        int line_height = getLineHeight();
        // For example, a height of 260 with line height 52 gives count 5. The loop then draws 6
        // lines, at y = 1, 53, 105, 157, 209 and 261.
        int count = height / line_height;

        // When the text is taller than the view, every text line still gets a rule.
        if (count < getLineCount()) count = getLineCount();

        int baseline = 1;
        // Only the left and right bounds of the first text line are used, for all rules.
        getLineBounds(0, r);

        for (int i = 0; i <= count; i++) {
            canvas.drawLine(r.left, baseline, r.right, baseline, paint);
            baseline += line_height;
        }
        // Runs after the rules, so the text is drawn over them.
        super.onDraw(canvas);
    }
}
