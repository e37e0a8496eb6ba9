/*
 * A status panel that builds its own children and shows either a centred spinner with a title
 * below it or an action button. init creates the three children in code with fixed ids that the
 * RelativeLayout rules refer to: the title sits below the spinner and the button below the title,
 * each centred horizontally with the same top margin. showProgress, setTitle and showButton switch
 * which children are visible, and hideProgress hides the whole panel. initButton only supplies the
 * button's label and click listener, so it should be called before showButton.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ru.pelraro.calendar.library.ui.views.RobotoButton;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;

public class CalendarProgressBarView extends RelativeLayout {

	/**
	 * These fixed ids let the BELOW rules point to sibling views; they do not come from resources.
	 */
	private static final int ID_PROGRESS_BAR = 100000001;
	private static final int ID_TITLE = 100000002;
	private static final int ID_BUTTON = 100000003;
	/**
	 * Both sizes are in dp and are converted to pixels in init.
	 */
	private static final int TEXT_SIZE_INT = 15;
	private static final int MARGIN_TOP = 12;

	private int mProgressBarStyle;
	private ProgressBar mProgressBar;
	private RobotoTextView mTitleTv;
	private RobotoButton mActionBtn;
	private String mTitleText;
	private String mTitleButton;

	public CalendarProgressBarView(Context context) {
		super(context);
		init();
	}

	public CalendarProgressBarView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	/**
	 * Also makes the panel visible again after hideProgress.
	 */
	public void showProgress() {
		setVisibility(VISIBLE);
		mProgressBar.setVisibility(VISIBLE);
		mTitleTv.setVisibility(VISIBLE);
		mActionBtn.setVisibility(GONE);
	}

	public void hideProgress() {
		setVisibility(GONE);
	}

	/**
	 * The spinner is left as it is, so it keeps whatever visibility it had before.
	 */
	public void setTitle(String text) {
		mTitleText = text;
		mTitleTv.setText(mTitleText);
		mTitleTv.setVisibility(VISIBLE);
		mActionBtn.setVisibility(GONE);
	}

	public void initButton(String text, View.OnClickListener l) {
		mTitleButton = text;
		mActionBtn.setText(mTitleButton);
		mActionBtn.setOnClickListener(l);
	}

	public void showButton() {
		mProgressBar.setVisibility(GONE);
		mTitleTv.setVisibility(GONE);
		mActionBtn.setVisibility(VISIBLE);
	}

	private void init() {
		mProgressBarStyle = android.R.attr.progressBarStyle;
		mProgressBar = new ProgressBar(getContext(), null, mProgressBarStyle);
		mProgressBar.setId(ID_PROGRESS_BAR);
		final RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		mProgressBar.setLayoutParams(progressParams);
		addView(mProgressBar);
		// applyDimension converts dp to pixels for the screen density. At density 2.0, 15 dp gives
		// 30 px text and 12 dp gives a 24 px margin. The text size is then set with
		// COMPLEX_UNIT_PX so it is not scaled a second time.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				TEXT_SIZE_INT, getResources().getDisplayMetrics());
		float marginTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				MARGIN_TOP, getResources().getDisplayMetrics());
		mTitleTv = new RobotoTextView(getContext());
		mTitleTv.setId(ID_TITLE);
		mTitleTv.setTextColor(Color.BLACK);
		mTitleTv.setTypeface(12);
		mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.BELOW, ID_PROGRESS_BAR);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		titleParams.setMargins(0, (int) marginTop, 0, 0);
		mTitleTv.setLayoutParams(titleParams);
		// Stays hidden until showProgress or setTitle.
		mTitleTv.setVisibility(GONE);
		addView(mTitleTv);
		mActionBtn = new RobotoButton(getContext());
		mActionBtn.setId(ID_BUTTON);
		mActionBtn.setTypeface(12);
		mActionBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Stays hidden until showButton.
		mActionBtn.setVisibility(GONE);
		final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.BELOW, ID_TITLE);
		buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		buttonParams.setMargins(0, (int) marginTop, 0, 0);
		mActionBtn.setLayoutParams(buttonParams);
		addView(mActionBtn);
	}
}
