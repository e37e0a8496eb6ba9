/*
 * Lazily creates one shared instance that loads Typefaces from the app's assets. Each loaded
 * Typeface is kept in a map keyed by asset path, so later requests for the same path reuse the
 * same object instead of reading the file again.
 */
package ru.pelraro.calendar.library.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Фабрика шрифтов Roboto.
 * Загруженные из assets шрифты кэшируются в {@link #mTypefacesMap} по пути к файлу шрифта.
 */
public class RobotoFontFactory {

    /**
     * These codes equal the matching TYPEFACE_ codes in RobotoFontHelper (bold 0, light 2, bold
     * condensed 3, medium 10, regular 12, thin 13), so they can be passed to its getFontPath.
     */
    public static final int FONT_CODE_BOLD = 0;
    public static final int FONT_CODE_BOLD_CONDENSED = 3;
    public static final int FONT_CODE_LIGHT = 2;
    public static final int FONT_CODE_MEDIUM = 10;
    public static final int FONT_CODE_REGULAR = 12;
    public static final int FONT_CODE_THIN = 13;

    private final HashMap<String,  Typeface> mTypefacesMap;
    private static RobotoFontFactory mInstance;

    private RobotoFontFactory() {
        mTypefacesMap = new HashMap<>();
    }

    /**
     * Created on the first call; later calls return the same instance and therefore share its
     * cache.
     */
    public static RobotoFontFactory getInstance() {
        if (null == mInstance) {
            mInstance = new RobotoFontFactory();
        }

        return mInstance;
    }

    /**
     * On a miss the font is read from assets once and stored, so the map grows by one entry per
     * distinct path.
     */
    public Typeface getFont(Context context, String fontName) {
        Typeface tempTypeface = mTypefacesMap.get(fontName);

        if (null == tempTypeface) {
            tempTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
            mTypefacesMap.put(fontName, tempTypeface);
        }

        return tempTypeface;
    }

}
