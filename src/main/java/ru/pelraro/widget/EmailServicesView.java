/*
 * A mail-service list whose row count is capped to what fits its height. Any adapter set on it is
 * wrapped in EmailServicesAdapterWrapper. Each measure pass divides the inner height by the row
 * height, pushes the result into that wrapper, and refreshes it. Row height and the maximum count
 * come from XML attributes, defaulting to 64 scaled by screen dpi and to 6.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.pelraro.Authenticator.R;

public class EmailServicesView extends ListView {
    private static final int DEFAULT_HEIGHT = 64;
    private static final int DEFAULT_SERVICES_COUNT = 6;

    private int mMaxServicesCount;
    private int mServiceHeight;
    /**
     * Zero until the first measure, so a wrapper created before then falls back to the wrapped
     * count, capped at the maximum.
     */
    private int mAvailableServicesCount;

    public EmailServicesView(Context context) {
        this(context, null);
    }

    public EmailServicesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmailServicesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray attr = null;
        try {
            attr = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.EmailServicesView,
                    defStyle, 0);
            mServiceHeight = attr.getDimensionPixelSize(R.styleable.EmailServicesView_serviceHeight, calcItemDefaultHeight());
            mMaxServicesCount = attr.getInt(R.styleable.EmailServicesView_maxServicesCount, DEFAULT_SERVICES_COUNT);
        } finally {
            if (attr != null) {
                // A TypedArray must be recycled after use, and the finally block does so even if
                // reading an attribute fails.
                attr.recycle();
            }
        }
    }

    private int calcItemDefaultHeight() {
        // Scales by horizontal physical dpi over 160. For example, an xdpi of 320 gives 64 × 2 =
        // 128 px.
        return Math.round(DEFAULT_HEIGHT * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_MEDIUM));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The wrapper takes the counts current at this moment, and later changes reach it only
        // through onMeasure.
        super.setAdapter(new EmailServicesAdapterWrapper(adapter, mAvailableServicesCount, mMaxServicesCount));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getHeight is the size from the last layout, not the one just measured. A height of 400,
        // padding of 16 top and bottom, and a row height of 64 give 368 / 64 = 5 rows.
        mAvailableServicesCount = (getHeight() - getPaddingTop() - getPaddingBottom()) / mServiceHeight;
        // An adapter must already be set through setAdapter, because the getter casts getAdapter
        // to the wrapper.
        getAdapterWrapper().refreshAvailableServicesCount(mAvailableServicesCount);
        getAdapterWrapper().notifyDataSetChanged();
    }

    @Override
    public int getSolidColor() {
        return getResources().getColor(R.color.transcendent_white);
    }

    private EmailServicesAdapterWrapper getAdapterWrapper() {
        return (EmailServicesAdapterWrapper) getAdapter();
    }
}
