package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.CalendarCheckedException;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListenerWrapper;
import ru.pelraro.calendar.tasks.AgendaDataLoader;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.utils.container.OnContainerUpdateListener;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;

/**
 * The scroll listener is detached while a result is applied and attached again from a posted
 * runnable. While it is detached, the jumps made by setSelectionFromTop do not reach onScroll, so
 * they neither start loads nor change the action bar title.
 */
public class AgendaPreview2 implements IPreview, AbsListView.OnScrollListener,
        OnContainerUpdateListener, EmptyPreview.OnEmptyPrviewListener {

    /**
     * loadMode: 1 loads the next month, -1 the previous one, 0 refreshes the loaded range.
     */
    class AgendaDataLoaderTask extends
            AsyncTask<Void, Void, Boolean> {

        private long updateAt = -1;
        private long startTime = 0;
        private long endTime = 0;
        /**
         * True for the first load and for refreshes, false for the month loads started by
         * scrolling.
         */
        private boolean needExpireBlock = true;
        private int loadMode;
        /** A load started before the latest reload is stale and its result is dropped. */
        private final int reloadCount = mReloadCount;

        /**
         * Anchors for the next forward and backward month loads, as reported by the loader;
         * onDataLoaded treats a value of zero or less as no more data in that direction.
         */
        private long nextEventDate, prevEventDate;

        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible on the main thread.
         */
        List<AgendaItem> mItems;
        List<String> mDeletedEvents;
        List<String> mDeletedTodo;
        List<String> mCompletedTodo;

        AgendaDataLoaderTask(long updateAt, long startTime,
                             long endTime, boolean needExpireBlock,
                             int loadMode) {
            this.updateAt = updateAt;
            this.startTime = startTime;
            this.endTime = endTime;
            this.needExpireBlock = needExpireBlock;
            this.loadMode = loadMode;
        }

        /**
         * Copies the loader's sorted map into a list in ascending key order and sorts each day's
         * entries for the agenda page. It also reads the next and previous anchors and the deleted
         * and completed ids. It touches no views and no adapter state; the adapter only sees these
         * lists in onPostExecute. It returns true whenever it finishes.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            AgendaDataLoader loader = new AgendaDataLoader(
                    AbstractPreview.LoadMode.CREATE);
            SortedMap<Long, AgendaItem> map = loader.load(startTime,
                    endTime, updateAt, needExpireBlock);
            mItems = new ArrayList<>(map.size());
            mItems.addAll(map.values());
            // The list now holds the days, so the map is emptied and not used again.
            map.clear();
            for (AgendaItem item : mItems) {
                item.sortByPreview(Preview.AGENDA);
            }

            nextEventDate = loader.getNextEventDate();
            prevEventDate = loader.getPreviousEventDate();

            mDeletedEvents = loader.loadDeletedEvents(updateAt);
            mDeletedTodo = loader.loadDeletedTodo(startTime, endTime,
                    updateAt);
            mCompletedTodo = loader.loadCompletedTodo(startTime,
                    endTime, updateAt);

            return true;
        }

        /**
         * Runs on the main thread, so it may change mLoading and the adapter without locking.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (reloadCount != mReloadCount) {
                return;
            }

            // Cleared whether or not onDataLoaded runs, and before it, so it and later scrolls and
            // refreshes can start a new load.
            mLoading = false;

            if (result) {
                if (!(mItems.isEmpty() && mDeletedEvents.isEmpty()
                        && mDeletedTodo.isEmpty() && loadMode == 0)) {
                    onDataLoaded(mItems, mDeletedEvents, mDeletedTodo,
                            mCompletedTodo, nextEventDate,
                            prevEventDate, loadMode);
                }
            }

        }

    }

    @Override
    public int sizeOfContainer() {

        return 0;
    }

    @Override
    public void listenContainer() {

    }

    class AgendaGroupAdapter extends BaseExpandableListAdapter {

        List<AgendaItem> mItems;
        private Context mContext;
        private View mProgressView;
        private LayoutInflater mInflater;
        /**
         * Typeface for group headers, loaded once and passed to every GroupItemHolder this adapter
         * creates.
         */
        private final Typeface font;

        AgendaGroupAdapter(Context context) {
            this.mContext = context;

            mInflater = LayoutInflater.from(context);
            font = RobotoFontFactory
                    .getInstance()
                    .getFont(
                            context,
                            RobotoFontHelper
                                    .getFontPath(3));

            mItems = new LinkedList<>();
        }

        public void updateData(List<AgendaItem> items,
                               List<String> deletedEvents,
                               List<String> deletedTodo,
                               List<String> completedTodo, int loadMode) {
            for (String uid : deletedEvents) {
                removeEvent(EntityType.EVENT, uid, false);
            }
            for (String uid : deletedTodo) {
                removeEvent(EntityType.TODO, uid, false);
            }
            for (String uid : completedTodo) {
                removeEvent(EntityType.TODO, uid, false);
            }

            // An empty list takes any result as is, so the first load also appends even when its
            // mode would prepend or merge.
            if (mItems.isEmpty() || loadMode > 0) {
                mItems.addAll(items);
            } else if (loadMode == 0) {
                // An edited event whose start, end, full-day flag or recurrence changed is first
                // taken off the day that still holds it, so the merge below can place it on its
                // new day.
                for (AgendaItem item : items) {
                    List<Event> eventList = item.getEventList();
                    for (Event event : eventList) {
                        removeEditedEvent(event);
                    }

                    for (Event event : item.getFulldayEventList()) {
                        removeEditedEvent(event);
                    }
                }

                // For each incoming day, walks mItems to the first local day not earlier than it.
                // A later local day means a new day: a merged copy is inserted before it unless
                // empty. An equal day is merged and dropped if that leaves it empty. Example:
                // local days 3 and 10 with incoming day 5 skip index 0 and insert at index 1. If
                // every local day is earlier, the inner loop ends without a break and the incoming
                // day is not added.
                for (AgendaItem item : items) {
                    for (int i = 0; i < mItems.size(); ++i) {
                        AgendaItem localItem = mItems.get(i);
                        if (localItem.getTime() < item.getTime()) {
                            continue;
                        } else if (localItem.getTime() > item.getTime()) {
                            AgendaItem newItem = new AgendaItem();
                            newItem.merge(item);
                            if (!newItem.isEmpty()) {
                                mItems.add(i, newItem);
                                newItem.sortByPreview(Preview.AGENDA);
                            }
                            break;
                        } else {
                            localItem.merge(item);
                            if (localItem.isEmpty()) {
                                mItems.remove(i);
                            } else {
                                localItem.sortByPreview(Preview.AGENDA);
                            }
                            break;
                        }
                    }
                }
            } else {
                mItems.addAll(0, items);
            }

            notifyDataSetChanged();
        }

        /**
         * Asks every day to drop the entity with this type and uid. The processed flag is set to
         * true before the call, and a day whose flag is false afterwards counts as changed: it is
         * removed when empty and re-sorted otherwise. updateData passes notify as false and
         * notifies once itself.
         */
        public void removeEvent(EntityType type, String uid,
                                boolean notify) {
            for (int i = 0; i < mItems.size(); ++i) {
                AgendaItem item = mItems.get(i);
                item.setProcessed(true);

                item.removeChangedEntityFromWrongPlace(type, uid);

                if (!item.isProcessed()) {
                    if (item.isEmpty()) {
                        // The decrement makes the loop look at this index again, which now holds
                        // the next day, so no day is skipped.
                        mItems.remove(i--);
                    } else {
                        item.sortByPreview(Preview.AGENDA);
                    }
                }
            }
            if (notify) {
                notifyDataSetChanged();
            }
        }

        /**
         * Looks up the edited event's uid in each day's timed map, then in its full-day map. A day
         * where the old copy has the same start, end, full-day flag and recurrence is left alone;
         * a day with a changed copy loses it the same way removeEvent drops an entity, and is
         * removed when empty or re-sorted.
         */
        private void removeEditedEvent(Event editedEvent) {
            for (int i = 0; i < mItems.size(); ++i) {
                AgendaItem item = mItems.get(i);
                item.setProcessed(true);
                Event oldEvent = item.getEventsMap().get(
                        editedEvent.getUid());
                if (oldEvent == null) {
                    oldEvent = item.getEventsFulldayMap().get(
                            editedEvent.getUid());
                }
                // The empty branch covers both "not on this day" and "unchanged". Recurrences are
                // compared with equals, and two null recurrences count as the same.
                if (oldEvent == null
                        || (oldEvent.getDateStartLong() == editedEvent
                        .getDateStartLong()
                        && oldEvent.getDateEndLong() == editedEvent
                        .getDateEndLong()
                        && !(oldEvent.isFullday() && !editedEvent
                        .isFullday())
                        && !(!oldEvent.isFullday() && editedEvent
                        .isFullday())
                        && !(oldEvent.getRecurrence() == null && editedEvent
                        .getRecurrence() != null)
                        && !(oldEvent.getRecurrence() != null && editedEvent
                        .getRecurrence() == null)
                        && !(oldEvent.getRecurrence() != null && !oldEvent
                        .getRecurrence().equals(
                                editedEvent.getRecurrence())))) {
                } else {
                    item.removeChangedEntityFromWrongPlace(
                            EntityType.EVENT, editedEvent.getUid());

                    if (!item.isProcessed()) {
                        if (item.isEmpty()) {
                            mItems.remove(i--);
                        } else {
                            item.sortByPreview(Preview.AGENDA);
                        }
                    }
                }
            }
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Days plus the loader rows. Example: 5 days with both flags set give 7 groups. An empty
         * list shows at most the top loader row, because the bottom one needs at least one day.
         */
        @Override
        public int getGroupCount() {
            return mItems.size() + (mHasPrevData ? 1 : 0)
                    + (mItems.isEmpty() || !mHasNextData ? 0 : 1);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int itemsCount = 0;

            // Loader rows have no children; getGroupView uses the same test to pick the loader
            // layout.
            if ((mHasPrevData && groupPosition == 0)
                    || (mHasNextData && groupPosition
                    - (mHasPrevData ? 1 : 0) == mItems.size())) {
                return itemsCount;
            }

            // Days of a type other than 0 or 1 also report no children.
            AgendaItem item = getGroup(groupPosition);
            if (item != null) {
                switch (item.getType()) {
                    case 0:
                        itemsCount = item.getEventList().size();
                        itemsCount += item.getTodoList().size();
                        itemsCount += item.getFulldayEventList().size();
                        break;
                    case 1:
                        itemsCount = item.getExpiredTodoList().size();
                        break;
                }
            }

            return itemsCount;
        }

        /**
         * Maps a group position to a day by removing the top loader offset, and gives null for
         * loader rows. Example: with mHasPrevData set, group 1 is mItems index 0.
         */
        @Override
        public AgendaItem getGroup(int groupPosition) {
            return (mHasPrevData && groupPosition <= 0) || (mHasNextData && groupPosition
                    - (mHasPrevData ? 1 : 0) >= mItems.size()) ? null : mItems
                    .get(groupPosition - (mHasPrevData ? 1 : 0));
        }

        @Override
        public BaseEntity getChild(int groupPosition, int childPosition) {
            BaseEntity entity = null;

            AgendaItem item = getGroup(groupPosition);
            if (item != null) {
                switch (item.getType()) {
                    case 0:
                        if (childPosition < item.getEventList().size()) {
                            entity = item.getEventList().get(childPosition);
                        } else if (childPosition
                                - item.getEventList().size() < item
                                .getTodoList().size()) {
                            entity = item.getTodoList().get(
                                    childPosition
                                            - item.getEventList().size());
                        } else if (childPosition
                                - item.getEventList().size()
                                - item.getTodoList().size() < item
                                .getFulldayEventList().size()) {
                            entity = item
                                    .getFulldayEventList()
                                    .get(childPosition
                                            - item.getEventList()
                                            .size()
                                            - item.getTodoList()
                                            .size());
                        }
                        break;
                    case 1:
                        entity = item.getExpiredTodoList().get(
                                childPosition);

                        break;
                }
            }

            return entity;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The shift is done in int arithmetic and then widened to long. Example: group 2, child 1
         * gives 2 << 9 = 1024.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition << (8 + childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // Loader rows inflate list_loader each time and never reuse convertView.
            if ((mHasPrevData && groupPosition == 0)
                    || (mHasNextData && groupPosition
                    - (mHasPrevData ? 1 : 0) == mItems.size())) {
                convertView = mInflater
                        .inflate(R.layout.list_loader, parent, false);
            } else {
                GroupItemHolder holder = null;
                // A recycled view is reused only when its tag is a GroupItemHolder, since loader
                // rows carry no such tag.
                if (convertView == null
                        || !(convertView.getTag() instanceof GroupItemHolder)) {
                    holder = new GroupItemHolder();
                    convertView = holder.createView(parent, font,
                            mInflater);
                    convertView.setTag(holder);
                } else {
                    holder = (GroupItemHolder) convertView.getTag();
                }

                AgendaItem item = getGroup(groupPosition);
                if (item != null) {
                    holder.bindView(item.getType(), item.getTime(),
                            mContext.getResources());
                }
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            AgendaItem item = getGroup(groupPosition);
            BaseEntity entity = getChild(groupPosition, childPosition);

            if (entity instanceof Todo) {
                TodoItemHolder holder = null;

                if (convertView == null
                        || !(convertView.getTag() instanceof TodoItemHolder)) {
                    holder = new AgendaTodoItemHolder(
                            mTodoClickListener);
                    convertView = holder.createView(parent, mInflater,
                            mContext);
                    convertView.setTag(holder);
                } else {
                    holder = (TodoItemHolder) convertView.getTag();
                }
                // The childPosition == 0 and isLastChild flags let the holder mark the first and
                // last rows of a day.
                holder.bindView(item.getType(), (Todo) entity,
                        childPosition == 0, isLastChild);
            } else if (entity instanceof Event) {
                Event event = (Event) entity;

                if (event.isFullday()
                        || EntityUtil.isEventRelativeToFullday(
                        item.getTime(), event)) {

                    FullDayEventItemHolder holder = null;

                    if (convertView == null
                            || !(convertView.getTag() instanceof FullDayEventItemHolder)) {
                        holder = new FullDayEventItemHolder(
                                mEventClickListener);
                        convertView = holder.createView(parent,
                                mInflater, mContext);
                        convertView.setTag(holder);
                    } else {
                        holder = (FullDayEventItemHolder) convertView
                                .getTag();
                    }
                    holder.bindView(item.getTime(), event, isLastChild);

                } else {
                    DayEventItemHolder holder = null;

                    if (convertView == null
                            || !(convertView.getTag() instanceof DayEventItemHolder)) {
                        holder = new DayEventItemHolder(
                                mEventClickListener);
                        convertView = holder.createView(parent,
                                mInflater, mContext);
                        convertView.setTag(holder);
                    } else {
                        holder = (DayEventItemHolder) convertView
                                .getTag();
                    }

                    holder.bindView(item.getTime(), event,
                            item.isFulldayEndEvent(event),
                            childPosition == 0, isLastChild);
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition,
                                         int childPosition) {
            return true;
        }

        /**
         * Requires a non-empty mItems; loadUpdate calls it and getEndDate only in that case.
         */
        public long getStartDate() {
            return mItems.get(0).getTime();
        }

        public long getEndDate() {
            return mItems.get(mItems.size() - 1).getTime();
        }

    }

    private Context mCtx;
    private ExpandableListView mListView;

    private OnEventClickListener mEventClickListener;
    private OnTodoClickListener mTodoClickListener;
    protected ActionBar.OnActionBarChangedListener mActionbarChangedListener;
    /**
     * Seconds since the epoch; it is sent as the since-time of the next refresh.
     */
    private long mLastUpdateTime;

    private AgendaGroupAdapter mAdapter;

    private View mEmptyView;
    private EmptyPreview mEmptyPreview;

    /**
     * At most one loader task runs at a time. Set before execute, cleared in onPostExecute or by reload.
     */
    private boolean mLoading;
    private int mReloadCount;
    /**
     * Set by the first result and cleared by reload; loadUpdate does nothing while it is false.
     */
    private boolean mFirstLoad;
    /**
     * Whether more days may exist after and before the loaded range. They add the loader rows in
     * the adapter and allow the scroll loads.
     */
    private boolean mHasNextData;
    private boolean mHasPrevData;
    /**
     * Timestamp whose whole month the next forward load fetches; mLastPrevDate does the same
     * backwards. Zero means not yet set.
     */
    private long mLastNextDate;
    private long mLastPrevDate;
    /**
     * Pixel size of R.dimen.correction; twice this value is the top offset used when scrolling to
     * a group.
     */
    private int mCorrectionHeight;

    /**
     * Group position of the first day not before today, including the top loader row; backward
     * loads shift it by the number of days added.
     */
    private int mTodayGroupPosition;

    private String mDefaultActionbarTitle;

    /** Whether the agenda is the page shown: only then does its list set the shared title. */
    private boolean isPreviewOpened;

    /**
     * Both flags start true, so loader rows can show before the first result sets real values.
     */
    public AgendaPreview2(Context context) {
        mCtx = context;
        mCorrectionHeight = mCtx.getResources().getDimensionPixelSize(
                R.dimen.correction);

        mDefaultActionbarTitle = DateTimeUtil
                .getStringDayByCalendar(mCtx.getResources()
                        .getStringArray(R.array.months_case), DateTimeUtil
                        .getCalendar());
        mLastUpdateTime = System.currentTimeMillis() / 1000L;
        mHasNextData = true;
        mHasPrevData = true;
    }

    /**
     * Shows the empty preview only when no days are loaded; loader rows alone do not keep the list
     * visible.
     */
    private void updateListState() {
        if (mAdapter.mItems.size() > 0) {
            mEmptyPreview.hide();
            mListView.setVisibility(View.VISIBLE);
        } else {
            mEmptyPreview.show();
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a finished load on the main thread: moves the month anchors, feeds the adapter, then
     * restores or sets the scroll position. The first result after an empty list scrolls to today;
     * a backward load keeps the same rows on screen.
     */
    private void onDataLoaded(List<AgendaItem> items,
                              List<String> deletedEvents, List<String> deletedTodo,
                              final List<String> completedTodo, long nextEventDate,
                              long prevEventDate, final int loadMode) {
        // From now on, onUpdate and onOfflineTaskComplete may start refreshes through loadUpdate.
        mFirstLoad = true;
        mListView.setOnScrollListener(null);

        // Taken before updateData, since it tells whether this result is the first fill of an
        // empty list.
        final boolean updateActive = mAdapter.mItems.size() == 0;
        // The forward anchor moves on every forward load, on a backward load when no forward
        // anchor exists yet, and on a refresh that reports a positive date. A refresh keeps the
        // earlier of the old and new values, so 500 and 300 give 300; the other cases take the new
        // value. A result of zero or less clears mHasNextData, which hides the bottom loader row
        // and stops forward loads.
        if (loadMode > 0 || (loadMode < 0 && mLastNextDate == 0 && mHasNextData)
                || (loadMode == 0 && nextEventDate > 0)) {

            mLastNextDate = loadMode == 0 && mLastNextDate != 0 ? Math
                    .min(nextEventDate, mLastNextDate)
                    : nextEventDate;
            mHasNextData = mLastNextDate > 0;
        }
        // Mirror of the forward rule, with max: a refresh holding 300 that reports 500 keeps 500.
        if (loadMode < 0 || (loadMode > 0 && mLastPrevDate == 0 && mHasPrevData)
                || (loadMode == 0 && prevEventDate > 0)) {
            mLastPrevDate = loadMode == 0 && mLastPrevDate != 0 ? Math
                    .max(prevEventDate, mLastPrevDate)
                    : prevEventDate;
            mHasPrevData = mLastPrevDate > 0;
        }

        // The first visible row and its top edge are read before updateData changes the groups, to
        // put the same rows back after a prepend.
        final int firstVisiblePosition = mListView
                .getFirstVisiblePosition();
        final int tempTopOffset;
        if (firstVisiblePosition > 0) {
            View v = mListView.getChildAt(0);
            tempTopOffset = v != null ? v.getTop() : 0;
        } else {
            tempTopOffset = 0;
        }

        // Example: today at group 4 and 3 days prepended give group 7.
        if (loadMode < 0) {
            mTodayGroupPosition += items.size();
        }

        mAdapter.updateData(items, deletedEvents, deletedTodo,
                completedTodo, loadMode);
        updateListState();

        // Posted so it runs after this call returns. Group clicks are consumed in initView, so
        // groups stay expanded.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mAdapter.getGroupCount(); ++i)
                    mListView.expandGroup(i);
            }
        });

        if (updateActive) {
            long today = DateTimeUtil.getTodayInMillis();
            int scrollPosition = 0;
            // Finds the first loaded day not before today. Example: days 1, 3 and 10 March with
            // today 5 March give 2, so group 3 is selected (group 2 without the loader row).
            while (scrollPosition < items.size()
                    && items.get(scrollPosition).getTime() < today) {
                ++scrollPosition;
            }
            final int scrollPositionFix = scrollPosition + (mHasPrevData ? 1 : 0);
            mTodayGroupPosition = scrollPositionFix;
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // setSelectionFromTop takes flat positions, so the group position is converted
                    // first.
                    int historyPosition = mListView
                            .getFlatListPosition(ExpandableListView
                                    .getPackedPositionForGroup(scrollPositionFix));
                    int offset = mCorrectionHeight * 2;
                    mListView.setSelectionFromTop(historyPosition,
                            offset);

                    // The listener comes back after 100 ms, so scroll events from this jump are
                    // not handled.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setOnScrollListener(AgendaPreview2.this);
                        }
                    }, 100);
                }
            });

            // All loaded days before today loads the next month; a first loaded day already on or
            // after today loads the previous month. These can start because onPostExecute cleared
            // mLoading before calling this method.
            if (scrollPosition >= items.size() && mHasNextData) {
                loadNextData();
            } else if (scrollPosition == 0 && mHasPrevData) {
                loadPrevData();
            }
        } else if (firstVisiblePosition >= 0 && loadMode < 0) {
            // After a prepend, the group that was first before it now sits at items.size(), plus
            // one while the top loader row remains.
            // Adding the old first visible position and top offset puts the same rows back on
            // screen.
            final int scrollPositionFix = items.size() + (mHasPrevData ? 1 : 0);
            final int topOffset = tempTopOffset;
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    int position = mListView
                            .getFlatListPosition(ExpandableListView
                                    .getPackedPositionForGroup(scrollPositionFix));
                    // Example: an old first visible row 2 with top -15 and the old first day now
                    // at flat row 30 selects row 32 at twice mCorrectionHeight minus 15.
                    int firstItem = firstVisiblePosition + position;

                    int offset = mCorrectionHeight * 2 + topOffset;
                    mListView.setSelectionFromTop(firstItem, offset);

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setOnScrollListener(AgendaPreview2.this);
                        }
                    });
                }
            });
        } else {
            // Forward loads and refreshes leave the position to the list; only the listener is
            // attached again.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setOnScrollListener(AgendaPreview2.this);
                }
            });
        }
    }

    /**
     * Loads the whole month that contains mLastNextDate: the day is set to 1, then to the month's
     * last day, keeping the time of day. Example: day 14 of a 30-day month gives days 1 to 30. The
     * mLoading check stops onScroll from starting a second task while one runs.
     */
    private void loadNextData() {
        if (!mLoading && mHasNextData) {
            Calendar calendar = DateTimeUtil.getCalendar();
            calendar.setTimeInMillis(mLastNextDate);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            long startDate = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_MONTH,
                    calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            long endDate = calendar.getTimeInMillis();

            mLoading = true;
            new AgendaDataLoaderTask(0, startDate, endDate, false, 1)
                    .execute();
        }
    }

    /**
     * Same month range as loadNextData but around mLastPrevDate, in mode -1, so updateData
     * prepends the days.
     */
    private void loadPrevData() {
        if (!mLoading && mHasPrevData) {
            Calendar calendar = DateTimeUtil.getCalendar();
            calendar.setTimeInMillis(mLastPrevDate);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            long startDate = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_MONTH,
                    calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            long endDate = calendar.getTimeInMillis();

            mLoading = true;
            new AgendaDataLoaderTask(0, startDate, endDate, false, -1)
                    .execute();
        }
    }

    /**
     * Reloads changes for the loaded range widened to whole months: from day 1 of the first day's
     * month to the last day of the last day's month, or the current month with the time reset when
     * nothing is loaded.
     */
    private void loadUpdate() {
        if (!mLoading && mFirstLoad) {

            long startDate = 0;
            long endDate = 0;

            Calendar calendar = DateTimeUtil.getCalendar();
            if (mAdapter.mItems.size() == 0) {
                DateTimeUtil.resetTime(calendar);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startDate = calendar.getTimeInMillis();
                calendar.set(Calendar.DAY_OF_MONTH,
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = calendar.getTimeInMillis();
            } else {
                calendar.setTimeInMillis(mAdapter.getStartDate());
                startDate = calendar.getTimeInMillis();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Day 1 of the same month is never later, so min always picks it.
                startDate = Math.min(startDate, calendar.getTimeInMillis());

                calendar.setTimeInMillis(mAdapter.getEndDate());
                endDate = calendar.getTimeInMillis();
                calendar.set(Calendar.DAY_OF_MONTH,
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = Math.max(endDate, calendar.getTimeInMillis());
            }

            mLoading = true;

            // The next refresh will ask for changes from 5 seconds before this one started, so the
            // two refresh windows overlap by that much.
            long lastUpdateAt = mLastUpdateTime;
            mLastUpdateTime = System.currentTimeMillis() / 1000L - 5L;
            new AgendaDataLoaderTask(lastUpdateAt, startDate, endDate,
                    true, 0).execute();
        }
    }

    /**
     * Each piece is looked up or created once, so calling this again with the same view changes
     * nothing. Must run before onOpened and the other calls that use mAdapter or mListView.
     */
    @Override
    public void initView(View view) {
        if (mListView == null) {
            mListView = (ExpandableListView) view
                    .findViewById(android.R.id.list);

            mListView
                    .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                        @Override
                        public boolean onGroupClick(ExpandableListView parent,
                                                    View v, int groupPosition, long id) {
                            // Returning true consumes the click, so tapping a day header never
                            // collapses its group.
                            return true;
                        }
                    });
        }

        if (mEmptyView == null) {
            mEmptyView = view.findViewById(android.R.id.empty);
            mEmptyPreview = new EmptyPreview(mEmptyView, this,
                    Preview.AGENDA);
            mEmptyPreview.hide();
        }

        if (mAdapter == null) {
            mAdapter = new AgendaGroupAdapter(mCtx);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Starts the first load only when no days are shown and no task runs: the current month in
     * mode 1, so the days are appended and both anchors are set from the result.
     */
    @Override
    public void onOpened() throws CalendarCheckedException {
        isPreviewOpened = true;
        if (mAdapter.mItems.size() == 0 && !mLoading) {
            Calendar calendar = DateTimeUtil.getCalendar();
            DateTimeUtil.resetTime(calendar);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            long startDate = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_MONTH,
                    calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            long endDate = calendar.getTimeInMillis();

            // A first value for the forward anchor until the result replaces it with the loader's
            // next date.
            mLastNextDate = endDate;
            mLoading = true;
            mHasNextData = true;
            mHasPrevData = true;
            new AgendaDataLoaderTask(0, startDate, endDate, true, 1)
                    .execute();
        }
    }

    /**
     * Does nothing before the first result or while a task runs, as loadUpdate checks both.
     */
    @Override
    public void onUpdate() {
        loadUpdate();
    }

    @Override
    public void onDayChanged() {
        mDefaultActionbarTitle = DateTimeUtil.getStringDayByCalendar(
                mCtx.getResources().getStringArray(R.array.months_case), DateTimeUtil.getCalendar());
    }

    @Override
    public void reload() {
        // With mFirstLoad false, loadUpdate does nothing until onOpened loads again. A load still
        // running is dropped, so it neither blocks that load nor fills the cleared list.
        mAdapter.clear();
        // Zero makes the next refresh ask for changes since time 0.
        mLastUpdateTime = 0;
        mFirstLoad = false;
        mReloadCount++;
        mLoading = false;
    }

    /**
     * Removes the entity from every day, redraws, and switches to the empty preview if no days
     * remain.
     */
    @Override
    public void onEntityDateChanged(EntityType type, String uid) {
        mAdapter.removeEvent(type, uid, true);
        updateListState();
    }

    @Override
    public void disableScrolling(boolean disabled) {

    }

    @Override
    public void setOnEventClickListener(OnEventClickListener listener) {
        mEventClickListener = listener;
    }

    @Override
    public void setOnTodoClickListener(OnTodoClickListener listener) {
        mTodoClickListener = new OnTodoClickListenerWrapper(listener) {
            @Override
            public void onTodoDone(final Todo todo) {
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ru.pelraro.calendar.enums.Status.COMPLETED.getStatus().equals(
                                todo.getStatus())) {
                            delegate.onTodoDone(todo);
                        }
                    }
                }, 2000);
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void setOnActionbarChangedListener(
            ActionBar.OnActionBarChangedListener listener) {
        mActionbarChangedListener = listener;
    }

    /**
     * The flag is not used; the preview always does a full reload.
     */
    @Override
    public void resetPreview(boolean isNeedToResetContainer) {
        reload();
    }

    @Override
    public void wasFirstDataLoaded(boolean wasFirstDataLoaded) {

    }

    @Override
    public void setIsUpdatingEntitiesFinished(boolean wasFirstDataLoaded) {

    }

    @Override
    public void onClosed() {
        isPreviewOpened = false;
    }

    @Override
    public void invokeEntityCreationForm() {
        openNewEventCreationForm();
    }

    /**
     * Opens the creation form on the agenda page, for the current time.
     */
    protected void openNewEventCreationForm() {
        if (mActionbarChangedListener != null) {
            mActionbarChangedListener
                    .onOpenCreationEntityFormClickListener(
                            Preview.AGENDA.getIndexPage(), DateTimeUtil
                                    .getCalendar().getTimeInMillis());
        }
    }

    /**
     * Opens the creation form on the business page, for the current time.
     */
    protected void openNewTodoCreationForm() {
        if (mActionbarChangedListener != null) {
            mActionbarChangedListener
                    .onOpenCreationEntityFormClickListener(
                            Preview.BUSINESS.getIndexPage(), DateTimeUtil
                                    .getCalendar().getTimeInMillis());
        }
    }

    /**
     * Uses the stored group of today, converted to a flat position after layout, with the same
     * offset as the first scroll.
     */
    @Override
    public void scrollToToday() {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                int position = mListView
                        .getFlatListPosition(ExpandableListView
                                .getPackedPositionForGroup(mTodayGroupPosition));
                int offset = mCorrectionHeight * 2;
                mListView.setSelectionFromTop(position, offset);
            }
        });
    }

    @Override
    public void onUserChangedActivity() {

    }

    /**
     * Any finished offline task triggers a refresh of the loaded range.
     */
    @Override
    public void onOfflineTaskComplete(Task task, BaseEntity entity) {
        loadUpdate();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The title becomes clickable only when today's group is not among the visible rows. A
        // list laid out again behind another page leaves the title to that page.
        final int todayPosition = mListView
                .getFlatListPosition(ExpandableListView
                        .getPackedPositionForGroup(mTodayGroupPosition));
        // Example: today at flat row 12 with rows 10 to 15 visible keeps the title not clickable;
        // rows 20 to 25 make it clickable.
        if (isPreviewOpened) {
            if (firstVisibleItem == todayPosition) {
                mActionbarChangedListener
                        .onActionbarChangedStateClickableTitle(false);
            } else if (firstVisibleItem + visibleItemCount > todayPosition
                    && firstVisibleItem < todayPosition) {
                mActionbarChangedListener
                        .onActionbarChangedStateClickableTitle(false);
            } else {
                mActionbarChangedListener
                        .onActionbarChangedStateClickableTitle(true);
            }
        }

        // The top row with earlier data loads the previous month; a last row that is visible loads
        // the next month. The load methods check mLoading, so the many scroll callbacks start at
        // most one task.
        if (firstVisibleItem == 0 && mHasPrevData) {
            loadPrevData();
        } else if (firstVisibleItem + visibleItemCount == totalItemCount
                && mHasNextData) {
            loadNextData();
        }
    }

    /**
     * Posted, so the redraw runs on the list's thread after the current message.
     */
    @Override
    public void onContainerUpdated(int listId) {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void allowClicking() {

    }

    @Override
    public void onNewEventClick() {
        openNewEventCreationForm();
    }

    @Override
    public void onNewTodoClick() {
        openNewTodoCreationForm();
    }

    /**
     * Day string for the current date, built in the constructor and again on onDayChanged.
     */
    @Override
    public String getDefaultActionbarTitle() {
        return mDefaultActionbarTitle;
    }

}
