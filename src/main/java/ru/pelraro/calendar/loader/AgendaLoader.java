package ru.pelraro.calendar.loader;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.enums.LoaderPart;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.tasks.AgendaDataLoader;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.ui.views.AbstractPreview;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.TimeLoaderHelper;
import ru.pelraro.calendar.utils.container.IContainer;
import ru.pelraro.calendar.utils.container.OnContainerUpdateListener;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.RecurrenceHelper;
import ru.pelraro.calendar.utils.log.L;

/**
 *         Loading manager for Agenda Preview View To check available to load next
 *         or previous data as well as load it.<br>
 */
public final class AgendaLoader implements IPreviewLoader {
  private static final String TAG = AgendaLoader.class.getSimpleName();
  /**
   *         Numbers of counting days allowed for loading for the first time.<br>
   */
  private static final int COUNT_DAYS_AT_FIRST = 2;
  /**
   *         Numbers of counting days allowed for loading when user scroll tape<br>
   */
  private static final int COUNT_DAYS_NEXT = 7;
  /**
   *         Minimum count views allowed for Agenda to be visible
   */
  private final int AGENDA_MIN_COUNT_VIEWS;
  /**
   *         Part of the lists used by next loader.
   */
  private final LoaderPart NEXT_LOAD_PART = new LoaderPart(COUNT_DAYS_NEXT, COUNT_DAYS_AT_FIRST, LoaderPart.Parts.NEXT);
  /**
   *         Part of the lists used by previous loader.
   */
  private final LoaderPart PREV_LOAD_PART = new LoaderPart(COUNT_DAYS_NEXT, COUNT_DAYS_AT_FIRST, LoaderPart.Parts.PREV);

  /**
   *         Resources object
   */
  private Resources mRes;
  /**
   *         Time limitations manager
   */
  private TimeLoaderHelper mTimeLoaderHelper;
  /**
   * Time in which user initialized to create Preview tape
   */
  private long mInitializedTime;
  /**
   * Database object
   */
  private CalendarDatabase mDatabase;
  /**
   * Shots whether loadNext is currently running
   */
  private volatile boolean mIsNextPartLoading;
  /**
   * Shots whether loadPrev is currently running
   */
  private volatile boolean mIsPrevPartLoading;
  /**
   * Total count of non empty days
   */
  private volatile int mNumberOfDays;

  /**
   *             Callback listeners
   */
  private OnDynamicScrollListener mScrollListener;
  private OnLoaderDisableListener mDisableListener;
  private OnLoadDataListener mLoadListener;
  private OnExistDataChangeListener mExistChangeListener;

  /**
   *             Indicates whether next data available to load
   */
  private volatile boolean existNextData;
  /**
   *             Indicates whether previous data available to load
   */
  private volatile boolean existPreviousData;
  /**
   *             Handler object
   */
  private AgendaLoaderHandler mHandler;

  /**
   * Default constructor
   * 
   * @param timeLoader
   *          - {@link TimeLoaderHelper} object
   * @param app
   *          - {@link CalendarApplication} object
   */
  public AgendaLoader(TimeLoaderHelper timeLoader, CalendarApplication app) {
    mRes = app.getResources();
    mTimeLoaderHelper = timeLoader;
    mDatabase = CalendarApplication.openDatabase();
    AGENDA_MIN_COUNT_VIEWS = mRes.getInteger(R.integer.agenda_min_count_views);
    // Handler is built without a Looper argument, so it binds to the constructing thread's Looper.
    // Messages reach the main thread only when the constructor runs there.
    mHandler = new AgendaLoaderHandler(new WeakReference<AgendaLoader>(this));

    // Counting days first sets both flags. No listener is registered yet, so no callbacks fire
    // during construction.
    loadUniqueDayInMillis();
    loadRigorousLimitations();
  }

