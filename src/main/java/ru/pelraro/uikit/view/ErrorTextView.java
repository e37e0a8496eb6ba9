/*
 * Keeps an error flag and, while it is set, adds state_error to the view's drawable state, so
 * state-list drawables and colors can switch to their error look. setError refreshes the drawable
 * state only when the flag actually changes.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.uikit.R;

/**
 * A label that takes its error look from the state_error drawable state while setError(true).
 */
public class ErrorTextView extends TextView {

    private static final int[] ERROR_STATE = {R.attr.state_error};
    private boolean mError = false;

    public ErrorTextView(Context context) {
        this(context, null);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room for the error state.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mError) {
            mergeDrawableStates(state, ERROR_STATE);
        }
        return state;
    }

    public void setError(boolean error) {
        if (error != mError) {
            mError = error;
            refreshDrawableState();
        }
    }
}
