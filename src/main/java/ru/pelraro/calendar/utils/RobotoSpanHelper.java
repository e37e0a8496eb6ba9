/*
 * Builds text spans that pair a Roboto font from the shared font factory with a color, and appends
 * text styled this way to a SpannableStringBuilder.
 */
package ru.pelraro.calendar.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import ru.pelraro.calendar.library.utils.RobotoColoredTypefaceSpan;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class RobotoSpanHelper {

    private RobotoSpanHelper() {
    }

    /**
     * color is a resource id resolved through the context's resources, not an ARGB value; font is
     * a code that RobotoFontHelper maps to a font path.
     */
    public static RobotoColoredTypefaceSpan getRobotoSpan(int font, Context context, int color) {
        int checkedColor = context.getResources().getColor(color);
        RobotoColoredTypefaceSpan span = new RobotoColoredTypefaceSpan("", RobotoFontFactory.getInstance().getFont(context,
                RobotoFontHelper.getFontPath(font)), checkedColor);
        return span;
    }

    /**
     * Empty text adds nothing. Otherwise the span covers exactly the appended text: a builder of
     * length 2 plus "there" gets a span from 2 to 7, and later appends stay unstyled.
     */
    public static SpannableStringBuilder appendSpan(final Context context, final SpannableStringBuilder sb, final String text, final int font,
            int color) {
        int start = sb.length();
        int end = start + text.length();

        if (start != end) {
            sb.append(text);
            sb.setSpan(getRobotoSpan(font, context, color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    public static SpannableStringBuilder appendSpan(final Context context, final SpannableStringBuilder sb, final String text, final int font) {
        return appendSpan(context, sb, text, font, android.R.color.black);
    }

}
