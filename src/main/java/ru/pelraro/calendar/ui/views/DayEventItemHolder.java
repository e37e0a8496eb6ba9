/*
 * Builds and fills one row of the day agenda list for a single event. createView inflates the row
 * layout, caches its child views and reads two text colours and a fallback title from resources.
 * bindView must come after it, because it fills those cached views from an Event and dims the text
 * and calendar colour once the event counts as finished. The holder keeps one touch listener and
 * one click listener for its whole life. The touch listener swaps the row background while the
 * title is pressed, and the click listener passes the event bound last to the OnEventClickListener
 * given to the constructor.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.ColorHolder;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.utils.ImageFactory;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class DayEventItemHolder {
    private View lastBorderShadow;

    private View lastBorder;
    private View middleBorder;

    private TextView timeView;
    private ImageView calendarColorView;
    private TextView summaryView;
    private ImageView recurrenceView;
    private View parentView;

    private String defaultText;

    private Event mEvent;

    private int mColorAlpha;
    private int mColorBlack;

    /**
     * Created once per holder and reattached on every bind. They read mEvent and parentView when
     * fired, so they act on the latest bound event and row.
     */
    private SummaryClickListener summaryClickListener = new SummaryClickListener();
    private SummaryOnTouchListener summaryOnTouchListener = new SummaryOnTouchListener();

    private OnEventClickListener mEventClickListener;


    public DayEventItemHolder(OnEventClickListener listener) {
        mEventClickListener = listener;
    }

    /**
     * Every field that bindView uses is set here, so this must run on the holder before any bind.
     * The colours and fallback text come from the passed context, not from the inflated view.
     */
    public View createView(ViewGroup itemView, LayoutInflater inflater, Context context) {
		/*
		 * Get the views from the layout
		 */
        View view = inflater.inflate(R.layout.item_agenda_day, itemView, false);
        if (view != null) {
            parentView = view.findViewById(R.id.parent_view);

            timeView = (TextView)view.findViewById(R.id.event_time);
            calendarColorView = (ImageView) view.findViewById(R.id.calendar_color);
            summaryView = (TextView)view.findViewById(R.id.event_summary);

            recurrenceView = (ImageView) view.findViewById(R.id.recurrenced_icon);

            lastBorderShadow = view.findViewById(R.id.border_container);
            middleBorder = view.findViewById(R.id.top_border);
            lastBorder = view.findViewById(R.id.last_border);
        }

        mColorAlpha = context.getResources().getColor(R.color.txt__black_alpha);
        mColorBlack = context.getResources().getColor(R.color.txt__black);
        defaultText = context.getString(R.string.label__name_undefined);
        return view;
    }

    /**
     * blockTime is the moment passed to Validator to decide whether the event is finished.
     * endEvent shows the event's day time instead of its start, firstChild hides the divider above
     * the row, and end shows the closing border and its shadow.
     */
    public void bindView(long blockTime, Event event, boolean endEvent, boolean firstChild, boolean end) {
        mEvent = event;
        long time = event.getDateStartLong();

        String timeText;
        if (!endEvent) {
            timeText = DateTimeUtil.formatTimeFromMillis(time);
        } else {
            timeText = DateTimeUtil.formatTimeFromMillis(event.getDayInMillis());
        }
        int colorText;
        boolean finished = false;
        if (Validator.isEventFinished(event, blockTime)) {
            colorText = mColorAlpha;
            finished = true;
        } else {
            colorText = mColorBlack;
        }
        timeView.setTextColor(colorText);
        timeView.setText(timeText);

        //color
        GradientDrawable background = (GradientDrawable) calendarColorView.getBackground();
        if (background != null) {
            ((GradientDrawable) background.mutate()).setColor(getEventColor(event.getColorValue(), finished));
        }


        if (event.getSummary() != null && event.getSummary().length() > 0) {
            summaryView.setText(event.getSummary());
        } else {
            summaryView.setText(defaultText);
        }

        summaryView.setTextColor(colorText);

        summaryView.setOnTouchListener(summaryOnTouchListener);
        summaryView.setOnClickListener(summaryClickListener);

        recurrenceView.setVisibility(event.getRecurrence() != null ? View.VISIBLE : View.INVISIBLE);

        lastBorder.setVisibility(end ? View.VISIBLE : View.GONE);
        lastBorderShadow.setVisibility(end ? View.VISIBLE : View.GONE);
        middleBorder.setVisibility(firstChild ? View.GONE : View.VISIBLE);
        // The background is reset on each bind, so a reused row still showing the pressed
        // background from the touch listener returns to normal.
        parentView.setBackgroundResource(R.drawable.bg_business_todo);
    }

    private int getEventColor(int colorEvent, boolean flag) {
        return flag ? ImageFactory.getColorByState(colorEvent, ColorHolder.ColorState.ALPHA) :
                ImageFactory.getColorByState(colorEvent, ColorHolder.ColorState.NORMAL);
    }

    class SummaryOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    parentView.setBackgroundResource(R.drawable.bg_agenda_fullday_selected);
                    break;
                case MotionEvent.ACTION_SCROLL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parentView.setBackgroundResource(R.drawable.bg_business_todo);
                default:
                    break;
            }
            return false;
        }
    }

    class SummaryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(mEvent != null) {
                mEventClickListener.onEventClick(mEvent);
            }
        }
    }

}
