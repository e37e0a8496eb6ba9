/*
 * Keeps one month's list of dates for a GridView and rebuilds that list whenever the month is set
 * or paged forward or back. Callers must run init and setCalendar before showMonthPage, the paging
 * callbacks or the date getters, because those fields start out null. Paging only replaces the
 * date list, and the grid shows the new month only after showMonthPage builds a fresh adapter.
 * setWorkload does nothing until that first adapter exists.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.adapter.CalendarMonthAdapter;
import ru.pelraro.calendar.listeners.OnPaginationListener;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class MonthPagePreview implements OnPaginationListener {

    private Calendar mCalendar;
    private GridView mGridView;
    private CalendarMonthAdapter mAdapter;
    private MonthDayView.OnDaySelectListener mListener;
    private Context mContext;
    private List<Date> mDays;

    public MonthPagePreview(Context context, MonthDayView.OnDaySelectListener listener) {
        mListener = listener;
        mContext = context;
    }

    public void init(View outsideView) {
        mGridView = (GridView) outsideView.findViewById(R.id.grid__month);
    }

    public void setCalendar(Calendar calendar) {
        // Cloned so that paging with add below never moves the caller's Calendar.
        mCalendar = (Calendar) calendar.clone();
        mDays = DateTimeUtil.initDaysOfMonth(mCalendar);
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    @Override
    public void onNextPage() {
        // Calendar.add carries into the year, so December plus one month gives January of the next
        // year.
        mCalendar.add(Calendar.MONTH, 1);
        mDays = DateTimeUtil.initDaysOfMonth(mCalendar);
    }

    @Override
    public void onPreviousPage() {
        mCalendar.add(Calendar.MONTH, -1);
        mDays = DateTimeUtil.initDaysOfMonth(mCalendar);
    }

    public void enableGridItems(boolean enable) {
        final int size = mGridView.getCount();
        for (int i = 0; i < size; i++) {
            // getChildAt indexes only attached child views, so positions past them return null and
            // are skipped.
            final View view = mGridView.getChildAt(i);
            if (view != null) {
                view.setEnabled(enable);
            }
        }
    }

    public void showMonthPage() {
        mAdapter = new CalendarMonthAdapter(mContext, mDays, mCalendar);
        mAdapter.setDaySelectListener(mListener);
        mGridView.setAdapter(mAdapter);
    }

    public Date getFromDate() {
        // Getting the first element of an empty list throws an IndexOutOfBoundsException.
        return mDays.get(0);
    }

    public Date getToDate() {
        return mDays.get(mDays.size() - 1);
    }

    public void setWorkload(int[] workLoad) {
        if (mAdapter != null) {
            mAdapter.setWorkload(workLoad);
        }
    }
}
