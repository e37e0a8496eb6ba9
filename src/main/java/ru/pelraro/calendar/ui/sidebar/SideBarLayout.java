/*
 * Slides a content view aside to reveal a sidebar docked at the left or right edge of this
 * container. Measuring sizes the sidebar to a share of this view's width and records that width,
 * which both layout and the slide animations use as the shift distance. toggleSidebar animates the
 * content. The open or close listener then clears the animation, flips the opened flag and
 * requests layout, so the content's final place comes from onLayout. Every touch goes to a swipe
 * handler, and while the sidebar is open a tap over the content may be intercepted through the
 * SidebarListener.
 */
package ru.pelraro.calendar.ui.sidebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.listeners.SidebarSwipeHandler;

public class SideBarLayout extends ViewGroup {
	/**
	 * Fraction of this view's measured width offered to the sidebar; a 480 px wide layout gives a
	 * 398 px spec after truncation.
	 */
	private static final float PERCENT_WIDTH_SIDEBAR = 0.83f;
	private static final String ERR_NONE_SIDEBAR_VIEW = "Sidebar view not found!";
	private static final String ERR_NONE_CONTENT_VIEW = "Content view not found!";
	private static final int DURATION = 230;
	
	// Layout objects
	private View mSidebar;
	/**
	 * Sidebar width used for layout and for the animation distance; 200 holds only until the first
	 * measure pass replaces it with the sidebar's measured width.
	 */
	private int mDefaultSidebarWidth = 200;
	private View mContent;
	/**
	 * Flipped only when an open or close animation ends, so during the slide it still holds the
	 * previous state.
	 */
	private boolean mOpened;
	
	// Animation
	private Animation mAnimation;
	private OpenListener mOpenListener;
	private CloseListener mCloseListener;
	
	private SidebarListener mListener;
	/**
	 * Set by a DOWN inside the content while open; an UP counts as a tap only if this is still
	 * set.
	 */
	private boolean mPressed = false;
	
	/**
	 * Chooses the docking edge, which decides the sign of every shift in onLayout and
	 * toggleSidebar.
	 */
	private boolean mPlaceLeft = true;
	private SidebarSwipeHandler mSwipeHandler;
	
	// Constructors -------------------------------------------------------------------------------

	public SideBarLayout(Context context) {
		this(context, null);
		init();
	}
	
	public SideBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	// Override public methods --------------------------------------------------------------------

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// Both children are looked up by id here, so the inflated layout must contain them before
		// measure or layout runs.
		mSidebar = findViewById(R.id.layout__sidebar);
		mContent = findViewById(R.id.layout__content);

