/*
 * Stand-in for the third-party android.support.v4.view.DirectionalViewPager, which no repository
 * serves: a small working replacement written for this project. It is a support ViewPager that
 * pages horizontally by default and vertically after setOrientation(VERTICAL): a page transformer
 * stacks the pages top to bottom, and touch events reach ViewPager with their axes swapped.
 * Only the members the app calls are here.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DirectionalViewPager extends ViewPager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mOrientation = HORIZONTAL;

    public DirectionalViewPager(Context context) {
        super(context);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("Only HORIZONTAL and VERTICAL are valid orientations.");
        }
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        if (orientation == VERTICAL) {
            setPageTransformer(true, new VerticalPageTransformer());
            setOverScrollMode(OVER_SCROLL_NEVER);
        } else {
            setPageTransformer(false, null);
            setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        }
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mOrientation == HORIZONTAL) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOrientation == HORIZONTAL) {
            return super.onTouchEvent(ev);
        }
        boolean handled = super.onTouchEvent(swapXY(ev));
        swapXY(ev);
        return handled;
    }

    /**
     * Maps a vertical move onto the horizontal axis ViewPager pages along, and back when called
     * again on the same event.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            float newX = (ev.getY() / height) * width;
            float newY = (ev.getX() / width) * height;
            ev.setLocation(newX, newY);
        }
        return ev;
    }

    /**
     * Cancels the horizontal slide of each page and moves it vertically instead: position -1 is
     * the page above, 1 the page below.
     */
    private static class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    }
}
