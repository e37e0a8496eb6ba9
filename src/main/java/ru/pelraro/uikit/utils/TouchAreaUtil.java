/*
 * Enlarges the tappable region of a view by installing a TouchDelegate on its parent, built inside
 * a Runnable posted to that parent. The view must already have a parent, since the parent is read
 * straight away.
 */
package ru.pelraro.uikit.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public abstract class TouchAreaUtil {

    public static void expandTouchArea(final View view, float padding) {
        // The float is truncated, so 10.7 becomes 10 on every side.
        expandTouchArea(view, (int) padding, (int) padding, (int) padding, (int) padding);
    }

    public static void expandTouchArea(final View view, final int leftPadding, final int rightPadding,
                                       final int topPadding, final int bottomPadding) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            public void run() {
                // Post in the parent's message queue to make sure the parent lays out its children before we call getHitRect()
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.top -= topPadding;
                rect.left -= leftPadding;
                rect.right += rightPadding;
                rect.bottom += bottomPadding;
                // A parent holds one delegate, so expanding a second child of the same parent
                // replaces the first. Example: hit rect 0,0,50,50 with padding 10 becomes
                // -10,-10,60,60.
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }
}
