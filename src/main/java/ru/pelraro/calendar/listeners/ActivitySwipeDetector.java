/*
 * Turns a touch gesture into one of four swipe callbacks by storing where the finger went down and
 * comparing it with where it lifted. Horizontal movement is tested first, so a diagonal swipe past
 * the threshold on both axes counts as horizontal only. The callbacks only log and are public, so
 * a subclass can override them.
 */
package ru.pelraro.calendar.listeners;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import ru.pelraro.calendar.utils.log.L;

/**
 * A class to analyze user swipe.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {

    /**
     * The distance is in raw pixels from MotionEvent coordinates, and a move must exceed it:
     * exactly 100 does not count.
     */
    static final int MIN_DISTANCE = 100;
    private Activity activity;
    private float downX, downY, upX, upY;

    public ActivitySwipeDetector(Activity activityIn) {
        this.activity = activityIn;
    }

    public void onRightToLeftSwipe() {
        L.verbose("Swipe. RightToLeftSwipe!");
    }

    public void onLeftToRightSwipe() {
        L.verbose("Swipe. LeftToRightSwipe!");
    }

    public void onTopToBottomSwipe() {
        L.verbose("Swipe. onTopToBottomSwipe!");
    }

    public void onBottomToTopSwipe() {
        L.verbose("Swipe. onBottomToTopSwipe!");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for ACTION_DOWN keeps the view sending the rest of the gesture, including
        // ACTION_UP, to this listener.
        boolean eventConsumed = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are down minus up. A finger moving from x=300 to x=150 gives deltaX=150,
                // which is a right-to-left swipe.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        this.onLeftToRightSwipe();
                        break;
                    }
                    if (deltaX > 0) {
                        this.onRightToLeftSwipe();
                        break;
                    }
                }
                // vertical swipe detection
                if (Math.abs(deltaY) > MIN_DISTANCE) {
                    // top or down
                    if (deltaY < 0) {
                        this.onTopToBottomSwipe();
                        break;
                    }
                    if (deltaY > 0) {
                        this.onBottomToTopSwipe();
                    }
                    break;
                }
                // Reached when neither axis moved more than 100 pixels, so the UP event is
                // reported as not consumed.
                eventConsumed = false;
                break;
            }

            // MOVE and every other action pass through unconsumed.
            default:
                eventConsumed = false;
                break;
        }
        return eventConsumed;
    }

}
