/*
 * Wraps another PagerAdapter and forwards every call to it. Pager positions are mapped to the
 * wrapped adapter's positions with a modulo, so a fixed set of pages repeats without end. A
 * registered observer passes the wrapped adapter's data changes on, so this adapter's own pager is
 * notified too. Calls that take no position pass straight through unchanged.
 */
package ru.pelraro.calendar.adapter;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Endless paging over a wrapped adapter: the pager sees a very large count, and each position is
 * handed to the wrapped adapter as position % getRealCount(). The pager starts far from 0 (see
 * CalendarVerticalViewPager), so it can page both ways.
 */
public class InfinitePagerAdapter extends PagerAdapter {
    private final PagerAdapter mAdapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        // Without this observer, the pager would keep stale pages after the wrapped adapter
        // reports a change.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // Positions wrap around. With 7 real pages, position 1000 maps to 1000 % 7 = 6.
        return Integer.MAX_VALUE;
    }

    public int getRealCount() {
        return mAdapter.getCount();
    }

    private int toRealPosition(int position) {
        // Throws ArithmeticException when the wrapped adapter is empty, because the divisor is
        // then 0.
        return position % getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return mAdapter.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mAdapter.destroyItem(container, toRealPosition(position), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return mAdapter.isViewFromObject(view, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // The wrapped adapter's answer is passed on without mapping it to a pager position.
        return mAdapter.getItemPosition(object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        mAdapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mAdapter.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mAdapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public Parcelable saveState() {
        // The saved and restored state belongs wholly to the wrapped adapter.
        return mAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        mAdapter.restoreState(state, loader);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mAdapter.getPageTitle(toRealPosition(position));
    }

    @Override
    public float getPageWidth(int position) {
        return mAdapter.getPageWidth(toRealPosition(position));
    }
}
