package ru.pelraro.calendar.library.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A Roboto text view that ends text longer than its lines (android:maxLines) with an ellipsis.
 */
public class EllipsizingTextView extends RobotoTextView {

    public EllipsizingTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
