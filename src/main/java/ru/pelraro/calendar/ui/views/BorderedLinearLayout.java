/*
 * A LinearLayout that strokes a frame in the divider colour around its measured bounds before
 * drawing its own content. On attach it detects hardware acceleration once through reflection.
 * onDraw uses that flag to choose between one rectangle and a set of lines, where the side lines
 * are split into segments at most MAX_TEXTURE_SIZE pixels tall. The flag is a Boolean that stays
 * null until the first attach, so drawing depends on attach coming first.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.pelraro.calendar.R;

public class BorderedLinearLayout extends LinearLayout {
    /**
     * Height in pixels at or above which the side borders are split into segments when hardware
     * accelerated.
     */
    private static final int MAX_TEXTURE_SIZE = 4096;

    private float mBorderWidth;
    private Paint mPaint;
    /**
     * Null means not yet detected; it is set on the first onAttachedToWindow and kept for later
     * attaches.
     */
    private Boolean mIsHardwareAccelerated;

    public BorderedLinearLayout(Context context) {
        super(context);
        init();
    }

    public BorderedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initHardwareAccelerationFlag();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // With hardware acceleration tall borders are drawn in pieces
        // no taller than MAX_TEXTURE_SIZE.
        if (mIsHardwareAccelerated && height >= MAX_TEXTURE_SIZE) {
            canvas.drawLine(0, 0, width, 0, mPaint);
            canvas.drawLine(0, height, width, height, mPaint);

            int startY = 0;
            int endY = MAX_TEXTURE_SIZE;
            // Example with height 10000: the loop draws segments 0–4096 and 4096–8192 and stops
            // when endY becomes 12288, then the remaining piece 8192–10000 is drawn below. With
            // height exactly 4096 the loop runs once and the remaining piece has zero length.
            do {
                // Left border.
                canvas.drawLine(0, startY, 0, endY, mPaint);
                // Right border.
                canvas.drawLine(width, startY, width, endY, mPaint);
                startY += MAX_TEXTURE_SIZE;
                endY += MAX_TEXTURE_SIZE;
            } while (endY < height);
            // The remaining small piece.
            canvas.drawLine(0, startY, 0, height, mPaint);
            canvas.drawLine(width, startY, width, height, mPaint);
        } else {
            canvas.drawRect(0, 0, width, height, mPaint);
        }
        // Save and restore keep any canvas state changed by super.onDraw from carrying past this
        // call.
        canvas.save();
        super.onDraw(canvas);
        canvas.restore();
    }

    private void init() {
        // Let this ViewGroup call onDraw to paint its border.
        setWillNotDraw(false);
        Resources res = getContext().getResources();
        mBorderWidth = res.getDimensionPixelSize(R.dimen.width_divider);
        mPaint = new Paint();
        mPaint.setColor(res.getColor(R.color.divider));
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    private void initHardwareAccelerationFlag() {
        // Detection runs once, and later attaches reuse the stored value.
        if (mIsHardwareAccelerated == null) {
            mIsHardwareAccelerated = false;
            // The strict greater-than means that on API level HONEYCOMB itself the flag keeps its
            // default of false.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // getMethod looks the public method up by name on the runtime class; if it is
                    // absent, the NoSuchMethodException branch leaves the flag false.
                    Method hardwareAccelMethod =
                            getClass().getMethod("isHardwareAccelerated");
                    mIsHardwareAccelerated = (Boolean) hardwareAccelMethod
                            .invoke(this);
                } catch (InvocationTargetException ite) {
                    // Unwraps the exception thrown inside the reflected call. Unchecked causes and
                    // Errors are rethrown as they are, an IOException is only printed, and any
                    // other checked cause is wrapped in a RuntimeException.
                    Throwable cause = ite.getCause();
                    if (cause instanceof IOException) {
                        try {
                            throw (IOException) cause;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    } else if (cause instanceof Error) {
                        throw (Error) cause;
                    } else {
                        throw new RuntimeException(ite);
                    }
                } catch (NoSuchMethodException e) {
                    mIsHardwareAccelerated = false;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