  /**
   * Asks manager about opportunity for loading.
   * 
   * @param position
   *          - item's position which last shown by user
   * @param count
   *          - total count of items in the preview
   * @param initializedTime
   *          - time in which user initialized to create Preview tape
   * @param isUserScrolling
   *          - shows whether user scrolling or not
   * @param ignoreReqirements
   *          - indicates whether loading requirements are ignored
   */
  @Override
  public void askLoader(int position, int count, long initializedTime, boolean isUserScrolling, boolean ignoreReqirements) {
    // No new task starts while either load is running, so two tasks never share the loading flags.
    if (mIsNextPartLoading || mIsPrevPartLoading) return;

    mInitializedTime = initializedTime;

    if (mNumberOfDays == 0) {
      setExistNextData(false);
      setExistPreviousData(false);
    } else {
      L.verbose("AgendaLoader. askLoaders. Next : [%s], Prev : [%s]", existNextData, existPreviousData);

      if (existPreviousData || existNextData) {
        AsyncDataLoader task = new AsyncDataLoader(count, ignoreReqirements, position, isUserScrolling);
        AsyncExecutor.startTask(task);
      }
    }
  }

  /**
   * Set indicator which shots whether next data is available or not.
   * 
   * @param exist
   *          - if true then listeners return true in method
   *          {@link OnExistDataChangeListener#onNextDataChanged(boolean)}
   */
  @Override
  public void setExistNextData(final boolean exist) {
    existNextData = exist;

    if (mExistChangeListener != null) {
      // From a background thread only a message code is posted. The handler re-reads existNextData
      // when the message is delivered, so the listener gets the value current at delivery.
      if (isMainThread()) mExistChangeListener.onNextDataChanged(existNextData);
      else sendTargetFromBackgroundThreadToMain(1000, NONE);
    }
  }

  @Override
  public void setExistPreviousData(boolean exist) {
    existPreviousData = exist;

    if (mExistChangeListener != null) {
      if (isMainThread()) mExistChangeListener.onPreviousDataChanged(existPreviousData);
      else sendTargetFromBackgroundThreadToMain(1001, NONE);
    }
  }

  /**
   * Method for sending messages from background thread, to target code execute in
   * main thread
   * 
   * @param target
   *          - constant
   * @param object
   *          - another params
   */
  private void sendTargetFromBackgroundThreadToMain(int target, Object object) {
    final Message message = mHandler.obtainMessage();
    message.what = target;
    message.obj = object;
    message.sendToTarget();
  }

  /**
   * Sets {@link IPreviewLoader.OnDynamicScrollListener} listener object
   * 
   * @param listener
   *          - listener {@link IPreviewLoader.OnDynamicScrollListener} object
   */
  @Override
  public void setOnDynamicScrollListener(OnDynamicScrollListener listener) {
    mScrollListener = listener;
  }

  /**
   * Sets {@link OnLoaderDisableListener} listener object
   * 
   * @param listener
   *          - {@link OnLoaderDisableListener} object
   */
  @Override
  public void setOnLoaderDisableListener(OnLoaderDisableListener listener) {
    mDisableListener = listener;
  }

  /**
   * Sets {@link OnLoadDataListener} listener object
   * 
   * @param listener
   *          - {@link OnLoadDataListener} object
   */
  @Override
  public void setOnLoadDataListener(OnLoadDataListener listener) {
    mLoadListener = listener;
  }

  @Override
  public int getNumberOfDays() {
    return mNumberOfDays;
  }

  @Override
  public void updateLoaders() {
    L.verbose("AgendaLoader. updateLoaders");
    loadUniqueDayInMillis();
    // With no days, the limits and availability checks are skipped; both flags were already
    // cleared.
    if (mNumberOfDays == 0) return;

    loadRigorousLimitations();
    checkAvailableNextData(true);
    checkAvailablePrevData(true);
  }

  @Override
  public boolean isIfOnlyLoaderActive() {
    // True while either direction still has data to load.
    return existNextData || existPreviousData;
  }

  @Override
  public void setOnExistDataChangeListener(OnExistDataChangeListener listener) {
    mExistChangeListener = listener;
  }

