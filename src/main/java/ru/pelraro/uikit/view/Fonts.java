package ru.pelraro.uikit.view;

/**
 * Fonts of the font, hintFont and defaultFont attributes; the attribute value is the ordinal and
 * the file is assets/fonts/<getFont()>.ttf.
 */
public enum Fonts {
    ROBOTO_LIGHT("Roboto-Light"),
    ROBOTO_REGULAR("Roboto-Regular"),
    ROBOTO_MEDIUM("Roboto-Medium"),
    ROBOTO_BOLD("Roboto-Bold");

    private final String mFont;

    Fonts(String font) {
        mFont = font;
    }

    public String getFont() {
        return mFont;
    }
}
