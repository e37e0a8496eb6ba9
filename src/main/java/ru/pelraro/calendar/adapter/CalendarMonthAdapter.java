/*
 * Supplies one cell per date for a month grid, each cell a MonthDayView. The constructor finds the
 * month's first and last day from the given Calendar. getView passes the cell both bounds, the
 * date's time, a today flag, the workload for that position and the select listener. setWorkload
 * swaps the per-position values and redraws.
 */
package ru.pelraro.calendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.ui.views.MonthDayView;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class CalendarMonthAdapter extends BaseAdapter {

    private List<Date> mDays;
    private LayoutInflater mInflater;
    /**
     * Scratch values for the cell being bound; getView overwrites them on each call.
     */
    private long mDayTime;
    /**
     * Indexed by position, so it must hold an entry for every date in mDays.
     */
    private int[] mWorkload;
    private static final String PATTERN_DAY = "%2d";
    private MonthDayView.OnDaySelectListener mDaySelectListener;
    private Calendar mCalendar;
    private Date mDate;
    /**
     * The month's last and first day, normalized by DateTimeUtil.getDayInMillis; every cell
     * receives the same two bounds.
     */
    private final long maxDayInMillis;
    private final long minDayInMillis;


    public CalendarMonthAdapter(final Context ctx, final List<Date> days, final Calendar calendar) {
        mInflater = LayoutInflater.from(ctx);
        // Copied, so later changes to the caller's list do not shift positions.
        mDays = new ArrayList<>(days);
        mCalendar = calendar;
        // Read before the calendar is moved, since getCalendarByDay changes its day. The calendar
        // passed in is left on minDay with its time fields zeroed.
        final int maxDay = mCalendar.getActualMaximum(Calendar.DATE);
        final int minDay = mCalendar.getMinimum(Calendar.DATE);

        this.maxDayInMillis = DateTimeUtil.getDayInMillis(getCalendarByDay(maxDay).getTimeInMillis());
        this.minDayInMillis = DateTimeUtil.getDayInMillis(getCalendarByDay(minDay).getTimeInMillis());
    }

    public void setDaySelectListener(MonthDayView.OnDaySelectListener l) {
        mDaySelectListener = l;
    }

    @Override
    public int getCount() {
        return mDays.size();
    }

    @Override
    public Date getItem(int i) {
        return mDays.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View c, final ViewGroup viewGroup) {
        View convertView = c;
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_month_day, null);
            holder.view = (MonthDayView) convertView.findViewById(R.id.custom_day);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        mDate = getItem(position);
        mDayTime = mDate.getTime();
        holder.view.setLastDayOfMonth(maxDayInMillis);
        holder.view.setStartDayOfMonth(minDayInMillis);
        // An exact millisecond match, so today is marked only when the date holds the same value
        // that DateTimeUtil.getTodayInMillis returns.
        if (mDayTime == DateTimeUtil.getTodayInMillis()) {
            holder.view.setToday(true);
        } else {
            holder.view.setToday(false);
        }

        holder.view.setDayTime(mDayTime);
        if (mWorkload != null) {
            holder.view.setDuration(mWorkload[position]);
        } else {
            holder.view.setDuration(0);
        }
        holder.view.setDaySelectListener(mDaySelectListener);
        holder.view.setPositionView(position);
        holder.view.setText(getDayString(mDate.getDate()));
        return convertView;
    }

    private String getDayString(int d) {
        // For example, 5 formats to ' 5' and trims to '5', while 12 stays '12'.
        return String.format(PATTERN_DAY, d).trim();
    }

    /**
     * Changes the shared mCalendar in place and returns it, so each result must be read before the
     * next call.
     */
    private Calendar getCalendarByDay(int day) {
        mCalendar.set(Calendar.DATE, day);
        mCalendar.set(Calendar.HOUR, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        return mCalendar;
    }

    public void setWorkload(int[] workload) {
        mWorkload = workload;
        notifyDataSetChanged();
    }

    /**
     * Holder for month day.
     */
    static class ViewHolder {
        MonthDayView view;
    }
}
