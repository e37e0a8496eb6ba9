/*
 * Mirrors a ViewPager as a row of tab views. setAdapter and setViewPager may come in either order;
 * the tabs are built once both are set and rebuilt on each later call. The view registers itself
 * as the pager's listener, keeps the selected tab in step with onPageSelected, and forwards every
 * page event to its own listener.
 */
package ru.pelraro.calendar.library.ui.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ru.pelraro.calendar.R;

/**
 * A row of tabs, one per page of a ViewPager, taken from a TabsAdapter. The tab of the current
 * page is selected; a click on a tab moves the pager to its page. Page changes are passed on to
 * the listener of setOnPageChangeListener. Dividers between the tabs come from CalendarTabs
 * indices 0-3 (colour, top and bottom margin, drawable).
 */
public class CalendarTabView extends LinearLayout implements ViewPager.OnPageChangeListener {

    private TabsAdapter mAdapter;
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    private int mDividerColor;
    private int mDividerMarginTop;
    private int mDividerMarginBottom;
    private Drawable mDividerDrawable;

    public CalendarTabView(Context context) {
        this(context, null);
    }

    public CalendarTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarTabs);
        // Unset attributes give a colour of 0, which is fully transparent, and margins of 0. An
        // unset drawable is null, so createDivider falls back to the colour.
        mDividerColor = a.getColor(0, 0);
        mDividerMarginTop = a.getDimensionPixelSize(1, 0);
        mDividerMarginBottom = a.getDimensionPixelSize(2, 0);
        mDividerDrawable = a.getDrawable(3);
        a.recycle();
    }

    public void setAdapter(TabsAdapter adapter) {
        mAdapter = adapter;
        if (mPager != null) {
            initTabs();
        }
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // This replaces any listener already on the pager, so other code must listen through
        // setOnPageChangeListener here.
        mPager.setOnPageChangeListener(this);
        if (mAdapter != null) {
            initTabs();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    private void initTabs() {
        // Clears old tabs and dividers so that a rebuild does not add them twice.
        removeAllViews();
        if (mPager.getAdapter() == null) {
            return;
        }
        // The count comes from the pager's adapter, so the TabsAdapter must supply a view for each
        // of its positions.
        int count = mPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Adds one divider before each tab except the first: 3 pages give tab, divider, tab,
            // divider, tab.
            if (i > 0) {
                addView(createDivider());
            }
            final int position = i;
            View tab = mAdapter.getView(i);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // A width of 0 with a weight of 1 gives each tab an equal share of the row.
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            lp.gravity = Gravity.CENTER;
            addView(tab, lp);
        }
        selectTab(mPager.getCurrentItem());
    }

    private View createDivider() {
        View divider = new View(getContext());
        // Dividers are 1 pixel wide and as tall as the row, less their margins.
        LayoutParams lp = new LayoutParams(1, LayoutParams.MATCH_PARENT);
        lp.setMargins(0, mDividerMarginTop, 0, mDividerMarginBottom);
        divider.setLayoutParams(lp);
        if (mDividerDrawable != null) {
            divider.setBackgroundDrawable(mDividerDrawable);
        } else {
            divider.setBackgroundColor(mDividerColor);
        }
        return divider;
    }

    /**
     * Tabs sit at the even child indices, dividers between them.
     */
    private void selectTab(int position) {
        // Example: 5 children are visited at 0, 2 and 4 as tabs 0, 1 and 2. Any other child added
        // to this view would break the pairing.
        for (int i = 0, tab = 0; i < getChildCount(); i += 2, tab++) {
            getChildAt(i).setSelected(tab == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tab is marked before the listener runs, so the listener sees the new selection.
        selectTab(position);
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