  /**
   * Checks special cases when count days lower than Count allowed at first time
   * and there are recurrence less than limitation or available data. Notifies the
   * scroll listener when the special case is active.
   * 
   * @param countViews
   *          - count of items in the preview
   * @return true or false
   */
  private boolean isSpecialCase(int countViews) {
    // The first COUNT_DAYS_AT_FIRST views are not counted. For example, 5 views give 3, which is
    // special only if 3 is below AGENDA_MIN_COUNT_VIEWS. Fewer than 2 views give a negative value,
    // which is never special.
    countViews = countViews - COUNT_DAYS_AT_FIRST;

    final boolean allow = mTimeLoaderHelper.isReccurencedEventsAllowGoOn();
    final int maxCountRepeats = mTimeLoaderHelper.getMaxCountRepeats();

    boolean response = false;

    if (countViews < 0 || countViews >= AGENDA_MIN_COUNT_VIEWS) return response;

    // Not special only when all three hold: fewer non-empty days than views, recurrences not
    // allowed to go on, and repeats no more than the views.
    if (mNumberOfDays < countViews && !allow && maxCountRepeats <= countViews) return response;

    response = true;
    // mScrollListener is called without a null check, so it must be set before askLoader is used.
    if (isMainThread()) mScrollListener.onDynamicScrollActive();
    else sendTargetFromBackgroundThreadToMain(1005, NONE);
    return response;
  }

  /**
   * Counts unique days which have events or pending todos.
   */
  private void loadUniqueDayInMillis() {
    String sql = StringUtil.getFormattedString("SELECT COUNT(DISTINCT day_in_millis) AS count FROM (SELECT events.day_in_millis FROM events INNER JOIN calendars ON events.calendar = calendars.uid WHERE events.temporary = '0' AND calendars.uid not in (select uid from enabled_calendars) UNION SELECT day_in_millis FROM todo WHERE status='needs-action' AND day_in_millis >= %d)",
        DateTimeUtil.getTodayInMillis());
    mNumberOfDays = CursorParser.getCountBySql(sql, mDatabase);

    L.verbose(TAG + " loadUniqueDayInMillis : [%d]", mNumberOfDays);

    // Any non-empty day marks both directions as available. The helper checks narrow this later.
    if (mNumberOfDays == 0) {
      setExistNextData(false);
      setExistPreviousData(false);
    } else {
      setExistNextData(true);
      setExistPreviousData(true);
    }
  }

  /**
   * Initialize borders of data which allowed for loading. Restriction by
   * recurrence.
   */
  private void loadRigorousLimitations() {
    mTimeLoaderHelper.loadRigorousTimeLimitations();
  }

  /**
   * Check whether data next available to load or not
   * 
   * @param ignoreExistance
   *          - shows whether ignore checking existance or not
   */
  private void checkAvailableNextData(boolean ignoreExistance) {
    // The helper is asked only when next data is currently marked missing, or when the check is
    // forced.
    if (!existNextData || ignoreExistance) {
      if (mTimeLoaderHelper.canILoadNextData()) setExistNextData(true);
      else setExistNextData(false);
    }
  }

  /**
   * Check whether data previous available to load or not
   * 
   * @param ignoreExistance
   *          - shows whether ignore checking existance or not
   */
  private void checkAvailablePrevData(boolean ignoreExistance) {
    L.verbose("checkAvailablePrevData");
    if (!existPreviousData || ignoreExistance) {
      if (mTimeLoaderHelper.canILoadPreviousData()) setExistPreviousData(true);
      else setExistPreviousData(false);
    }
  }

  /**
   * Sends to the main thread whether the special case is active or not. Does
   * nothing when called on the main thread.
   * 
   * @param active
   *          - whether the special case is active
   */
  private void notifySpecialCase(boolean active) {
    // On the main thread nothing is sent.
    if (!isMainThread()) sendTargetFromBackgroundThreadToMain(1006, active);
  }

  private boolean isMainThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  @SuppressWarnings("unchecked")
  private void processTargetFromBackground(int target, Object obj) {
    // Codes: 1000 next availability, 1001 previous availability, 1002 time window to load, 1003
    // down loader disabled, 1004 up loader disabled, 1005 dynamic scroll active. Any other code is
    // dropped.
    switch (target) {
      case 1000:
        mExistChangeListener.onNextDataChanged(existNextData);
        break;
      case 1001:
        mExistChangeListener.onPreviousDataChanged(existPreviousData);
        break;
      case 1002:
        mLoadListener.onDataToLoad((Pair<Long, Long>) obj);
        break;
      case 1003:
        mDisableListener.onDownLoaderDisabled();
        break;
      case 1004:
        mDisableListener.onUpLoaderDisabled();
        break;
      case 1005:
        mScrollListener.onDynamicScrollActive();
        break;
    }
  }

