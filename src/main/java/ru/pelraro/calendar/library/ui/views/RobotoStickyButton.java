/*
 * Button that inherits all behaviour from RobotoButton, adding only the two-argument constructor
 * used by XML inflation.
 */
package ru.pelraro.calendar.library.ui.views;

import android.content.Context;
import android.util.AttributeSet;

public class RobotoStickyButton extends RobotoButton {

    public RobotoStickyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
