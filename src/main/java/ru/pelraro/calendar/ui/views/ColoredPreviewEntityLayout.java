/*
 * A LinearLayout whose only added behaviour is drawTemporaryEntity, which replaces its background
 * with the invitation border drawable.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.pelraro.calendar.R;

public class ColoredPreviewEntityLayout extends LinearLayout {

	public ColoredPreviewEntityLayout(Context context) {
		super(context);
	}

	public ColoredPreviewEntityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawTemporaryEntity() {
		setBackgroundResource(R.drawable.bg__invitation_border);
	}
}
