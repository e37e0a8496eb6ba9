/*
 * A registration autocomplete field that shows an error look through a custom drawable state and
 * hands its validity check to an ICheckable. It filters at any text length and uses its hint as
 * its title.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import ru.pelraro.Authenticator.R;
import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.ICheckable;

public class RegCheckAutoCompleteTextView extends AutoCompleteTextView implements RegViewInterface, CheckEditTextInterface {

	private static final int[] ERROR_STATE = { R.attr.state_error};
	private ICheckable mCheck;
	private boolean mError = false;
	
	public RegCheckAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public RegCheckAutoCompleteTextView(Context context) {
		this(context, null);
	}
	
	public RegCheckAutoCompleteTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);		
	}

	@Override
	public String getTitleText() {
		// Needs a hint, because a null getHint() makes this throw.
		return getHint().toString();
	}
	
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so mergeDrawableStates has room for the error state.
		final int[] state = super.onCreateDrawableState(extraSpace + 1);
		
		if (mError) {
			mergeDrawableStates(state, ERROR_STATE);
		}
		return state;
	}
		
	@Override
	public void setError(boolean error) {
		// Refreshes the drawable state only when the flag actually changes.
		if (error != mError) {
			mError = error;
			refreshDrawableState();
		}
	}

	@Override
	public boolean enoughToFilter() {
		// Always true, so suggestions are filtered even for empty text.
		return true;
	}

	@Override
	public void setOnCheck(ICheckable check) {
		mCheck = check;
	}

	@Override
	public boolean isCheck() {
		return (mCheck != null) ? mCheck.onCheck(this) : false;
	}

}
