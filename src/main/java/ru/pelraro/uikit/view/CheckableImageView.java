/*
 * Image view that keeps a checked flag, toggles it on click, reports changes to one listener, and
 * draws an optional overlay drawable whose state follows the flag. A change in setChecked calls
 * refreshDrawableState, which leads to onCreateDrawableState adding state_checked and then
 * drawableStateChanged pushing the new state into the overlay and redrawing. The overlay comes
 * from the checkDrawable attribute and is painted over the image in dispatchDraw.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import ru.pelraro.uikit.R;
import ru.pelraro.util.log.Log;

public class CheckableImageView extends ImageView implements Checkable {

    private static final Log LOG = Log.getLog(CheckableImageView.class);

    /**
     * Set while the listener runs, so a setChecked call made from inside the listener updates
     * state without a nested notification.
     */
    private boolean mBroadcasting;
    private OnCheckChangedListener mCheckedListener;
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked};
    /**
     * Views start checked, so the first toggle unchecks them.
     */
    private boolean mChecked = true;
    private Drawable mCheckedDrawable;

    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    private void init (Context context, AttributeSet attrs) {
        Theme theme = context.getTheme();
        TypedArray t = theme.obtainStyledAttributes(attrs, R.styleable.CheckableImageView, 0, 0);
        try {
            mCheckedDrawable = t.getDrawable(R.styleable.CheckableImageView_checkDrawable);
            if (mCheckedDrawable != null) {
                // Drawing is enabled only when there is an overlay; the callback lets the overlay
                // ask this view to redraw.
                setWillNotDraw(false);
                mCheckedDrawable.setCallback(this);
            }
        } finally {
            // Recycling in finally releases the TypedArray even when reading the drawable throws.
            t.recycle();
        }
    }
    @Override
    public boolean isChecked() { return mChecked; }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
    @Override
    public void setChecked(boolean checked) {
        LOG.d("setChecked " + checked + " " + this);
        // Setting the same value is ignored, so nothing is redrawn and the listener is not called.
        if (mChecked != checked) {
            LOG.d("setChecked inside " + checked + " " + this);
            mChecked = checked;
            refreshDrawableState();
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mCheckedListener != null) {
                    mCheckedListener.onCheckedChanged(mChecked, this);
                }
                mBroadcasting = false;
            }
        }
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means a click listener already sees the new state.
        toggle();
        return super.performClick();
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mCheckedDrawable != null) {
            // Recomputed on every draw to follow size and padding. With width 100 and padding 10
            // on each side, the bounds run from left 10 to right 90.
            mCheckedDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            mCheckedDrawable.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested for state_checked, which mergeDrawableStates fills only when
        // checked.
        int[] result = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            result = mergeDrawableStates(result, CHECKED_STATE);
        }
        return result;
    }
    @Override
    protected void drawableStateChanged() {
        LOG.d("drawableStateChanged" + " " + this);
        super.drawableStateChanged();
        if (mCheckedDrawable != null) {
            // Copies the view's current state, including state_checked, into the overlay and
            // invalidates so its new look is drawn.
            mCheckedDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        super.verifyDrawable(who);
        return true;
    }

    public void setOnCheckedListener(OnCheckChangedListener onCheckedListener) {
        // Only one listener is kept; a new one replaces the old, and null stops notifications.
        mCheckedListener = onCheckedListener;
    }

    public OnCheckChangedListener getOnCheckedListener() {
        return mCheckedListener;
    }

    public interface OnCheckChangedListener {
        /**
         * Receives the new checked value and the view that changed.
         */
        public void onCheckedChanged(boolean isChecked, View view);
    }
}