  /**
   * Static, and holds the loader weakly, so queued messages do not keep the loader alive. Messages
   * that arrive after it is collected are dropped.
   */
  private static final class AgendaLoaderHandler extends Handler {
    private final WeakReference<AgendaLoader> mWeakRef;

    public AgendaLoaderHandler(WeakReference<AgendaLoader> reference) {
      mWeakRef = reference;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (mWeakRef != null) {
        AgendaLoader mPresenter = mWeakRef.get();
        if (mPresenter != null) mPresenter.processTargetFromBackground(msg.what, msg.obj);
      }
    }
  };

  private class AsyncDataLoader implements Runnable {
    private int mCountViews;
    private final boolean mIgnoreRequirements;
    private final int mPosition;
    private final boolean isUserScrolling;

    /**
     * Initialize params
     * 
     * @param countViews
     *          - count of items in the preview
     * @param ignore
     *          - shows whether ignore checking existance or not
     * @param position
     *          - item's position which last shown by user
     * @param scrolling
     *          - shows whether user scrolling or not
     */
    public AsyncDataLoader(int countViews, boolean ignore, int position, boolean scrolling) {
      mCountViews = countViews;
      mIgnoreRequirements = ignore;
      mPosition = position;
      isUserScrolling = scrolling;
    }

    @Override
    public void run() {
      L.verbose("AgendaLoader. Run!");
      // Special cases
      if (isSpecialCase(mCountViews) && !mIgnoreRequirements) {
        if (isIfOnlyLoaderActive()) notifySpecialCase(true);
        if (existNextData) {
          if (existPreviousData) loadPrev();
          else loadNext();
        } else {
          if (existPreviousData) loadPrev();
          else {
            sendTargetFromBackgroundThreadToMain(1004, IPreviewLoader.NONE);
            sendTargetFromBackgroundThreadToMain(1003, IPreviewLoader.NONE);
          }
        }
      } else {
        notifySpecialCase(false);

        // Bottom reached: the position equals a non-zero view count.
        if (mPosition == mCountViews && mCountViews > 0 && existNextData) { // Bottom ended
          loadNext();
        } else if (mPosition == 0 && (existPreviousData || existNextData)) { // Top ended
          // Previous data loads only on a real scroll or when requirements are ignored. Otherwise
          // availability is only rechecked.
          if (existPreviousData && (isUserScrolling || mIgnoreRequirements)) loadPrev();
          else checkAvailablePrevData(true);

          // A short list is also filled from below.
          if (mCountViews < AGENDA_MIN_COUNT_VIEWS) loadNext();
        } else {
          checkAvailableNextData(true);
          checkAvailablePrevData(true);
        }
      }
    }

