/*
 * Text span that paints and measures its text with a given Typeface and color. Both overrides skip
 * the parent versions, so the family string is not applied. They share one helper, so measured
 * widths match what is drawn.
 */
package ru.pelraro.calendar.library.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class RobotoColoredTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;
    private final int mColor;

    public RobotoColoredTypefaceSpan(String family, Typeface type) {
        super(family);
        mTypeface = type;
        // Without a color argument, the span paints its text black.
        mColor = Color.BLACK;
    }

    public RobotoColoredTypefaceSpan(String family, Typeface type, int color) {
        super(family);
        mTypeface = type;
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, mTypeface, mColor);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, mTypeface, mColor);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf, int color) {
        paint.setTypeface(tf);
        paint.setColor(color);
    }
}
