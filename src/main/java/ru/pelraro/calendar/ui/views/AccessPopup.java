/*
 * Shows an inflated layout in a PopupWindow just below an anchor view. It shifts the popup
 * horizontally to stay on screen and moves an up-arrow so it points at the anchor's center. The
 * layout must be inflated through a non-zero id, in the constructor or in setContentView, before
 * show, because show measures the root view and the arrow found in it. Dismissal and the dismiss
 * listener are passed straight to the PopupWindow.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Attendee;

/**
 * Custom popup-window
 * 
 */
public class AccessPopup {

    private Context mContext;

    private View mRootView;

    /**
     * Services
     */
    private LayoutInflater mInflater;

    private WindowManager mWindowManager;

    /**
     * Helper popup object
     */
    private PopupWindow mPopup;

    /* Private views */
    private ImageView mArrowUp;

    private Attendee.Access mAccess;

    public AccessPopup(Context context) {
        this(context, 0);
    }

    /**
     * A rootViewId of 0 skips inflation, leaving the root view unset until setContentView gets a
     * non-zero id.
     */
    public AccessPopup(Context context, int rootViewId) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mPopup = new PopupWindow(mContext);
        setContentView(rootViewId);
    }

    /**
     * Set content view
     * 
     * @param rootViewId
     *            Optional
     */
    public void setContentView(int rootViewId) {
        if (rootViewId != 0) {
            mRootView = mInflater.inflate(rootViewId, null);
            mArrowUp = (ImageView)mRootView.findViewById(R.id.iv__arrow_up);
        }
    }
    
    /**
     * Show popup window on anchor view
     */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());
        // The root view is measured with unspecified specs while still detached, so popupWidth is
        // its natural width and the arrow's measured width is ready for positionArrow.
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = mRootView.getMeasuredWidth();
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int xPos = anchorRect.left;
        int yPos = anchorRect.bottom;
        // anchor to left
        if ((anchorRect.centerX() < (popupWidth/2))) {
            xPos = 0; 
        } else if (screenWidth - anchorRect.centerX() > (popupWidth/2)) {
            xPos = anchorRect.centerX() - popupWidth/2;
        } else {
            xPos = screenWidth - popupWidth;
        }
        mPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setTouchable(true);
        mPopup.setFocusable(true);
        mPopup.setOutsideTouchable(true);
        // A background drawable is set so that, with outside touch enabled, a tap outside the
        // popup dismisses it.
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        mPopup.setContentView(mRootView);
        // The arrow offset is the anchor's center measured from the popup's left edge; with
        // centerX 1050 and xPos 880, the arrow sits at 170.
        positionArrow(anchorRect.centerX() - xPos);
        mPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
    
    private void positionArrow(int x) {
        int arrowWidth = mArrowUp.getMeasuredWidth();
        ViewGroup.LayoutParams param = mArrowUp.getLayoutParams();
        ((ViewGroup.MarginLayoutParams) param).leftMargin = x - arrowWidth / 2;
    }
    
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mPopup.setOnDismissListener(listener);
    }

    public void dismiss() {
        mPopup.dismiss();
    }
    
    public View getView() {
        return mRootView;
    }

    public void setAccess(Attendee.Access access) {
        mAccess = access;
    }
}
