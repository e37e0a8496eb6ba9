package ru.pelraro.calendar.listeners;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.ui.sidebar.SideBarLayout;
import ru.pelraro.calendar.utils.OSSystemHelper;

/**
 * Helper to handle touch event and create swipe motion in {@link ru.pelraro.calendar.ui.sidebar.SideBarLayout}.
 */
public final class SidebarSwipeHandler {
    private Resources mRes;

    /**
     * Min distance between start point and current position of cursor.
     * <p>Need to avoid confusing with click and scroll.
     */
    private final int mMinDistanceForMakeSwipe;
    /**
     * Edge interval of width within which a swipe may start.
     */
    private final int mIntervalForAllowSwipe;
    /**
     * Height of the top area (actionbar) in which a swipe may open the sidebar.
     */
    private final int mActionbarHeigth;

    private final int mDisplayWidth;

    /**
     * X of ACTION_DOWN, or -1 when the gesture started outside the allowed area and must not move
     * the sidebar.
     */
    private float mStartPosition;

    private SideBarLayout.OnSidebarSwipeListener mSwipeListener;

    public SidebarSwipeHandler(Context context) {
        mRes = context.getResources();

        mMinDistanceForMakeSwipe = mRes.getDimensionPixelSize(R.dimen.min_distance_for_swipe);
        mIntervalForAllowSwipe = mRes.getDimensionPixelSize(R.dimen.min_interval_to_allow_swipe);
        mActionbarHeigth = mRes.getDimensionPixelSize(R.dimen.height_actionbar);

        // Read once in the constructor, so the edge check on an open sidebar keeps this width
        // after the display changes.
        mDisplayWidth = OSSystemHelper.getDisplayWidth(context);
    }

    /**
     * Set listener for need to update layout params.
     */
    public void setOnSidebarSwipeListener(SideBarLayout.OnSidebarSwipeListener listener) {
        mSwipeListener = listener;
    }

    /**
     * Push your {@link android.view.MotionEvent} for process.
     *
     * @param e             Events produced by touch event
     * @param isOpenSidebar Is open sidebar or not.
     */
    public void processTouchEventToMakeSwipe(MotionEvent e,
                                             boolean isOpenSidebar) {
        final int action = e.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Eligibility is decided once per gesture here; ACTION_MOVE only checks distance
                // afterwards.
                mStartPosition = e.getX();

                if (isOpenSidebar) {
                    // With the sidebar open, the touch must start within mIntervalForAllowSwipe of
                    // the right display edge, e.g. width 1080 and interval 60 accept x from 1020.
                    if (mDisplayWidth - mStartPosition > mIntervalForAllowSwipe) mStartPosition = -1;
                } else {
                    // With the sidebar closed, touches inside the action bar band may start
                    // anywhere; below it they must start within mIntervalForAllowSwipe of the left
                    // edge.
                    if (e.getY() > mActionbarHeigth) {
                        if (mStartPosition > mIntervalForAllowSwipe) mStartPosition = -1;
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:

                if (isOpenSidebar) {
                    if (mStartPosition == -1) break;
                    // Closing needs a leftward move of at least mMinDistanceForMakeSwipe; this
                    // fires again on every later move past that distance.
                    if (mStartPosition - e.getX() >= mMinDistanceForMakeSwipe) {
                        if (mSwipeListener != null) mSwipeListener.onSidebarClosedAfterSwiping();

                        notifyAboutSwipeSidebar();
                    }
                } else {
                    // Opening is recognized only while the pointer stays within the action bar
                    // height.
                    if (e.getY() < mActionbarHeigth) {
                        if (mStartPosition == -1) break;
                        // Opening needs a rightward move of at least mMinDistanceForMakeSwipe from
                        // the start point.
                        if (e.getX() - mStartPosition >= mMinDistanceForMakeSwipe) {
                            if (mSwipeListener != null) mSwipeListener.onSidebarOpenedAfterSwiping();

                            notifyAboutSwipeSidebar();
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resets the start point when the gesture ends or is cancelled.
                mStartPosition = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Sent after the open or close callback, so listeners get the direction first.
     */
    private void notifyAboutSwipeSidebar() {
        if (mSwipeListener != null) mSwipeListener.onSidebarSwipeActivated();
    }
}
