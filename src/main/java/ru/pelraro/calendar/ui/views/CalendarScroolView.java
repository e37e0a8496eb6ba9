/*
 * A ScrollView that can ignore touches. When observation is on, it reports each scroll change to a
 * listener as top, bottom or in between, and also passes the raw positions to a second listener.
 * The first time the view reaches the bottom after construction or after preventMovingToBottom,
 * the listener hears that the move was prevented instead of a bottom end. Only later arrivals at
 * the bottom are reported as bottom ends.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CalendarScroolView extends ScrollView {
	private OnScrollEndListener mListener;
	private OnScrollTouchListener mScrollTouchListener;
	private OnScrollViewPositionListener mPositionListener;
	private boolean mDisableScrolling;
	/**
	 * The scrollable range: the first child's height minus this view's height, recomputed on each
	 * scroll change.
	 */
	private int mTotalScrollHeigth;
	private int mLastY;
	private int mLastOldY;
	/**
	 * Starts as true, so the first arrival at the bottom is reported as prevented.
	 */
	private boolean mPreventQuickMovingToBottom = true;
	private boolean isNeedToObserveScrolling;

	public CalendarScroolView(Context context) {
		super(context);
	}

	public CalendarScroolView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void disableScrolling(final boolean disable) {
		mDisableScrolling = disable;
	}

	public void preventMovingToBottom() {
		mPreventQuickMovingToBottom = true;
	}

	public void setOnScrollEndListener(final OnScrollEndListener listener) {
		mListener = listener;
	}

	public void setOnScrollTouchListener(final OnScrollTouchListener listener) {
		mScrollTouchListener = listener;
	}

	public void setOnScrollViewPositionListener(final OnScrollViewPositionListener listener) {
		mPositionListener = listener;
	}

	public void setNeedToOnserveScrolling(final boolean needObserve) {
		isNeedToObserveScrolling = needObserve;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// The touch listener is called for each intercepted event, even while scrolling is
		// disabled.
		if (mScrollTouchListener != null) {
			mScrollTouchListener.onScrollTouch();
		}
		if (mDisableScrolling) {
			// Returning false while disabled means the view does not intercept, so events go to
			// the children instead of scrolling.
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (mDisableScrolling) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		// Needs a child at index 0. Example: a 2000 px child in an 800 px view gives 1200, so y
		// equal to 1200 is the bottom.
		mTotalScrollHeigth = getChildAt(0).getHeight() - super.getHeight();
		if (isNeedToObserveScrolling) {
			if (mListener != null) {
				// Reaching the top is also reported when the previous position was negative.
				if (y == 0 || oldY < 0) {
					mListener.onScrollEndAtTop();
				} else if (y > 0 && mTotalScrollHeigth == y) {
					if (!mPreventQuickMovingToBottom) {
						mListener.onScrollEndAtBottom();
					} else {
						mListener.onQuickMovingToBottomPrevented();
						// Clearing the flag means the next arrival at the bottom goes to
						// onScrollEndAtBottom.
						mPreventQuickMovingToBottom = false;
					}
				} else {
					mListener.onScrolling();
				}
			}
			mLastOldY = oldY;
			mLastY = y;
			if (mPositionListener != null) {
				mPositionListener.onScrollPositionChanged(mLastY, mLastOldY, mTotalScrollHeigth);
			}
		}
	}

	public interface OnScrollEndListener {
		void onScrollEndAtTop();

		void onScrollEndAtBottom();

		void onQuickMovingToBottomPrevented();

		void onScrolling();
	}

	public interface OnScrollTouchListener {
		void onScrollTouch();
	}

	public interface OnScrollViewPositionListener {
		void onScrollPositionChanged(final int lastY, final int lastOldY, final int totalHeight);
	}
}
