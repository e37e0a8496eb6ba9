/*
 * Controls the expandable header above a day view that lists the day's to-dos and full-day events.
 * initViews must run first to find the header, the list and the shadow. Opening the header shows
 * the list and builds a fresh adapter from the current AgendaItem, and closing it hides them
 * again. The holder registers itself as the agenda item's sort listener, so a finished sort
 * refreshes the counts and the list on the list view's thread.
 */
package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.adapter.DayDetailedAdapter;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.DayInfo;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListener;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.log.L;

public class DayHeader implements DayHeaderResultView.OnDayHeaderViewOpenListener, AgendaItem.SortListener{
	private View mView;
	private DayHeaderResultView mHeaderView;
	private CalendarListView mHeaderListView;
	private ImageView mShadowImageView;
	private Context mContext;
	private DayDetailedAdapter mAdapter;
	private OnTodoClickListener mTodoClickListener;
	private OnEventClickListener mEventClickListener;
    private AgendaItem mAgendaItem;

	public DayHeader(View view, Context context) {
		mView = view;
		mContext = context;
	}

	/**
	 * Throws when built with a null view. Later methods use the header and list found here without
	 * null checks.
	 */
	public void initViews() {
		if(mView == null) {
			throw new IllegalArgumentException("View cannot be null!");
		}

		mHeaderView = (DayHeaderResultView) mView.findViewById(R.id.view__day_header);
        if(mHeaderView != null) {
            mHeaderView.setOnDayHeaderViewOpenListener(this);
        }
		mHeaderListView = (CalendarListView) mView.findViewById(R.id.lv__day_detailed);
		mShadowImageView = (ImageView) mView.findViewById(R.id.iv__day_shadow);

		if(mShadowImageView != null) {
			mShadowImageView.setVisibility(View.GONE);
		}
	}

	public void setOnTodoClickListener(OnTodoClickListener listener) {
		mTodoClickListener = listener;
	}

    public void setOnEventClickListener(OnEventClickListener listener) {
        mEventClickListener = listener;
    }

	
	public void setDayInfo(DayInfo dayInfo) {
		mHeaderView.setDayInfo(dayInfo);
    }

    /**
     * Detaches this listener from the old item, so that item's sorts no longer refresh this
     * header. The adapter is rebuilt only when one already exists, which is after the header has
     * been opened once.
     */
    public void setAgendaItem(AgendaItem agendaItem) {
        if(mAgendaItem != null) {
            mAgendaItem.setSortListener(null);
        }
        mAgendaItem = agendaItem;
        mAgendaItem.setSortListener(this);

        if(mAdapter != null) {
            initHeaderAdapter();
        }
    }

	@Override
	public void onDayHeaderViewOpened() {
		FlurryWorker.sendEvent(FlurryEvent.VIEW_ALL_DAY);
		if(mHeaderListView != null) {
			mHeaderListView.setVisibility(View.VISIBLE);
			mShadowImageView.setVisibility(View.VISIBLE);
        }
        initHeaderAdapter();
	}

	@Override
	public void onDayHeaderViewClosed() {
		if(mHeaderListView != null) {
			mHeaderListView.setVisibility(View.GONE);
			mShadowImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * The header is enabled only while at least one of the two counts is above zero.
	 */
	public void showDayTopBarInfo(int sizeTodo, int sizeEventFullday) {
		L.verbose("showDayTopBarInfo. SizeTodo : [%d], sizeFullday : [%d]", sizeTodo, sizeEventFullday);
		mHeaderView.setCountFulldayEvents(sizeEventFullday);
		mHeaderView.setCountTodos(sizeTodo);
        mHeaderView.setEnabled(sizeTodo > 0 || sizeEventFullday >0);
	}

	public void closeHeaderListView() {
		mHeaderView.closeView();
	}

	public void launchAnimation() {
		mHeaderView.launchAnimation();
	}
	
	/**
	 * A new adapter is made every time with the current listeners, so listeners set after opening
	 * reach the list only on the next rebuild.
	 */
	private void initHeaderAdapter() {
		mAdapter = new DayDetailedAdapter(mContext, mAgendaItem);
		mAdapter.setOnEventClickListener(mEventClickListener);
		mAdapter.setOnTodoClickListener(mTodoClickListener);
        mHeaderListView.setAdapter(mAdapter);
	}

    @Override
    public void onSorted() {
        if(mAdapter != null) {
            mHeaderListView.post(new Runnable() {
                @Override
                public void run() {
                    showDayTopBarInfo(mAgendaItem.getTodoEventCount(), mAgendaItem.getFullDayEventCount());
                    mHeaderListView.invalidate();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
