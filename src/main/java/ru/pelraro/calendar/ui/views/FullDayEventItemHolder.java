/*
 * Builds and fills one row of a full-day event list. createView inflates the row layout, caches
 * its child views, and reads the strings, colors and start of today that later binds need.
 * bindView then writes one Event's summary, end-date label, recurrence icon and group border into
 * those cached views. createView must run before bindView, because bindView uses the cached views
 * without null checks. The last bound Event is kept so the click listener can pass it on, and the
 * touch listener swaps the row background while the summary is pressed.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class FullDayEventItemHolder {

    private TextView endDateView;
    private TextView summaryView;
    private ImageView recurrenceView;
    private View parentView;
    private View lastBorder;
    private View lastBorderShadow;

    /**
     * One instance of each listener serves the summary view for the holder's whole life; both read
     * mEvent or parentView when an event arrives, so rebinding changes what a click reports.
     */
    private SummaryClickListener summaryClickListener = new SummaryClickListener();
    private SummaryOnTouchListener summaryOnTouchListener = new SummaryOnTouchListener();

    private String tillString;
    /**
     * Start of the current day with its time fields reset, taken once in createView and not
     * refreshed afterwards.
     */
    private long mTodayInMillis;
    private int mColorAlpha;
    private int mColorBlack;
    private String defaultText;

    private OnEventClickListener mEventClickListener;
    private Event mEvent;

    public FullDayEventItemHolder(OnEventClickListener listener) {
        mEventClickListener = listener;
    }

    public View createView(final ViewGroup parent, LayoutInflater inflater, Context context) {
        View view = inflater.inflate(R.layout.item_agenda_fullday, parent, false);
        // If inflation returns null the view fields stay unset, but the string and color fields
        // below are still loaded.
        if (view != null) {
            parentView = view.findViewById(R.id.parent_view);
            endDateView = (TextView) view.findViewById(R.id.event_end);
            summaryView = (TextView) view.findViewById(R.id.event_summary);
            recurrenceView = (ImageView) view.findViewById(R.id.recurrenced_icon);

            // Regular font
            Typeface typeface = RobotoFontFactory.getInstance().getFont(context,
                    RobotoFontHelper.getFontPath(12));
            summaryView.setTypeface(typeface);

            // Light font
            typeface = RobotoFontFactory.getInstance().getFont(context,
                    RobotoFontHelper.getFontPath(2));
            endDateView.setTypeface(typeface);


            summaryView.setOnClickListener(summaryClickListener);
            summaryView.setOnTouchListener(summaryOnTouchListener);

            lastBorderShadow = view.findViewById(R.id.border_container);
            lastBorder = view.findViewById(R.id.last_border);
        }

        tillString = context.getResources().getString(R.string.label__till);

        Calendar cal = DateTimeUtil.getCalendar();
        DateTimeUtil.resetTime(cal);
        mTodayInMillis = cal.getTimeInMillis();
        mColorAlpha = context.getResources().getColor(R.color.txt__black_alpha);
        mColorBlack = context.getResources().getColor(R.color.txt__black);

        defaultText = context.getString(R.string.label__name_undefined);
        return view;
    }

    public void bindView(long targetDayInMillis, Event event, boolean isLastEventInGroup) {
        mEvent = event;
        // For recurring events, the day being shown decides whether the row is greyed; for other
        // events, the event's own end time decides.
        long checkableUnitl = mEvent.getRecurrence() != null ? targetDayInMillis : mEvent.getDateEndLong();

        // The row is greyed only when the checked moment has passed and is not exactly today's
        // start. For example, if targetDayInMillis equals mTodayInMillis, the text stays black
        // even though that instant is in the past.
        if (checkableUnitl < System.currentTimeMillis() && checkableUnitl != mTodayInMillis) summaryView.setTextColor(mColorAlpha);
        else summaryView.setTextColor(mColorBlack);
        // A null or empty summary falls back to the undefined-name label.
        if (mEvent.getSummary() != null && mEvent.getSummary().length() > 0) {
            summaryView.setText(mEvent.getSummary());
        } else {
            summaryView.setText(defaultText);
        }

        String endDateText = "";
        // The till label appears only for events longer than 24 hours that also have a non-empty
        // end-date summary; otherwise the text is set to empty, so a reused row shows nothing from
        // an earlier bind.
        if (mEvent.isEventTakesMore24Hours() && !TextUtils.isEmpty(mEvent.getEndDateSummary())) {
            endDateText = tillString + mEvent.getEndDateSummary();
        }
        endDateView.setText(endDateText);

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same with or
        // without recurrence.
        recurrenceView.setVisibility(mEvent.getRecurrence() != null ? View.VISIBLE : View.INVISIBLE);

        // The border and its shadow follow the same flag and mark the last row of a group.
        lastBorder.setVisibility(isLastEventInGroup ? View.VISIBLE : View.GONE);
        lastBorderShadow.setVisibility(isLastEventInGroup ? View.VISIBLE : View.GONE);

        // Setting the normal background again clears a pressed look that a reused row may still
        // have.
        parentView.setBackgroundResource(R.drawable.bg_agenda_fullday);
    }

    class SummaryOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // ACTION_DOWN shows the selected background; up, cancel and scroll restore the normal
            // one, and other actions leave it unchanged.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    parentView.setBackgroundResource(R.drawable.bg_agenda_fullday_selected);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_SCROLL:
                    parentView.setBackgroundResource(R.drawable.bg_agenda_fullday);
                    break;
            }
            // Returning false lets the view go on with its own touch handling, so the click
            // listener still fires.
            return false;
        }
    }

    class SummaryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks before the first bindView are ignored.
            if (mEvent != null) {
                mEventClickListener.onEventClick(mEvent);
            }
        }
    }

}
