/*
 * Radio button that loads a typeface chosen by an integer code and paints divider-coloured border
 * lines around itself. The constructor reads the code from the first attribute of the
 * RobotoTextView styleable and resolves it to a font path and then a Typeface through the shared
 * font factory. It then sets up the border paint. All four border flags are false until
 * setIsLastButton is called, so no border is drawn before that. Borders are painted before
 * super.onDraw, so the button's own text and drawable land on top of them.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;

public class RobotoRadioButton extends RadioButton {

	private boolean isLastButton;
	private boolean needDrawLeftBorder;
	private boolean needDrawTopBorder;
	private boolean needDrawRightBorder;
	private boolean needDrawBottomBorder;
	private Paint mBorderPaint;

	public RobotoRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Font loading is skipped in the layout editor preview, but the border paint is still set
		// up.
		if (!isInEditMode()) {
			int typefaceCode = 0;
			final TypedArray a = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.RobotoTextView, 0, 0);

			try {
				typefaceCode = a.getInteger(0, 0);
			} finally {
				// Recycled in finally so the TypedArray is released even if reading it throws.
				a.recycle();
			}
			final String font = RobotoFontHelper.getFontPath(typefaceCode);
			final Typeface tf = RobotoFontFactory.getInstance().getFont(
					getContext(), font);
			setTypeface(tf);
		}
		init();
	}

	public void setTypeface(int typefaceCode) {
		final String font = RobotoFontHelper.getFontPath(typefaceCode);
		final Typeface tf = RobotoFontFactory.getInstance().getFont(
				getContext(), font);
		setTypeface(tf);
	}

	public void setIsLastButton(boolean isLastButton) {
		this.isLastButton = isLastButton;
		// Every button gets left, top and bottom lines, but only the last one gets a right line.
		// In a row of these buttons, each shared edge is therefore drawn once, by the left border
		// of the button to its right.
		if (this.isLastButton) {
			needDrawRightBorder = true;
		} else {
			needDrawRightBorder = false;
		}
		needDrawLeftBorder = true;
		needDrawTopBorder = true;
		needDrawBottomBorder = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (needDrawRightBorder) {
			drawRightBorder(canvas);
		}
		if (needDrawBottomBorder) {
			drawBottomBorder(canvas);
		}
		if (needDrawTopBorder) {
			drawTopBorder(canvas);
		}
		if (needDrawLeftBorder) {
			drawLeftBorder(canvas);
		}
		canvas.save();
		super.onDraw(canvas);
		canvas.restore();
	}

	private void init() {
		// Clears the will-not-draw flag so that onDraw runs for the border lines.
		setWillNotDraw(false);
		final Resources res = getResources();
		final int borderWidth = res
				.getDimensionPixelSize(R.dimen.width_divider);
		mBorderPaint = new Paint();
		mBorderPaint.setColor(res.getColor(R.color.divider));
		mBorderPaint.setStrokeWidth(borderWidth);
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	private void drawRightBorder(Canvas canvas) {
		canvas.drawLine(getMeasuredWidth(), 0, getMeasuredWidth(),
				getMeasuredHeight(), mBorderPaint);
	}

	private void drawBottomBorder(Canvas canvas) {
		canvas.drawLine(0, getMeasuredHeight(), getMeasuredWidth(),
				getMeasuredHeight(), mBorderPaint);
	}
	
	private void drawTopBorder(Canvas canvas) {
		canvas.drawLine(0, 0, getMeasuredWidth(), 0, mBorderPaint);
	}
	
	private void drawLeftBorder(Canvas canvas) {
		canvas.drawLine(0, 0, 0, getMeasuredHeight(), mBorderPaint);
	}
}