    /**
     * Loads the next part of data.
     */
    private void loadNext() {
      // Skips the load while the helper is busy or another next load is running. The flag is
      // cleared only after the result message is sent.
      if (mTimeLoaderHelper.isLoading() || mIsNextPartLoading) return;

      L.verbose("AgendaLoader. loadNext");
      mIsNextPartLoading = true;
      // Each load subtracts COUNT_DAYS_AT_FIRST from the task's view count, and the value carries
      // across calls in the same run. For example, 10 views become 8 after loadPrev, then 6 if the
      // top-ended branch also calls loadNext.
      mCountViews -= COUNT_DAYS_AT_FIRST;

      boolean canLoad = mTimeLoaderHelper.canILoadNextData();
      // Loading still goes on when the helper refuses, as long as the maximum recurrence repeat
      // count is above the adjusted view count.
      if (!canLoad && mTimeLoaderHelper.getMaxCountRepeats() > mCountViews) canLoad = true;

      if (canLoad) {
        setExistNextData(true);
        int rows = 0;
        Pair<Long, Long> times = null;
        Long finishedTime = null;
        String sqlQuery = "";
        // Loops until more than AGENDA_MIN_COUNT_VIEWS rows are found, unless an exit condition
        // below breaks out first.
        while (rows <= AGENDA_MIN_COUNT_VIEWS) {
          finishedTime = mTimeLoaderHelper.getCurrentTimeLimitations().second;
          times = mTimeLoaderHelper.getLoadedTimePair(NEXT_LOAD_PART.getPart());
          sqlQuery = AgendaDataLoader.getDaysQuery(mInitializedTime, times, AbstractPreview.LoadMode.NEW_FROM_LOADER, true);
          rows = CursorParser.getCountRowsBySql(sqlQuery, mDatabase);
          // An empty window makes the search widen. Each pass keeps the end of the current limits
          // as the start, takes the end of a fresh pair from the helper, and adds to the row
          // count. It stops once past the rigorous upper limit or once enough rows are found.
          if (rows == 0) {
            do {
              if (rows > AGENDA_MIN_COUNT_VIEWS) break;
              else {
                times = Pair.create(finishedTime, mTimeLoaderHelper.getLoadedTimePair(NEXT_LOAD_PART.getPart()).second);
                sqlQuery = AgendaDataLoader.getDaysQuery(mInitializedTime, times, AbstractPreview.LoadMode.NEW_FROM_LOADER, true);
                rows += CursorParser.getCountRowsBySql(sqlQuery, mDatabase);
                if (rows > 0 && mCountViews >= AGENDA_MIN_COUNT_VIEWS) break;
                // When the stored rows still give nothing, agenda items are built for the window,
                // recurrences are expanded into them, and empty items are dropped. The surviving
                // days count as rows, so days that only have recurring events still end the
                // search.
                if (rows == 0) {
                  SortedMap<Long, AgendaItem> list = EntityUtil.createAgendaItemsForPeriod(times, mRes);
                  RecurrenceHelper helper = new RecurrenceHelper(Preview.AGENDA, new DummyContainer(list));
                  helper.parse();
                  EntityUtil.cleanEmptyAgendaItems(list);
                  rows += list.size();
                  if (rows > 0 && mCountViews >= AGENDA_MIN_COUNT_VIEWS) break;
                }
              }
            } while (times.second <= mTimeLoaderHelper.getRigorousTimeLimitation().second);
          }

          // Next data is marked missing only when all three hold: the helper refuses, repeats
          // cannot extend past the view count (or the count is 0 or less), and no rows were found.
          if (!mTimeLoaderHelper.canILoadNextData() && (mTimeLoaderHelper.getMaxCountRepeats() <= mCountViews || mCountViews <= 0)
              && rows <= 0) canLoad = false;
          else canLoad = true;

          setExistNextData(canLoad);

          // Stop when enough rows exist for a full list, when rows alone or together with the
          // views reach the number of non-empty days, or when the window has passed the rigorous
          // limit.
          if (rows > 0 && mCountViews >= AGENDA_MIN_COUNT_VIEWS || rows >= mNumberOfDays || mCountViews + rows >= mNumberOfDays
              || times.second > mTimeLoaderHelper.getRigorousTimeLimitation().second) break;
        }

        // Nothing found and nothing left means the down loader is disabled. Otherwise the last
        // window searched is sent for loading.
        if (rows <= 0 && !canLoad) sendTargetFromBackgroundThreadToMain(1003, IPreviewLoader.NONE);
        else
          sendTargetFromBackgroundThreadToMain(1002, times);
      } else sendTargetFromBackgroundThreadToMain(1003, IPreviewLoader.NONE);
      mIsNextPartLoading = false;
    }

