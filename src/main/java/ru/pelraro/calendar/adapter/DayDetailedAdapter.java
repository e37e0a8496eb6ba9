package ru.pelraro.calendar.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListener;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class DayDetailedAdapter extends BaseAdapter {
    private Context mCtx;
    private final LayoutInflater mInflater;
    private AgendaItem mAgendaItem;
    private List<Event> mEvents;
    private List<Todo> mTodos;
    private OnEventClickListener mEventClickListener;
    private OnTodoClickListener mTodoClickListener;

    public DayDetailedAdapter(Context ctx, AgendaItem agendaItem) {
        mCtx = ctx;
        mInflater = LayoutInflater.from(ctx);
        mAgendaItem = agendaItem;
        mEvents = agendaItem.getProcessedFulldayEvents();
        mTodos = agendaItem.getProcessedTodos();
    }

    public void setOnTodoClickListener(OnTodoClickListener mTodoClickListener) {
        this.mTodoClickListener = mTodoClickListener;
    }

    public void setOnEventClickListener(OnEventClickListener mEnevtClickListener) {
        this.mEventClickListener = mEnevtClickListener;
    }

    @Override
    public int getCount() {
        return mEvents.size() + mTodos.size();
    }

    @Override
    public Object getItem(int position) {
        // With 2 events, position 1 returns mEvents.get(1) and position 3 returns mTodos.get(3 -
        // 2), that is mTodos.get(1).
        return position < mEvents.size() ?
                mEvents.get(position) : mTodos.get(position - mEvents.size());
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not follow an item when the lists change.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Object item = getItem(position);
        if (item instanceof Event) {
            FullDayEventItemHolder holder;
            // A recycled row may have been built for the other item type, so its tag is checked
            // before reuse.
            if (view == null || !(view.getTag() instanceof FullDayEventItemHolder)) {
                holder = new FullDayEventItemHolder(mEventClickListener);
                view = holder.createView(viewGroup, mInflater, mCtx);
                view.setTag(holder);
            } else {
                holder = (FullDayEventItemHolder) view.getTag();
            }
            // Event rows also receive the agenda day's time, which decides dimming for recurring
            // events.
            holder.bindView(mAgendaItem.getTime(), (Event) item);
        } else if (item instanceof Todo) {
            TodoItemHolder holder;
            if (view == null || !(view.getTag() instanceof TodoItemHolder)) {
                holder = new TodoItemHolder(mTodoClickListener);
                view = holder.createView(viewGroup, mInflater, mCtx);
                view.setTag(holder);
            } else {
                holder = (TodoItemHolder) view.getTag();
            }
            holder.bindView((Todo) item);
        }
        return view;
    }

    public class TodoItemHolder {
        private Todo todo;
        /**
         * True for any status other than NEEDS_ACTION, and flipped locally by the status click.
         */
        private boolean isFinished;
        private ImageView statusImage;
        private TextView summaryView;

        private SummaryOnTouchListener summaryOnTouchListener;
        private StatusClickListener statusClickListener = new StatusClickListener();
        private SummaryClickListener summaryClickListener = new SummaryClickListener();

        /**
         * The summary's original flags, kept so strike-through can be added or removed without
         * building up on a reused row.
         */
        private int paintFlags;
        private int mColorAlpha, mColorBlack;
        private String defaultText;

        private OnTodoClickListener mTodoClickListener;

        public TodoItemHolder(OnTodoClickListener clickListener) {
            this.mTodoClickListener = clickListener;
        }

        protected View createView(ViewGroup viewGroup, LayoutInflater inflater, Context context) {
            View view = inflater.inflate(R.layout.item_day_todo, viewGroup, false);

            // Views and listeners are wired only when inflation returns a view, but colors and
            // default text load either way.
            if (view != null) {
                View parentView = view.findViewById(R.id.parent_view);

                statusImage = (ImageView) view.findViewById(R.id.status_image);
                statusImage.setOnClickListener(statusClickListener);
                summaryView = (TextView) view.findViewById(R.id.summary);
                summaryView.setOnClickListener(summaryClickListener);

                summaryOnTouchListener = new SummaryOnTouchListener(parentView);
                summaryView.setOnTouchListener(summaryOnTouchListener);

                paintFlags = summaryView.getPaintFlags();
            }
            mColorAlpha = context.getResources().getColor(R.color.txt__black_alpha);
            mColorBlack = context.getResources().getColor(R.color.txt__black);
            defaultText = context.getString(R.string.label__name_undefined);
            return view;
        }

        public void bindView(Todo item) {
            // Any status except NEEDS_ACTION counts as finished, not only COMPLETED.
            isFinished = !Status.NEEDS_ACTION.getStatus().equals(item.getStatus());
            todo = item;

            int drawableRes;
            if (isFinished) {
                drawableRes = R.drawable.btn_check_on_enable;
                // Strike-through is ORed onto the saved base flags, and the other branch restores
                // the base, so a recycled row never keeps a stale strike.
                summaryView.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                drawableRes = R.drawable.btn_check_off_enable;
                summaryView.setPaintFlags(paintFlags);
            }
            statusImage.setImageResource(drawableRes);
            // A null or empty summary shows defaultText instead.
            if (item.getSummary() != null && item.getSummary().length() > 0) {
                summaryView.setText(item.getSummary());
            } else {
                summaryView.setText(defaultText);
            }
            summaryView.setTextColor(isFinished ? mColorAlpha : mColorBlack);
        }

        class SummaryClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                mTodoClickListener.onTodoTextClick(todo.getUid());
            }
        }

        class StatusClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                isFinished = !isFinished;
                final String status = isFinished ?
                        Status.COMPLETED.getStatus() : Status.NEEDS_ACTION.getStatus();
                todo.setStatus(status);

                mTodoClickListener.onTodoDone(todo);
                // Runs getView again, so bindView rebuilds the icon, strike and color from the new
                // status.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds one full-day event row, dimming it when the event lies in the past and showing an end
     * label for events longer than a day.
     */
    public class FullDayEventItemHolder {
        private TextView summaryView, endDateView;
        private SummaryOnTouchListener summaryOnTouchListener;
        private SummaryClickListener summaryClickListener = new SummaryClickListener();
        /**
         * Midnight of the current day, computed once in createView and not refreshed when the row
         * is rebound.
         */
        private long mTodayInMillis;
        private String tillString;
        private Event mEvent;
        private int mColorAlpha, mColorBlack;
        private String defaultText;

        private OnEventClickListener mEventClickListener;

        public FullDayEventItemHolder(OnEventClickListener clickListener) {
            this.mEventClickListener = clickListener;
        }

        public View createView(ViewGroup viewGroup, LayoutInflater inflater, Context context) {
            View view = inflater.inflate(R.layout.item_day_fullday, viewGroup, false);

            if (view != null) {
                View parentView = view.findViewById(R.id.parent_view);
                endDateView = (TextView) view.findViewById(R.id.event_end);
                summaryView = (TextView) view.findViewById(R.id.event_summary);

                Typeface robotoCondensedMedium = RobotoFontFactory.getInstance()
                        .getFont(context, RobotoFontHelper.getFontPath(12));
                summaryView.setTypeface(robotoCondensedMedium);
                Typeface robotoRegular = RobotoFontFactory.getInstance()
                        .getFont(context, RobotoFontHelper.getFontPath(2));
                endDateView.setTypeface(robotoRegular);

                summaryOnTouchListener = new SummaryOnTouchListener(parentView);
                summaryView.setOnTouchListener(summaryOnTouchListener);
                summaryView.setOnClickListener(summaryClickListener);
            }

            tillString = context.getResources().getString(R.string.label__till);
            Calendar calendar = DateTimeUtil.getCalendar();
            DateTimeUtil.resetTime(calendar);
            mTodayInMillis = calendar.getTimeInMillis();
            mColorAlpha = context.getResources().getColor(R.color.txt__black_alpha);
            mColorBlack = context.getResources().getColor(R.color.txt__black);
            defaultText = context.getString(R.string.label__name_undefined);
            return view;
        }

        public void bindView(long time, Event item) {
            this.mEvent = item;
            // A recurring event is judged by the agenda day's time, and any other event by its own
            // end date.
            final long millis = mEvent.getRecurrence() != null
                    ? time : mEvent.getDateEndLong();

            // A past moment dims the row unless it equals today's midnight exactly: an event
            // ending before now on an earlier day is dimmed, while a time stamped at today's 00:00
            // stays black.
            if (millis < System.currentTimeMillis() && millis != mTodayInMillis) {
                summaryView.setTextColor(mColorAlpha);
            } else {
                summaryView.setTextColor(mColorBlack);
            }

            if (mEvent.getSummary() != null && mEvent.getSummary().length() > 0) {
                summaryView.setText(mEvent.getSummary());
            } else {
                summaryView.setText(defaultText);
            }
            // Starting from an empty string clears end text left on a recycled row; text appears
            // only for events over 24 hours with a non-empty end summary.
            String endDate = "";
            if (mEvent.isEventTakesMore24Hours() && !TextUtils.isEmpty(mEvent.getEndDateSummary()))
                endDate = tillString + mEvent.getEndDateSummary();
            endDateView.setText(endDate);
        }

        class SummaryClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                // Guards against a click before any bind.
                if (mEvent != null) {
                    mEventClickListener.onEventClick(mEvent);
                }
            }
        }
    }

    /**
     * Highlights the row's parent on press and restores the normal background on up, cancel or
     * scroll.
     */
    class SummaryOnTouchListener implements View.OnTouchListener {

        View parentView;

        SummaryOnTouchListener(View view) {
            this.parentView = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    parentView.setBackgroundResource(R.drawable.bg_agenda_fullday_selected);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_SCROLL:
                case MotionEvent.ACTION_UP:
                    parentView.setBackgroundResource(R.drawable.bg_agenda_fullday);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's click listener still
            // fires.
            return false;
        }
    }
}
