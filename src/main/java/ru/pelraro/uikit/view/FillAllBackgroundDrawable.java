/*
 * Builds a background that fills an area with a picture resource, or a plain color when the
 * picture would take too much memory. getInstance fills unset Config fields with screen-size and
 * resource defaults, measures the image without decoding it, and decodes only if it would use
 * under 10 percent of the maximum heap. Decoded bitmaps sit in a static map keyed by Config
 * through weak references, so one is reused only while something else still holds it. When drawn,
 * the bitmap is center-cropped to the drawable's size.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.uikit.R;

public class FillAllBackgroundDrawable extends BitmapDrawable {

    /**
     * Ceiling, in percent of Runtime.maxMemory(), for a decoded picture.
     */
    private static final int MAX_BITMAP_PERCENT = 10;
    /**
     * Bytes per pixel assumed for the size estimate, as in RGB_565.
     */
    private static final int RGB_565_PIXEL_SIZE = 2;

    private static Map<Config, WeakReference<Bitmap>> mCache = new HashMap<Config, WeakReference<Bitmap>>();

    /**
     * Describes the wanted background; any field left at 0 is replaced by a default in
     * fillDefaultParams, and all four fields together form the cache key.
     */
    public static class Config {
        private int color_2;
        private int height;
        private int resId;
        private int width;

        /**
         * Changes this Config in place, so after getInstance its fields hold the resolved values.
         * Example: on a 1080x1920 screen with nothing set, width becomes 1080 and height 1920.
         */
        private void fillDefaultParams(Context context) {
            Point size = getScreenSize(context);
            width = getValue(width, size.x);
            height = getValue(height, size.y);
            resId = getValue(resId, R.drawable.picture_background);
            color_2 = getValue(color_2, R.color.picture_background);
        }

        private int getValue(int currentValue, int defaultValue) {
            // Zero means unset, so 0 cannot be chosen as an explicit width, height or resource.
            return currentValue != 0?currentValue:defaultValue;
        }

        private Point getScreenSize(Context context) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public void setColorRes(int color) {
            this.color_2 = color;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public boolean equals(Object o) {
            if(this == o) {
                return true;
            } else if(!(o instanceof Config)) {
                return false;
            } else {
                Config config = (Config)o;
                // Equal only when all four fields match, consistent with hashCode.
                return this.color_2 != config.color_2?false:(this.height != config.height?false:(this.resId != config.resId?false:this.width == config.width));
            }
        }

        public int hashCode() {
            int result = this.resId;
            result = 31 * result + this.color_2;
            result = 31 * result + this.width;
            result = 31 * result + this.height;
            return result;
        }
    }

    public static Drawable getDefaultInstance(Context context) {
        // A fresh Config takes every default: screen size, the picture_background drawable and the
        // picture_background color.
        return getInstance(context, new Config());
    }
    public static Drawable getInstance(Context context, Config config) {
        Bitmap bm = checkAndGetBitmap(context, config);
        // A null bitmap, from a picture too large or a failed decode, yields a ColorDrawable
        // instead.
        return bm == null ? getColorDrawableInstance(context, config):
                getBitmapDrawableInstance(context, bm);
    }

    protected static Bitmap checkAndGetBitmap(Context context, Config config) {
        config.fillDefaultParams(context);
        Bitmap bm = null;
        BitmapFactory.Options options = getBitmapOptions(context, config);
        long bitmapSize = options.outHeight * options.outWidth * RGB_565_PIXEL_SIZE;
        long heapSize = Runtime.getRuntime().maxMemory();
        // Example: a 1000x1000 image needs 1000*1000*2 = 2,000,000 bytes; against a heap of
        // 67,108,864 bytes that is 2.98, cast down to 2, below 10, so it is decoded.
        int percent = (int) (bitmapSize * 100.f / heapSize);
        if(percent < MAX_BITMAP_PERCENT) {
            bm = obtainBitmap(context, config, options);
        }
        return bm;
    }

    protected static Drawable getBitmapDrawableInstance(Context context, Bitmap bm) {
        return new FillAllBackgroundDrawable(bm, context.getResources());
    }

    protected static Drawable getColorDrawableInstance(Context context, Config config) {
        // color_2 holds a color resource id, resolved here to a color value.
        return new ColorDrawable(context.getResources().getColor(config.color_2));
    }

    private static Bitmap obtainBitmap(Context context, Config config, BitmapFactory.Options options) {
        Bitmap bm;
        // A missing or cleared reference counts as a miss; the freshly decoded bitmap then
        // replaces the entry.
        WeakReference<Bitmap> ref = mCache.get(config);
        if(ref != null && ref.get() != null) {
            bm = ref.get();
        } else {
            bm = decodeBitmap(context, config, options);
            if(bm != null) {
                mCache.put(config, new WeakReference<Bitmap>(bm));
            }
        }

        return bm;
    }

    private static Bitmap decodeBitmap(Context context, Config config, BitmapFactory.Options options) {
        // A region decode is used when the image is larger than the target square in both
        // dimensions; otherwise the whole resource is decoded.
        Rect rect = getRect(config, options.outWidth, options.outHeight);
        Bitmap bm;
        if(rect != null) {
            bm = decodeRegion(context, config, rect);
        } else {
            bm = decodeFull(context, config);
        }

        return bm;
    }

    private static Bitmap decodeRegion(Context context, Config config, Rect rect) {
        Bitmap bm = null;
        // The raw stream is closed in finally whether decoding succeeds or throws; on IOException
        // the method returns null.
        InputStream is = context.getResources().openRawResource(config.resId);

        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            BitmapFactory.Options options = new BitmapFactory.Options();

            bm = decoder.decodeRegion(rect, options);
            // The decoder is released once its single region has been read.
            decoder.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    private static Bitmap decodeFull(Context context, Config config) {
        // Decodes with default options, loading the image at full size.
        return BitmapFactory.decodeResource(context.getResources(), config.resId);
    }

    private static Rect getRect(Config config, int outWidth, int outHeight) {
        Rect rect = null;
        // The crop is a centered square whose side is the larger target dimension. Example: a
        // 3000x2500 image with target 1080x1920 gives side 1920, left 540, top 290, rect
        // 540,290,2460,2210; a 2000x1500 image is not taller than 1920, so null is returned.
        int maxSide = Math.max(config.width, config.height);
        if(outWidth > maxSide && outHeight > maxSide) {
            int left = (outWidth - maxSide) / 2;
            int top = (outHeight - maxSide) / 2;
            rect = new Rect(left, top, left + maxSide, top + maxSide);
        }

        return rect;
    }


    protected FillAllBackgroundDrawable(Bitmap bitmap, Resources resources) {
        super(resources, bitmap);
    }

    public void draw(Canvas canvas) {
        // Draws only the centered part of the bitmap matching the bounds' size, at the canvas
        // origin, so source and destination have the same size and nothing is scaled.
        canvas.drawBitmap(this.getBitmap(), createBitmapSrcRect(), this.createDstRect(), this.getPaint());
    }

    protected Rect createBitmapSrcRect() {
        // Example: a 1920x1920 bitmap with 1080x1920 bounds gives srcX 420 and srcY 0, so columns
        // 420 to 1500 are shown.
        int srcX = (this.getBitmap().getWidth() - this.getBounds().width()) / 2;
        int srcY = (this.getBitmap().getHeight() - this.getBounds().height()) / 2;
        return new Rect(srcX, srcY, this.getBounds().width() + srcX, this.getBounds().height() + srcY);
    }

    protected RectF createDstRect() {
        return new RectF(0.0F, 0.0F, (float)this.getBounds().width(), (float)this.getBounds().height());
    }

    static BitmapFactory.Options getBitmapOptions(Context context, Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only fills outWidth and outHeight; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), config.resId, options);
        return options;
    }

}
