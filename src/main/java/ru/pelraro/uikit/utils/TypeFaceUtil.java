/*
 * Loads typefaces from the app's assets by path and keeps them in a process-wide map, so each font
 * file is created once. getTypeface is the public entry point and delegates to get.
 */
package ru.pelraro.uikit.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.W, logTag = "TypeFaceUtil")
public class TypeFaceUtil {
    private final static Log LOG = Log.getLog(TypeFaceUtil.class);

    private static final ConcurrentHashMap<String, Typeface> cache = new ConcurrentHashMap<String, Typeface>();

    /**
     * Returns null when the asset can't be loaded; failures are logged as warnings and not cached,
     * so the next call tries again.
     */
    private static Typeface get(Context c, String assetPath) {
        if (!cache.containsKey(assetPath)) {
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(c.getAssets(), assetPath);
            }
            catch (Exception e) {
                LOG.w("Could not get typeface '" + assetPath + "' because " + e.getMessage());
                return null;
            }
            // putIfAbsent keeps whichever typeface another thread stored first, and the read below
            // returns that shared instance.
            cache.putIfAbsent(assetPath, typeface);
        }
        return cache.get(assetPath);
    }

    public static Typeface getTypeface(Context context, String  typeFaceName){
        return get(context, typeFaceName);
    }
}
