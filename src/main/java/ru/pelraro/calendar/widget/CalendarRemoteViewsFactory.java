/*
 * Supplies the rows of a home-screen widget list showing agenda days from the reset time of the
 * current calendar to one day later. The host calls onDataSetChanged, which runs loadData: it
 * queries AgendaDataLoader for changes since mUpdatedAt and merges them into mDays through
 * onDataLoaded, while getCount and getViewAt render mDays or one placeholder row. A receiver
 * registered in onCreate and unregistered in onDestroy calls clear on two app broadcasts, so the
 * next load starts from a zero timestamp. mDays and mUpdatedAt are read and written under the
 * instance monitor.
 */
package ru.pelraro.calendar.widget;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.tasks.AgendaDataLoader;
import ru.pelraro.calendar.ui.CalendarViewBuilder;
import ru.pelraro.calendar.ui.views.AbstractPreview;
import ru.pelraro.calendar.utils.Counter;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;

/**
 * Фабрика представлений для отображения на Home экране календаря, на базе ListView
 */
@TargetApi(11)
public class CalendarRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * getUniqueCode multiplies (position + 1) by this, so position 2 gives 29997 as the starting
     * value of that row's Counter.
     */
    private static final int RANDOM_MULTIPLYER = 9999;
    private final Context mContext;
    /**
     * Seconds value passed as "since" to the loader; it is 0 after construction or clear().
     */
    private long mUpdatedAt;
    private CleanContainerReceiver mReceiver;
    
    //Полученные задачи со статусом "Выполнена"
    private List<String> mCompletedTodo;
    /**
     * Days kept in ascending getTime order by the merge in onDataLoaded; the constructor's
     * capacity of 2 is only an initial size.
     */
    private List<AgendaItem> mDays;
    
    //2 вида отображения: событие, выходной
    private static final int MAX_SIZE_DIFFERENT_VIEWS = 2;
    
    
    public CalendarRemoteViewsFactory(final Context context) {
        mContext = context.getApplicationContext();
        mDays = new ArrayList<AgendaItem>(MAX_SIZE_DIFFERENT_VIEWS);
    }
    

    
    /**
     * Добавление загруженных данных в существующий список.
     * @param events элементы для отображения в списке
     * @param deletedEvents удаленные события
     * @param deletedTodo удаленные задачи
     * @param completedTodo задачи со статусом "Выполнена"
     */
    public synchronized void onDataLoaded(final List<AgendaItem> events,
            final List<String> deletedEvents, final List<String> deletedTodo,
            final List<String> completedTodo) {

        // On a first or post-clear load the items are taken as loaded, already sorted by loadData;
        // the deleted and completed lists are not used and mCompletedTodo is not updated in this
        // branch.
        if (mDays.isEmpty()) {
            mDays.addAll(events);
        } else {
            /*
             * Удаление событий
             */
            for (String uid : deletedEvents) {
                int size = mDays.size();

                for (int i = 0; i < size; i++) {
                    AgendaItem ai = mDays.get(i);

                    ai.removeChangedEntityFromWrongPlace(EntityType.EVENT, uid);

                    if (ai.isEmpty()) {
                        // Stepping i and size back after a removal makes the next pass read the
                        // element that moved into slot i; with days A, B, C and A removed, i
                        // returns to 0 and reads B.
                        mDays.remove(i--);
                        size--;
                    } else {
                        ai.sortByPreview(Preview.AGENDA);
                    }
                }
            }

            for (String uid : deletedTodo) {
                int size = mDays.size();

                for (int i = 0; i < size; i++) {
                    AgendaItem ai = mDays.get(i);

                    ai.removeChangedEntityFromWrongPlace(EntityType.TODO, uid);

                    if (ai.isEmpty()) {
                        mDays.remove(i--);
                        size--;
                    } else {
                        ai.sortByPreview(Preview.AGENDA);
                    }
                }
            }

            /*
             * Если сохранена ранее инфа о задачах со статусом "Выполнено",
             * которые не были отображены.
             */
            if (mCompletedTodo != null) {
                mCompletedTodo.removeAll(deletedTodo);

                for (AgendaItem ai : events) {
                    mCompletedTodo.removeAll(ai.getTodoList());
                }

                for (String uid : mCompletedTodo) {
                    int size = mDays.size();

                    for (int i = 0; i < size; i++) {
                        AgendaItem ai = mDays.get(i);

                        ai.removeChangedEntityFromWrongPlace(EntityType.TODO, uid);

                        if (!ai.isProcessed()) {
                            ai.sortByPreview(Preview.AGENDA);
                        }

                        if (ai.isEmpty()) {
                            mDays.remove(i--);
                            size--;
                        }
                    }
                }
            }

            /*
             * Задача могла поменять ту статус и свое положение во времени.
             */
            mCompletedTodo = completedTodo;
            if (mCompletedTodo != null) {
                for (String uid : mCompletedTodo) {
                    for (AgendaItem ai : mDays) {
                        Todo todo = ai.getTodoMap().get(uid);
                        if (todo != null) {
                            todo.setStatus(Status.COMPLETED.getStatus());
                        }
                    }
                }
            }

            /*
             * Добавление событий и сортировка в дне
             */
            for (AgendaItem ai : events) {
                // The days stay in ascending getTime order. An incoming day is merged into the day
                // with equal time, or inserted as a new item before the first later day, or at the
                // end if there is none.
                int size = mDays.size();

                // The extra pass with i == size has curr null and appends the day at the end; with
                // times 10 and 30 stored, an incoming 20 skips index 0 and is inserted at index 1.
                for (int i = 0; i <= size; i++) {
                    AgendaItem curr = i < size ? mDays.get(i) : null;

                    if (curr != null && curr.getTime() < ai.getTime()) {
                        continue;
                    } else if (curr == null || curr.getTime() > ai.getTime()) {
                        // A fresh item receives the merge so that a day whose merge leaves nothing
                        // is not inserted.
                        curr = new AgendaItem();
                        curr.merge(ai);

                        if (!curr.isEmpty()) {
                            mDays.add(i, curr);
                            curr.sortByPreview(Preview.AGENDA);
                        }
                    } else {
                        curr.merge(ai);

                        if (curr.isEmpty()) {
                            // An existing day left empty by the merge is dropped rather than shown
                            // blank.
                            mDays.remove(i);
                        } else {
                            curr.sortByPreview(Preview.AGENDA);
                        }
                    }

                    // Each incoming day affects exactly one position, so the scan stops here.
                    break;
                }
            }
        }
    }
    
    @Override
    public void onCreate() {
        // The receiver reaches the factory only through a weak reference, so registration does not
        // keep the factory reachable.
        mReceiver = new CleanContainerReceiver(new WeakReference<CalendarRemoteViewsFactory>(this));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.pelraro.calendar.action.ACTION_UPDATE_CALENDAR_CHANGED");
        intentFilter.addAction("ru.pelraro.calendar.action.ACTION_CLEAN_WIDGET_CONTAINER");
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // IllegalArgumentException, thrown when the receiver is not registered, is ignored; any
        // other failure is reported.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // ресивер уже не зарегистрирован
        } catch (Exception e) {
            CalendarApplication.CrashReporter.sendException(e);
        }   
    }

    @Override
    public synchronized int getCount() {
        // An empty list still yields one row, the placeholder built by getViewAt.
        return mDays.isEmpty() ? 1 : mDays.size();
    }

    @Override
    public synchronized RemoteViews getViewAt(int position) {
        RemoteViews row;
        
        // For the placeholder the position is ignored, since getCount reports only one row.
        if (mDays.isEmpty()) {
            row = new RemoteViews(mContext.getPackageName(), R.layout.layout_inform);
            row.setViewVisibility(R.id.widget__info_layout_tv, View.VISIBLE);
            row.setTextViewText(R.id.widget__info_layout_tv, mContext.getString(R.string.label__free_day));
            row.setViewVisibility(R.id.widget__info_layout_iv, View.VISIBLE);
        }
        else {
            row = new RemoteViews(mContext.getPackageName(), R.layout.item_widget_agenda_day);

            AgendaItem item = mDays.get(position);
            Counter counter = new Counter(getUniqueCode(position));
            
            // The container is emptied before buildAgendaItem adds the views for this day.
            row.removeAllViews(R.id.widget__agenda_day_container);
            CalendarViewBuilder.buildAgendaItem(mContext, row, R.id.widget__agenda_day_container, item, counter);
        }
        
        return row;
    }

    private int getUniqueCode(final int position) {
        return (position + 1) * RANDOM_MULTIPLYER;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used: the placeholder and the agenda day.
        return MAX_SIZE_DIFFERENT_VIEWS;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change when days are inserted or removed, so they are
        // declared unstable.
        return false;
    }

    /**
     * Загрузка данных, после получения уведомления о том, что данные для отображения загружены
     */
    @Override
    public void onDataSetChanged() {
        L.verbose("Widget. onDataSetChanged");
        loadData();
    }
    
    private void loadData() {
        // Current time in seconds minus 5; stored as the next "since", so the following query also
        // covers the 5 seconds before this load began.
        long uT = (System.currentTimeMillis()/1000) - 5;
        long since;
        // Only the timestamp is read under the lock; the loader queries run unlocked so getCount
        // and getViewAt are not blocked meanwhile.
        synchronized (this) {
            since = mUpdatedAt;
        }
        
        long zeroTime;
        long initialBottomBoundary;

        Calendar calendar = DateTimeUtil.getCalendar();
        DateTimeUtil.resetTime(calendar);
        
        zeroTime = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        initialBottomBoundary = calendar.getTimeInMillis();
        
        AgendaDataLoader loader = new AgendaDataLoader(AbstractPreview.LoadMode.CREATE);
        
        List<AgendaItem> data = new ArrayList<AgendaItem>(loader.load(zeroTime,
                initialBottomBoundary, since, false).values());
        
        for (AgendaItem item : data) {
            item.sortByPreview(Preview.AGENDA);
        }
        
        // Deleted events are queried by "since" alone, without the day window.
        List<String> deletedEvents = loader.loadDeletedEvents(since);
        List<String> deletedTodo = loader.loadDeletedTodo(zeroTime, initialBottomBoundary,
                since);
        List<String> completedTodo = loader.loadCompletedTodo(zeroTime,
                initialBottomBoundary, since);
        
        synchronized (this) {
            // Results are applied only if clear() did not change mUpdatedAt during the queries and
            // something was returned; otherwise they are dropped and mUpdatedAt is kept, so the
            // same window is queried again next time.
            if (since == mUpdatedAt && (!data.isEmpty() || !deletedEvents.isEmpty()
                    || !deletedTodo.isEmpty() || !completedTodo.isEmpty())) {
                mUpdatedAt = uT;
                onDataLoaded(data, deletedEvents, deletedTodo, completedTodo);
            }
        }
    }
    
    /**
     * Resetting the timestamp to 0 makes the next loadData fetch everything from scratch into the
     * empty list.
     */
    private synchronized void clear() {
        mDays.clear();
        mUpdatedAt = 0;
    }
    
    
    /**
     * Обработчик широковещательных сообщений от приложения.
     */
    public static final class CleanContainerReceiver extends BroadcastReceiver {
        
        private final WeakReference<CalendarRemoteViewsFactory> mWeakReference;

        public CleanContainerReceiver(final WeakReference<CalendarRemoteViewsFactory> weakReference) {
            mWeakReference = weakReference;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            L.verbose("Widget. CleanContainerReceiver. onReceive : [%s]", action);
            
            
            // If the factory has already been collected the broadcast is ignored.
            if (mWeakReference != null && mWeakReference.get() != null) {
                if ("ru.pelraro.calendar.action.ACTION_UPDATE_CALENDAR_CHANGED".equals(action)
                        || "ru.pelraro.calendar.action.ACTION_CLEAN_WIDGET_CONTAINER".equals(action)) {

                    // Only the container is cleared here; the rows are rebuilt on the next
                    // onDataSetChanged.
                    mWeakReference.get().clear();
                }
            }
        }
    } 
    
}