    /**
     * Loads the previous part of data.
     */
    private void loadPrev() {
      if (mTimeLoaderHelper.isLoading() || mIsPrevPartLoading) return;

      L.verbose("AgendaLoader. loadPrev");
      mIsPrevPartLoading = true;
      mCountViews -= COUNT_DAYS_AT_FIRST;

      boolean canLoad = mTimeLoaderHelper.canILoadPreviousData();

      if (canLoad) {
        setExistPreviousData(true);
        int rows = 1;
        Pair<Long, Long> times = null;
        Long beginTime = null;
        String sqlQuery = "";
        while (rows <= AGENDA_MIN_COUNT_VIEWS) {
          beginTime = mTimeLoaderHelper.getCurrentTimeLimitations().first;
          times = mTimeLoaderHelper.getLoadedTimePair(PREV_LOAD_PART.getPart());
          sqlQuery = AgendaDataLoader.getDaysQuery(mInitializedTime, times, AbstractPreview.LoadMode.NEW_FROM_LOADER, true);
          rows = CursorParser.getCountRowsBySql(sqlQuery, mDatabase);
          if (rows == 0) {
            do {
              if (rows > AGENDA_MIN_COUNT_VIEWS) break;
              else {
                // Mirror of the forward search: the window runs from the start of a fresh pair up
                // to the start of the current limits.
                times = Pair.create(mTimeLoaderHelper.getLoadedTimePair(PREV_LOAD_PART.getPart()).first, beginTime);
                sqlQuery = AgendaDataLoader.getDaysQuery(mInitializedTime, times, AbstractPreview.LoadMode.NEW_FROM_LOADER, true);
                rows += CursorParser.getCountRowsBySql(sqlQuery, mDatabase);
                if (rows > 0 && mCountViews >= AGENDA_MIN_COUNT_VIEWS) break;
                if (rows == 0) {
                  SortedMap<Long, AgendaItem> list = EntityUtil.createAgendaItemsForPeriod(times, mRes);
                  RecurrenceHelper helper = new RecurrenceHelper(Preview.AGENDA, new DummyContainer(list));
                  helper.parse();
                  EntityUtil.cleanEmptyAgendaItems(list);
                  rows += list.size();
                  if (rows > 0 && mCountViews >= AGENDA_MIN_COUNT_VIEWS) break;
                }
              }
            } while (times.first >= mTimeLoaderHelper.getRigorousTimeLimitation().first);
          }

          if (!mTimeLoaderHelper.canILoadPreviousData() && (mTimeLoaderHelper.getMaxCountRepeats() <= mCountViews || mCountViews <= 0)
              && rows <= 0) canLoad = false;
          else canLoad = true;

          setExistPreviousData(canLoad);

          if (rows > 0 && mCountViews >= AGENDA_MIN_COUNT_VIEWS || rows >= mNumberOfDays || mCountViews + rows >= mNumberOfDays
              || times.first < mTimeLoaderHelper.getRigorousTimeLimitation().first) break;
        }

        // Same rule as loadNext, but a dead end disables the up loader.
        if (rows <= 0 && !canLoad) sendTargetFromBackgroundThreadToMain(1004, IPreviewLoader.NONE);
        else
          sendTargetFromBackgroundThreadToMain(1002, times);
      } else sendTargetFromBackgroundThreadToMain(1004, IPreviewLoader.NONE);
      mIsPrevPartLoading = false;
    }
  }

  /**
   * Dummy container
   */
  class DummyContainer implements IContainer<AgendaItem> {

    SortedMap<Long, AgendaItem> map;

    /**
     * @param map
     * Items of the container.
     */
    DummyContainer(SortedMap<Long, AgendaItem> map) {
      this.map = map;
    }

    @Override
    public void clear() {
      // Empty
    }

    @Override
    public int size() {
      return map.size();
    }

    @Override
    public boolean containsTime(long dayInMillis) {
      return false;
    }

    @Override
    public void putNewMap(SortedMap<Long, AgendaItem> map) {
      // Empty
    }

    @Override
    public void putKeyValue(long dayInMillis, AgendaItem object) {
      // Empty
    }

    @Override
    public AgendaItem getValue(long dayInMillis) {
      return null;
    }

    @Override
    public void notifyChanges() {
      // Empty
    }

    @Override
    public List<AgendaItem> getListValues() {
      return new ArrayList<AgendaItem>(map.values());
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

    @Override
    public void putEntryIfAbsence(Map.Entry<Long, AgendaItem> object) {
      // Empty
    }

    @Override
    public boolean equalsBlockByTime(long dayInMillis, int type) {
      return false;
    }

    @Override
    public int getNearDayPositionNextToToday() {
      return 0;
    }

    @Override
    public int getBlockPositionAtTapeByTimeAndType(long longExtra, int intExtra) {
      return 0;
    }

    @Override
    public void sortByPreview(Preview preview) {
    }

    @Override
    public void validateItems(Preview preview) {
    }

    @Override
    public void removeEntity(BaseEntity event) {
    }

    @Override
    public void setNotifyChanges(boolean notifyChanges) {
    }

    @Override
    public void mergeEntities(SortedMap<Long, AgendaItem> item) {
    }

    @Override
    public void setOnContainerUpdateListener(OnContainerUpdateListener listener) {
    }

    @Override
    public long getTimeByPosition(int pos) {
      return 0;
    }

    @Override
    public int getItemPositionByDayInMillis(long dayInMillis) {
      return 0;
    }
  }
}
