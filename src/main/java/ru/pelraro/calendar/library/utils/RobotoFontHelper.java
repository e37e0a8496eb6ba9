/*
 * Maps sixteen numeric Roboto style codes to asset paths of the matching font files under the font
 * folder. A caller passes a code to getFontPath and can hand the returned path to a loader such as
 * RobotoFontFactory.getFont, which opens it from the app's assets and caches it by that path. The
 * class keeps no state; everything is static constants and one static lookup.
 */
package ru.pelraro.calendar.library.utils;

/**
 * Набор констант (типы шрифта) и статических методов работы с шрифтами
 */
public class RobotoFontHelper {

    /**
     * Codes run from 0 to 15 with no gaps, and each one has its own case in getFontPath. Adding a
     * style means adding a code, a path constant and a case together; a code without a case
     * silently maps to the regular face.
     */
    public static final int TYPEFACE_BOLD = 0;
    public static final int TYPEFACE_ITALIC = 1;
    public static final int TYPEFACE_LIGHT = 2;
    public static final int TYPEFACE_BOLD_CONDENSED = 3;
    public static final int TYPEFACE_BOLD_CONDENSED_ITALIC = 4;
    public static final int TYPEFACE_BOLD_ITALIC = 5;
    public static final int TYPEFACE_CONDENSED = 6;
    public static final int TYPEFACE_CONDENSED_ITALIC = 7;
    public static final int TYPEFACE_BLACK = 8;
    public static final int TYPEFACE_LIGHT_ITALIC = 9;
    public static final int TYPEFACE_MEDIUM = 10;
    public static final int TYPEFACE_MEDIUM_ITALIC = 11;
    public static final int TYPEFACE_REGULAR = 12;
    public static final int TYPEFACE_THIN = 13;
    public static final int TYPEFACE_THIN_ITALIC = 14;
    public static final int TYPEFACE_BLACK_ITALIC = 15;




    /**
     * Paths are relative to the assets folder, the form Typeface.createFromAsset takes. The font
     * files must exist at exactly these names inside the app's assets for a load to succeed. The
     * case of each name must match too.
     */
    public static final String FONT_TYPEFACE_BOLD = "font/Roboto-Bold.ttf";
    public static final String FONT_TYPEFACE_ITALIC = "font/Roboto-Italic.ttf";
    public static final String FONT_TYPEFACE_LIGHT = "font/Roboto-Light.ttf";
    public static final String FONT_TYPEFACE_BOLD_CONDENSED = "font/Roboto-BoldCondensed.ttf";
    public static final String FONT_TYPEFACE_BOLD_CONDENSED_ITALIC = "font/Roboto-BoldCondensedItalic.ttf";
    public static final String FONT_TYPEFACE_BOLD_ITALIC = "font/Roboto-BoldItalic.ttf";
    public static final String FONT_TYPEFACE_CONDENSED = "font/Roboto-Condensed.ttf";
    public static final String FONT_TYPEFACE_CONDENSED_ITALIC = "font/Roboto-CondensedItalic.ttf";
    public static final String FONT_TYPEFACE_BLACK = "font/Roboto-Black.ttf";
    public static final String FONT_TYPEFACE_LIGHT_ITALIC = "font/Roboto-LightItalic.ttf";
    public static final String FONT_TYPEFACE_MEDIUM = "font/Roboto-Medium.ttf";
    public static final String FONT_TYPEFACE_MEDIUM_ITALIC = "font/Roboto-MediumItalic.ttf";
    public static final String FONT_TYPEFACE_REGULAR = "font/Roboto-Regular.ttf";
    public static final String FONT_TYPEFACE_THIN = "font/Roboto-Thin.ttf";
    public static final String FONT_TYPEFACE_THIN_ITALIC = "font/Roboto-ThinItalic.ttf";
    public static final String FONT_TYPEFACE_BLACK_ITALIC = "font/Roboto-BlackItalic.ttf";


    /**
     * Returns the path for the given code through a direct switch with no computation. For
     * example, 3 yields font/Roboto-BoldCondensed.ttf and 12 yields font/Roboto-Regular.ttf.
     */
    public static String getFontPath(int typeFace){
        switch (typeFace){
            case TYPEFACE_BOLD:
                return FONT_TYPEFACE_BOLD;
            case TYPEFACE_ITALIC:
                return FONT_TYPEFACE_ITALIC;
            case TYPEFACE_LIGHT:
                return FONT_TYPEFACE_LIGHT;
            case TYPEFACE_BOLD_CONDENSED:
                return FONT_TYPEFACE_BOLD_CONDENSED;
            case TYPEFACE_BOLD_CONDENSED_ITALIC:
                return FONT_TYPEFACE_BOLD_CONDENSED_ITALIC;
            case TYPEFACE_BOLD_ITALIC:
                return FONT_TYPEFACE_BOLD_ITALIC;
            case TYPEFACE_CONDENSED:
                return FONT_TYPEFACE_CONDENSED;
            case TYPEFACE_CONDENSED_ITALIC:
                return FONT_TYPEFACE_CONDENSED_ITALIC;
            case TYPEFACE_BLACK:
                return FONT_TYPEFACE_BLACK;
            case TYPEFACE_LIGHT_ITALIC:
                return FONT_TYPEFACE_LIGHT_ITALIC;
            case TYPEFACE_MEDIUM:
                return FONT_TYPEFACE_MEDIUM;
            case TYPEFACE_MEDIUM_ITALIC:
                return FONT_TYPEFACE_MEDIUM_ITALIC;
            case TYPEFACE_REGULAR:
                return FONT_TYPEFACE_REGULAR;
            case TYPEFACE_THIN:
                return FONT_TYPEFACE_THIN;
            case TYPEFACE_THIN_ITALIC:
                return FONT_TYPEFACE_THIN_ITALIC;
            case TYPEFACE_BLACK_ITALIC:
                return FONT_TYPEFACE_BLACK_ITALIC;
            // Any code outside 0 to 15, such as -1 or 16, falls back to the regular face. So the
            // method never returns null, and a caller cannot tell an unknown code from a request
            // for regular.
            default:
                return FONT_TYPEFACE_REGULAR;

        }
    }
}
