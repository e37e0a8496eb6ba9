/*
 * A vertical pager that takes over a gesture once the finger has moved far enough vertically, and
 * that shifts page indexes by an offset for InfinitePagerAdapter. Interception records the down
 * point, and on each move it compares the distance from that point with fixed pixel thresholds.
 * setCurrentItem adds the offset to every requested index, and setAdapter applies it at once by
 * moving to item 0.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.pelraro.calendar.adapter.InfinitePagerAdapter;

public class CalendarVerticalViewPager extends DirectionalViewPager {

    /**
     * Pixels of vertical travel from the down point after which move events are passed to
     * onTouchEvent.
     */
    private static final int MAX_DISTANCE_Y_TO_PERFORM_CLICK = 15;
    private static final int DISTANCE = 4;
    private float mDeltaY;
    private float mDeltaX;
    private float mDownX;
    private float mDownY;
    private float mEventY;
    private float mEventX;

    public CalendarVerticalViewPager(final Context context) {
        super(context);
    }

    public CalendarVerticalViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mEventX = event.getX();
        mEventY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = mEventX;
                mDownY = mEventY;
                return super.onInterceptTouchEvent(event);
            }
            case MotionEvent.ACTION_MOVE: {
                mDeltaX = Math.abs(mDownX - mEventX);
                mDeltaY = Math.abs(mDownY - mEventY);
                // Passing the move to super.onTouchEvent and returning its result lets the pager
                // claim the gesture from its children.
                if (mDeltaY >= MAX_DISTANCE_Y_TO_PERFORM_CLICK) {
                    return super.onTouchEvent(event);
                } else {
                    return super.onInterceptTouchEvent(event);
                }
            }
            case MotionEvent.ACTION_UP: {
                // The deltas come from the latest move. When both exceed DISTANCE, the up event is
                // also passed to onTouchEvent so the pager can finish the drag, and the normal
                // interception still runs afterwards.
                if (mDeltaX > DISTANCE && mDeltaY > DISTANCE) {
                    super.onTouchEvent(event);
                }
            }
            // falls through
            default:
                return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs an adapter with a count above zero. Example: a real count of 5 gives an offset of
        // 500, so item 2 becomes page 502 when the adapter count is above 2.
        super.setCurrentItem(getOffsetAmount() + (item % getAdapter().getCount()));
    }

    private int getOffsetAmount() {
        int ret = 0;
        if (getAdapter() instanceof InfinitePagerAdapter) {
            final InfinitePagerAdapter infAdapter = (InfinitePagerAdapter)getAdapter();
            ret = infAdapter.getRealCount() * 100;
        }
        return ret;
    }
}
