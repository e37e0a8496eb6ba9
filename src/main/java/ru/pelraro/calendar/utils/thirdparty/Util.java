package ru.pelraro.calendar.utils.thirdparty;

import android.util.TypedValue;
import android.view.View;

public final class Util {

    private Util() {
    }

    /**
     * Pixels for dp density-independent pixels on the screen that shows the view.
     */
    public static float dpToPx(View view, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                view.getResources().getDisplayMetrics());
    }
}
