/*
 * LinearLayout that carries a highlighted flag and reports it as an extra drawable state, so
 * selector backgrounds of the layout can react to it.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.pelraro.uikit.R;

public class HightLightedLayout extends LinearLayout {

    private boolean mHightlighted = false;

    public HightLightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HightLightedLayout(Context context) {
        this(context, null);
    }

    public void hightlight(boolean highlighted) {
        // refreshDrawableState runs only on a real change; it makes onCreateDrawableState add the
        // highlighted state when the flag is set.
        if (mHightlighted != highlighted) {
            mHightlighted = highlighted;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mHightlighted) {
            mergeDrawableStates(drawableState, new int[] {
                R.attr.hightlighted
            });
        }
        return drawableState;
    }
}
