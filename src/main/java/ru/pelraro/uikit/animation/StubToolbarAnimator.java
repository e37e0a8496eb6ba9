/*
 * Variant of the toolbar animator that keeps the top toolbar still and animates only registered
 * bottom-bar actions; the inherited toolbar slide is never played.
 */
package ru.pelraro.uikit.animation;

import android.view.View;

public class StubToolbarAnimator extends ToolBarAnimatorImpl {

    protected StubToolbarAnimator(View rootView, View toolbarLayout, int animationDuration) {
        super(rootView, toolbarLayout, animationDuration);
    }

    @Override
    protected boolean useTopBarAnimation() {
        return false;
    }

    @Override
    protected boolean useBottomBarAnimation() {
        return true;
    }

}
