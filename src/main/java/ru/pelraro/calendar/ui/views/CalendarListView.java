/*
 * A ListView that can freeze user scrolling and tells a listener whether the user is actively
 * scrolling. While disabled, move events are dropped in dispatch, interception always returns
 * true, and the touch listener it registers on itself consumes every event. While enabled, each
 * down or move is reported as active scrolling, except after enableRequiredActionDown, which makes
 * the reports inactive until the next down clears the flag.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class CalendarListView extends ListView implements View.OnTouchListener {
    private OnListViewUserScrollListener mUserScrollListener;
    /**
     * Set by enableRequiredActionDown and cleared by each ACTION_DOWN seen in interception or in
     * onTouch.
     */
    private boolean requiredActionDown;

    private boolean mDisabledScrolling;

    public CalendarListView(final Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public CalendarListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public void disableScrolling(final boolean disable) {
        mDisabledScrolling = disable;
    }

    public void setOnListViewUserScrollListener(final OnListViewUserScrollListener listener) {
        mUserScrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only move events are dropped here; down and up events still reach the list while
        // scrolling is disabled.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && mDisabledScrolling) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event){
        if (mDisabledScrolling) {
            return true;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The flag is cleared before notifying, so the report for this down is already
                    // active.
                    requiredActionDown = false;
                    notifyActiveScrolling();
                    break;
            }
            return super.onInterceptTouchEvent(event);
        }
    }

    public void enableRequiredActionDown() {
        requiredActionDown = true;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (mDisabledScrolling) {
            return true;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    requiredActionDown = false;
                    notifyActiveScrolling();
                    break;
                case MotionEvent.ACTION_MOVE:
                    notifyActiveScrolling();
                    break;
            }
            // Returning false leaves the gesture to ListView's own touch handling; this listener
            // only observes it.
            return false;
        }
    }

    private void notifyActiveScrolling() {
        if (mUserScrollListener != null) {
            if (!requiredActionDown && !mDisabledScrolling) {
                mUserScrollListener.onUserScroll(true);
            } else {
                mUserScrollListener.onUserScroll(false);
            }
        }
    }

    public interface OnListViewUserScrollListener {
        public void onUserScroll(final boolean active);
    }
}
