package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.listeners.OnTodoClickListener;

public abstract class TodoItemHolder {
    private boolean isFinished;
    private int mColorAlpha;
    private int mColorBlack;
    private int mColorExpired;
    private Todo todo;
    private View parentView;
    private View lastBorderShadow;
    private View middleBorder;
    private View lastBorder;

    private String defaultText;
    private TextView summaryView;

    private int paintFlags;
    private ImageView statusImage;

    private StatusClickListener statusClickListener = new StatusClickListener();
    private SummaryClickListener summaryClickListener = new SummaryClickListener();
    private SummaryOnTouchListener summaryOnTouchListener = new SummaryOnTouchListener();
    private OnTodoClickListener mTodoClickListener;

    public TodoItemHolder(OnTodoClickListener todoClickListener) {
        mTodoClickListener = todoClickListener;
    }

    /**
     * The layout must contain parent_view, status_image, summary and the three border views,
     * because bindView uses them without checks.
     */
    protected View createView(ViewGroup parent, LayoutInflater inflater, int resource, Context context) {
        View view = inflater.inflate(resource, parent, false);

        if (view != null) {
            parentView = view.findViewById(R.id.parent_view);
            statusImage = (ImageView) view.findViewById(R.id.status_image);

            statusImage.setOnClickListener(statusClickListener);

            summaryView = (TextView) view.findViewById(R.id.summary);
            summaryView.setOnClickListener(summaryClickListener);
            summaryView.setOnTouchListener(summaryOnTouchListener);

            paintFlags = summaryView.getPaintFlags();

            lastBorderShadow = view.findViewById(R.id.border_container);
            middleBorder = view.findViewById(R.id.top_border);
            lastBorder = view.findViewById(R.id.last_border);

        }

        mColorAlpha = context.getResources().getColor(R.color.txt__black_alpha);
        mColorBlack = context.getResources().getColor(R.color.txt__black);
        mColorExpired = context.getResources().getColor(R.color.txt_todo_expired);

        defaultText = context.getString(R.string.label__name_undefined);

        return view;
    }

    public void bindView(int dayType, Todo todo, boolean isFirstChild, boolean isLastChild) {
        // day type 1 marks an expired day
        boolean isExpired = (dayType == 1);

        // Any status other than NEEDS_ACTION counts as finished, not only COMPLETED.
        isFinished = !Status.NEEDS_ACTION.getStatus().equals(todo.getStatus());

        this.todo = todo;

        statusImage.setImageResource(isFinished ? R.drawable.btn_check_on_enable : R.drawable.btn_check_off_enable);

        // A null or empty summary shows the fallback label instead.
        if (todo.getSummary() == null || todo.getSummary().length() == 0) {
            summaryView.setText(defaultText);
        } else {
            summaryView.setText(todo.getSummary());
        }

        int color;

        if (isExpired && !isFinished) {
            color = mColorExpired;
            summaryView.setPaintFlags(paintFlags);
        } else if (isFinished) {
            color = mColorAlpha;
            summaryView.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            color = mColorBlack;
            summaryView.setPaintFlags(paintFlags);
        }

        summaryView.setTextColor(color);


        // Only the last row of a group shows the bottom border and its shadow, and every row
        // except the first shows the top divider.
        lastBorder.setVisibility(isLastChild ? View.VISIBLE : View.GONE);
        lastBorderShadow.setVisibility(isLastChild ? View.VISIBLE : View.GONE);

        middleBorder.setVisibility(!isFirstChild ? View.VISIBLE : View.GONE);
        // Resets the background in case a touch highlight was left on a reused row.
        parentView.setBackgroundResource(R.drawable.bg_business_todo);
    }

    public abstract View createView(ViewGroup parent, LayoutInflater inflater, Context context);

    /**
     * Highlights the row on press and restores it on release, cancel or scroll. Returning false
     * lets the summary's click listener still receive the tap.
     */
    class SummaryOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            final int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    parentView.setBackgroundResource(R.drawable.bg_agenda_fullday_selected);
                    break;
                }
                // Up and cancel have empty blocks and fall through to the scroll case, which
                // restores the background.
                case MotionEvent.ACTION_UP: {
                }
                case MotionEvent.ACTION_CANCEL: {
                }
                case MotionEvent.ACTION_SCROLL: {
                    parentView.setBackgroundResource(R.drawable.bg_business_todo);
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    }

    class SummaryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mTodoClickListener.onTodoTextClick(todo.getUid());
        }
    }

    class StatusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            isFinished = !isFinished;
            String status = isFinished ? Status.COMPLETED.getStatus() : Status.NEEDS_ACTION.getStatus();
            todo.setStatus(status);
            mTodoClickListener.onTodoDone(todo);
        }
    }
}