		mOpenListener = new OpenListener(mSidebar, mContent);
		mCloseListener = new CloseListener(mSidebar, mContent);
	}

	/**
	 * super.onMeasure must run first because it sets this view's measured width, which
	 * measureChild reads to size the sidebar; reading the sidebar's width afterwards keeps layout
	 * and animations in step with its real size.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);
		mDefaultSidebarWidth = (int) mSidebar.getMeasuredWidth();
	}

	/**
	 * The sidebar gets a width spec of 83% of this view's measured width in the parent's mode, and
	 * other children get the parent spec unchanged; the sidebar's own layout params still decide
	 * its final width.
	 */
	@Override
	protected void measureChild(View child, int parentWidthSpec,
			int parentHeightSpec) {
		if (child == mSidebar) {
			final int mode = MeasureSpec.getMode(parentWidthSpec);
			int width = (int) (getMeasuredWidth() * PERCENT_WIDTH_SIDEBAR);
			super.measureChild(child,
					MeasureSpec.makeMeasureSpec(width, mode), parentHeightSpec);
		} else
			super.measureChild(child, parentWidthSpec, parentHeightSpec);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed in this view's own coordinates.
		r -= l;
		b -= t;
		l = 0;
		int sidebarOffsetLeft = l;
		
		// Right docking puts the sidebar flush with the right edge: width 480 and sidebar 398 give
		// a left of 82.
		if (!mPlaceLeft) {
			sidebarOffsetLeft = r - mDefaultSidebarWidth;
		}

		mSidebar.layout(sidebarOffsetLeft, 0,
				sidebarOffsetLeft
						+ mDefaultSidebarWidth, mSidebar
						.getMeasuredHeight());

		// When open, the content keeps its full width but is shifted by the sidebar width, partly
		// off-screen: with the numbers above, left docking lays it out from 398 to 878 and right
		// docking from -398 to 82.
		if (mOpened) {
			if (mPlaceLeft) {
				mContent.layout(l + mDefaultSidebarWidth, 0, r
						+ mDefaultSidebarWidth, b);
			} else {
				mContent.layout(l - mDefaultSidebarWidth, 0, r
						- mDefaultSidebarWidth, b);
			}
		} else {
			mContent.layout(l, 0, r, b);
		}
	}
	
	/**
	 * Every event goes to the swipe handler first. While open, a DOWN followed by an UP strictly
	 * inside the content's bounds asks the listener, and its answer becomes the return value, so
	 * true takes the gesture from the children. A DOWN or UP outside the content drops the pending
	 * press, and when closed this returns false.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean hasListener = false;
		int event = ev.getAction();
		
		mSwipeHandler.processTouchEventToMakeSwipe(ev, isOpening());
			
		if (isOpening() && (event == MotionEvent.ACTION_UP || event == MotionEvent.ACTION_DOWN)) { 
			int coordX = (int) ev.getX();
			int coordY = (int) ev.getY();
			
			if (mContent.getLeft() < coordX && mContent.getRight() > coordX
					&& mContent.getTop() < coordY && mContent.getBottom() > coordY) { 
				
				if (event == MotionEvent.ACTION_DOWN) {
					mPressed = true;
				}
				
				if (mPressed && event == MotionEvent.ACTION_UP && mListener != null) {
					mPressed = false;
					hasListener = mListener.onContentTouchedWhenOpening();
				}
			} else {
				mPressed = false;
			}
		}
		return hasListener;
	}
	
	// Getters / Setters --------------------------------------------------------------------------

	public void setOnSidebarSwipeListener(OnSidebarSwipeListener listener){
		// Passes straight to the swipe handler, which init creates during construction.
		mSwipeHandler.setOnSidebarSwipeListener(listener);
	}
	
	public void setListener(SidebarListener listener) {
		mListener = listener;
	}
	
	public boolean isOpening() {
		return mOpened;
	}

	// Public methods -------------------------------------------------------------------------------------------------
	
	public void toggleSidebar() {
		// ignore the request while the content is still animating
		if (mContent.getAnimation() == null) {
			// The content slides by the sidebar width toward its new place: opening with left
			// docking moves it right, and closing moves it back. The move starts from where
			// onLayout left it, so the opened flag must match the current layout.
			if (mOpened) {
				if (mPlaceLeft) {
					mAnimation = new TranslateAnimation(0.0F, -mDefaultSidebarWidth, 0.0F, 0.0F);
				} else {
					mAnimation = new TranslateAnimation(0.0F, mDefaultSidebarWidth, 0.0F, 0.0F);
				}
				mAnimation.setAnimationListener(mCloseListener);
			} else {
				if (mPlaceLeft) {
					mAnimation = new TranslateAnimation(0.0F, mDefaultSidebarWidth, 0.0F, 0.0F);
				} else {
					mAnimation = new TranslateAnimation(0.0F, -mDefaultSidebarWidth, 0.0F, 0.0F);
				}
				mAnimation.setAnimationListener(mOpenListener);
			}
			// Fill-after holds the content at the end position until the listener clears the
			// animation and the new layout takes over, so it doesn't jump back in between.
			mAnimation.setDuration(DURATION);
			mAnimation.setFillAfter(true);
			mAnimation.setFillEnabled(true);
			mContent.startAnimation(mAnimation);
		}
	}
	
	/**
	 * Toggles only from the closed state; since mOpened changes at animation end, repeated calls
	 * during a slide reach toggleSidebar's animation guard and are ignored.
	 */
	public void openSidebar() {
		if (!mOpened) {
			toggleSidebar();
		}
	}
	
	public void closeSidebar() {
		if (mOpened) {
			toggleSidebar();
		}
	}

	private void init() {
		mSwipeHandler = new SidebarSwipeHandler(getContext());
	}
	
	private class OpenListener implements Animation.AnimationListener {
		private View iSidebar, iContent;

		public OpenListener(View sidebar, View content) {
			iSidebar = sidebar;
			iContent = content;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// The sidebar is shown as the slide begins so it is uncovered while the content moves.
			iSidebar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Clearing the animation also lifts the guard in toggleSidebar, and the flag flip plus
			// requestLayout move the content to its opened layout position before the listener is
			// told.
			iContent.clearAnimation();
			mOpened = !mOpened;
			requestLayout();

			if (mListener != null) {
				mListener.onSidebarOpened();
			}
		}
	}

	private class CloseListener implements Animation.AnimationListener {
		private View iSidebar, iContent;

		public CloseListener(View sidebar, View content) {
			iSidebar = sidebar;
			iContent = content;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			iContent.clearAnimation();
			// The sidebar is hidden only after the content has slid back over it.
			iSidebar.setVisibility(View.INVISIBLE);
			mOpened = !mOpened;
			requestLayout();

			if (mListener != null) {
				mListener.onSidebarClosed();
			}
		}
	}
	
	/**
	 * Callbacks handed to SidebarSwipeHandler through setOnSidebarSwipeListener.
	 */
	public interface OnSidebarSwipeListener{
		public void onSidebarOpenedAfterSwiping();
		public void onSidebarClosedAfterSwiping();
		public void onSidebarSwipeActivated();
	}
	
}
