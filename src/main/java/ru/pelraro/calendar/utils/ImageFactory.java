/*
 * Stateless static helpers that derive state-specific color variants from a base color and render
 * any Drawable into a Bitmap.
 */
package ru.pelraro.calendar.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.pelraro.calendar.entities.ColorHolder;

public final class ImageFactory {

    private static final int ALPHA_INT = 120;
    private static final float DARKER_ALPHA_FACTOR = 0.7f;
    private static final float DARKER_FACTOR = 0.6f;
    private static final float SATURATION_CLICKED = 0.32f;
    private static final float VALUE = 0.85f;

    private static final int INDEX_HSV_SATURATION = 1;
    private static final int INDEX_HSV_VALUE = 2;
    private static final int MAX_LENGTH_HSV_ARRAY = 3;

    /**
     * ALPHA scales each channel by 0.7, truncating, and sets alpha to 120 of 255, so red 200
     * becomes 140. DARKER scales by 0.6 and is fully opaque, so 200 becomes 120, and any original
     * alpha is lost. CLICKED keeps the hue but fixes saturation at 0.32 and value at 0.85. Any
     * other state returns the input unchanged.
     */
    public static int getColorByState(int originalColor, ColorHolder.ColorState state) {
        int result = originalColor;

        switch (state) {
            case ALPHA:
                result = Color.argb(ALPHA_INT,
                        (int) (Color.red(originalColor) * DARKER_ALPHA_FACTOR),
                        (int) (Color.green(originalColor) * DARKER_ALPHA_FACTOR),
                        (int) (Color.blue(originalColor) * DARKER_ALPHA_FACTOR));
                break;
            case DARKER:
                int red = Color.red(originalColor);
                int blue = Color.blue(originalColor);
                int green = Color.green(originalColor);
                result = Color.rgb((int) (red * DARKER_FACTOR), (int) (green * DARKER_FACTOR),
                        (int) (blue * DARKER_FACTOR));
                break;
            case CLICKED:
                final float[] hsv = new float[MAX_LENGTH_HSV_ARRAY];
                Color.colorToHSV(originalColor, hsv);
                hsv[INDEX_HSV_VALUE] = VALUE;
                hsv[INDEX_HSV_SATURATION] = SATURATION_CLICKED;
                result = Color.HSVToColor(hsv);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is, without drawing. Any other drawable is
     * drawn into a new ARGB_8888 bitmap at its intrinsic size. A non-positive size, such as the -1
     * reported by drawables with no intrinsic size, falls back to 40 px. The drawable's bounds are
     * changed as a side effect.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap result;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            result = bitmapDrawable.getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            width = width > 0 ? width : 40;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 40;

            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return result;
    }

}
