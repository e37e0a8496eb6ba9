/*
 * Gates both touch hooks of ViewPager on a single flag.
 */
package ru.pelraro.calendar.library.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by finger can be turned off (setSwipe(false)); setCurrentItem still
 * works then.
 */
public class CalendarViewPager extends ViewPager {
    /**
     * Defaults to true, so the pager behaves like a plain ViewPager until setSwipe(false) is
     * called.
     */
    private boolean mSwipe = true;

    public CalendarViewPager(Context context) {
        super(context);
    }

    public CalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipe(boolean swipe) {
        mSwipe = swipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the flag is off, the pager never intercepts, so its children get every touch, and
        // it reports its own touches as not handled.
        return mSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipe && super.onTouchEvent(ev);
    }
}
