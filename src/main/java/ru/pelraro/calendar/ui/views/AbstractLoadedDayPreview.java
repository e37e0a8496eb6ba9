/*
 * Base for the agenda and day previews; it loads AgendaItem data in background tasks and feeds it
 * to a list adapter. A preview loader, AgendaLoader or DayLoader depending on the preview type,
 * asks for a time range; addAgendaTask pushes a task onto a stack, and performAgendaTask runs at
 * most one at a time. When a task completes, its items are merged into the data container and
 * MSG_DATA is posted to DayHandler. processData then refreshes the loader flags and the adapter,
 * clears the current task and starts the next one. Container updates post a separate message that
 * snapshots the container's list and rebuilds the adapter.
 */
package ru.pelraro.calendar.ui.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.Stack;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.enums.LoaderPart;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.loader.AgendaLoader;
import ru.pelraro.calendar.loader.DayLoader;
import ru.pelraro.calendar.loader.IPreviewLoader;
import ru.pelraro.calendar.tasks.AgendaDataLoader;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.BackgroundAgendaTask;
import ru.pelraro.calendar.tasks.TaskIdGenerator;
import ru.pelraro.calendar.utils.container.IContainer;
import ru.pelraro.calendar.utils.container.OnContainerUpdateListener;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.Event24Helper;
import ru.pelraro.calendar.utils.entity.RecurrenceHelper;
import ru.pelraro.calendar.utils.log.L;

public abstract class AbstractLoadedDayPreview extends AbstractPreview implements BackgroundAgendaTask.OnBackgroundAgendaTaskListener, OnContainerUpdateListener,
																				  CalendarListView.OnListViewUserScrollListener, IPreviewLoader.OnDynamicScrollListener,
																				  IPreviewLoader.OnLoaderDisableListener, IPreviewLoader.OnLoadDataListener,
																				  IPreviewLoader.OnExistDataChangeListener, AbstractPreview.OnAutoScrollFinishListener {

	public static interface OnDayHeaderChangeListener {
		public void onDayHeaderChanged(AgendaItem item);
	}
	
	protected LayoutInflater mInflater;
	protected final Event24Helper mEvent24Helper;
	protected TimeLayout.OnPlaceholderClickListener mPlaceholderClickListener;
	
	protected final IContainer<AgendaItem> mDataContainer;
	protected DayHandler mHandler;
	protected List<AgendaItem> mListValues;
	/**
	 * Pending tasks: pop takes the newest, so if B and then C are queued while A runs, C starts
	 * after A, and B after C.
	 */
	private final Stack<BackgroundAgendaTask> mAgendaTasksStack;
	/**
	 * The running task; only processData clears it, which is what lets performAgendaTask start the
	 * next one.
	 */
	private BackgroundAgendaTask mCurrentAgendaTask;
	
	protected int mFirstVisiblePosition = -1;
	protected int mLastVisibleItem = -1;
	protected int mLastCountItems = -1;
	protected long mSelectedDayInMillis;
	/**
	 * True for the agenda preview and false for the day preview, as set by initLoaders, and passed
	 * to each new task.
	 */
	private boolean isExpiredRequiredToLoad;
	protected boolean mIsFromMonth;
	protected boolean needAnimation;
	protected boolean needScrollToWorkingTime;
	protected boolean mNeedToUpdateDayHeader;
	protected boolean mUseTodayPosition;
	
	protected int mTitleDayOnTapeHeigth;
	/**
	 * Set to NEW_FROM_LOADER whenever a loader requests more data.
	 */
	protected LoadMode mLoadModeForDayHeader = LoadMode.NONE;
	protected int mHeigthLoaderOffset;
	protected int mTimeLayoutHeigth;
	protected int mStartWorkingTime;
	
	protected OnDayHeaderChangeListener mDayHeaderChangeListener;
	
	/**
	 * Static and holding only a weak reference, so queued messages don't keep a discarded preview
	 * alive; messages that arrive after it is collected are dropped. Built with the no-argument
	 * Handler constructor, it runs on the looper of the thread that constructs the preview.
	 */
	private static class DayHandler extends Handler{
		
		public static final int MSG_ADAPTER = 100;
		public static final int MSG_DATA = 101;
		
		private final WeakReference<AbstractLoadedDayPreview> mTarget;
		
		public DayHandler(AbstractLoadedDayPreview target) {
			mTarget = new WeakReference<AbstractLoadedDayPreview>(target);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AbstractLoadedDayPreview dayPreview = mTarget.get();
			if (dayPreview != null) {
				switch (msg.what) {
					// A container change. A previously empty list marks the view to scroll to
					// working time; then the container's list is snapshotted, its size recorded
					// and the adapter rebuilt with refresh.
					case MSG_ADAPTER:
						if (dayPreview.mListViewSize == 0) {
							dayPreview.needScrollToWorkingTime = true;
						}
						dayPreview.mListValues = dayPreview.mDataContainer.getListValues();
						dayPreview.mListViewSize = dayPreview.mListValues.size();
						dayPreview.initAdapter(true);
					break;
					
					// A finished background task.
					case MSG_DATA:
						dayPreview.processData();
					break;
				}
			}
		}
	}

	public AbstractLoadedDayPreview(BaseActivity ctx, Preview preview) {
		super(ctx, preview);
		
		long startTime = System.currentTimeMillis();
		mListValues = new ArrayList<AgendaItem>(0);
		mInflater = LayoutInflater.from(mCtx);
		mAgendaTasksStack = new Stack<BackgroundAgendaTask>();
		mEvent24Helper = new Event24Helper(mRes);
		mHeigthLoaderOffset = mRes.getDimensionPixelSize(R.dimen.heigth_loader) + 
							  mRes.getDimensionPixelSize(R.dimen.heigth_loader_correction_while_auto_scroll);
		mTimeLayoutHeigth = -1;
		
		// The handler exists before the container listener is registered below, so container
		// updates can be posted from the start.
		initHandler();
		
		L.verbose("Performance. Creating object {AbstractLoadedDayPreview} : [%d]", (System.currentTimeMillis() - startTime));
		
		// The agenda preview reads the agenda container, and every other preview type reads the
		// day container.
		if (Preview.AGENDA == mPreview) {
			mDataContainer = mContainer.getAgendaContainer();
		} else {
			mDataContainer = mContainer.getDayContainer();
		}
		
		mDataContainer.setOnContainerUpdateListener(this);
		
		// initLoaders must follow the container choice because DayLoader is built with
		// mDataContainer.
		initLoaders();
	}
	
	/**
	 * Merges the data on the calling thread, then leaves the adapter and queue work to the handler
	 * by posting MSG_DATA.
	 */
	@Override
	public synchronized void onAgendaTaskCompleted(SortedMap<Long, AgendaItem> emails, boolean isUpdate, LoadMode loadMode, long taskId) {
		processLoadedData(emails);
		
		if (mHandler != null) {	
			Bundle bundle = new Bundle();
			bundle.putBoolean("biz.cactussoft.mail.calendar.extras.IS_UPDATING", isUpdate);
			Message msg = mHandler.obtainMessage();
			msg.what = DayHandler.MSG_DATA;
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}
	
	/**
	 * Any queued MSG_ADAPTER is dropped before a new one is posted, so several updates before the
	 * handler runs cause a single rebuild.
	 */
	@Override
	public void onContainerUpdated(int containerId) {
		if (mHandler != null) {
			mHandler.removeMessages(DayHandler.MSG_ADAPTER);
			final Message message = mHandler.obtainMessage();
			message.what = DayHandler.MSG_ADAPTER;
			message.sendToTarget();
		}
	}
	
	/**
	 * Subscribes to the shared container as well as to the per-preview data container registered
	 * in the constructor.
	 */
	public void listenContainerUpdates() {
		mContainer.setOnContainerUpdateListener(this);
	}
	
	@Override
	public void onUserScroll(boolean scroll) {
		isUserScrolling = scroll;
	}
	
	/**
	 * A loader request ends the user-scroll state and loads the requested range relative to the
	 * initialized time.
	 */
	@Override
	public void onDataToLoad(Pair<Long, Long> times) {
		isUserScrolling = false;
		mLoadModeForDayHeader = LoadMode.NEW_FROM_LOADER;
		addAgendaTask(mInitializedTime, times, false, LoadMode.NEW_FROM_LOADER);
	}
	
	/**
	 * No further data below: the loader is told so and the adapter is rebuilt without refresh.
	 */
	@Override
	public void onDownLoaderDisabled() {
		mPreviewLoader.setExistNextData(false);
		initAdapter(false);
	}
	
	@Override
	public void onUpLoaderDisabled() {
		mPreviewLoader.setExistPreviousData(false);
		initAdapter(false);
	}
	
	@Override
	public void onDynamicScrollActive() {
		needDynamicScrolling = true;
	}
	
	@Override
	public void onFirstVisibleItem(long timestamp) {
		mVisibleItemMillis = timestamp;
		mFirstVisibleItemDayInMillis = timestamp;
	}
	
	/**
	 * The empty state is recomputed from the container whatever the flag says.
	 */
	@Override
	public void onNextDataChanged(boolean exist) {
		processEmptyPreview(mDataContainer);
	}
	
	@Override
	public void onPreviousDataChanged(boolean exist) {
		processEmptyPreview(mDataContainer);
	}
	
	/**
	 * Restores the user-scroll listener once an automatic scroll ends; disablePreview removes it.
	 */
	@Override
	public void onAutoScrollStopped() {
		setOnListViewUserScrollListener(this);
	}
	
	protected abstract void initAdapter(boolean refresh);
	
	protected void setOnPlaceholderClickListener(TimeLayout.OnPlaceholderClickListener placeholderClickListener) {
		mPlaceholderClickListener = placeholderClickListener;
	}
	
	protected void setOnDayHeaderChangeListener(OnDayHeaderChangeListener dayHeaderChangeListener) {
		mDayHeaderChangeListener = dayHeaderChangeListener;
	}
	
	/**
	 * Each task gets a fresh id and the current expired-loading flag. The background flag is
	 * raised before the task is queued, and the task starts at once only if nothing else is
	 * running.
	 */
	protected final void addAgendaTask(long timeStamp, Pair<Long, Long> times, boolean isUpdating, LoadMode loadMode) {
		final long id = TaskIdGenerator.getInstance().generate();

		final BackgroundAgendaTask backgroundTask = new BackgroundAgendaTask(new AgendaDataLoader(loadMode), this, timeStamp, times, isExpiredRequiredToLoad, isUpdating, loadMode, id, true);
		isBackgroundTaskPerforming = true;

		mAgendaTasksStack.add(backgroundTask);
		performAgendaTask();
	}
	
	protected void disablePreview() {
		isPreviewOpened = false;
		removeOnListViewUserScrollListener();
	}
	
	/**
	 * The initial range is the FIRST loader part, loaded in CREATE mode.
	 */
	protected void loadFirstData() {
		final Pair<Long, Long> times = mTimeLoaderHelper.getLoadedTimePair(LoaderPart.Parts.FIRST);
		addAgendaTask(mInitializedTime, times, false, LoadMode.CREATE);
	}
	
	/**
	 * Before the first load there is no recurrence result to take, so mCrossResult keeps its
	 * value.
	 */
	protected void processRecurrenceEvents() {
		if (wasFirstDataLoaded) {
			mCrossResult = mCrossHelper.getResult();
			mEvent24Helper.loadEvents(mTimeLoaderHelper.getCurrentTimeLimitations(), false);
		}
	}
	
	protected void loadRigorousTimeBorder() {
		mTimeLoaderHelper.loadRigorousTimeLimitations();
	}
	
	protected boolean isStackOfTasksEmpty() {
		return mAgendaTasksStack.isEmpty();
	}
	
	/**
	 * Drops queued tasks only; a task already started stays current and its result is still
	 * processed.
	 */
	protected void cleanStack() {
		mAgendaTasksStack.clear();
	}
	
	/**
	 * Restarts from today: queued tasks go, loader levels and the time loader restart from today's
	 * millis, loaders are rebuilt, 24-hour events are cleared and, if asked, the container is
	 * emptied. Zeroing both list sizes makes the next MSG_ADAPTER request a scroll to working
	 * time.
	 */
	protected void resetBasePreview(boolean isClearDataContainer) {
		cleanStack();
		mTimeLoaderHelper.resetLevels();
		final long currentTimestamp = DateTimeUtil.getTodayInMillis();
		initTimeLoader(currentTimestamp);
		
		if (Preview.AGENDA.equals(mPreview)) {
			sNeedMarginTop = true;
		}

		initLoaders();
		mEvent24Helper.clean();
		
		if (isClearDataContainer) {
			mDataContainer.clear();
			L.verbose("Timezone. resetContainer. Preview : [%s], Size : [%d]", mPreview, mDataContainer.size());
		}
		
		mLastListViewSize = 0;
		mListViewSize = 0;
		mListValues.clear();
		initAdapter(false);
	}
	
	/**
	 * Also sets isExpiredRequiredToLoad; other preview types leave both the loader and the flag
	 * unchanged.
	 */
	protected void initLoaders() {
		switch (mPreview) {
			case AGENDA:
				isExpiredRequiredToLoad = true;
				initAgendaPreviewLoaders();
				break;
			
			case DAY:
				isExpiredRequiredToLoad = false;
				initDayPreviewLoaders();
				break;
			default: break;
		}
	}
	
	protected void claimControlTodayPosition() {
		mUseTodayPosition = true;
	}
	
	/**
	 * The agenda always passes scroll positions to its loader; the day preview does so only during
	 * a user scroll.
	 */
	protected void askLoaders(int firstVisibleItem, int lastVisibleItem, boolean addOffset) {
		switch (mPreview) {
			case AGENDA:
				mPreviewLoader.askLoader(firstVisibleItem, lastVisibleItem, mInitializedTime, isUserScrolling, addOffset);
				break;
			
			case DAY:
				if (isUserScrolling) {
					mPreviewLoader.askLoader(firstVisibleItem, lastVisibleItem, mInitializedTime, isUserScrolling, addOffset);
				}
				break;
			default: break;
		}
		
	}
	
	/**
	 * Starts the newest queued task only when none is running.
	 */
	private void performAgendaTask() {
		if (mCurrentAgendaTask == null && !isStackOfTasksEmpty()) {
			mCurrentAgendaTask = mAgendaTasksStack.pop();
			
			AsyncExecutor.startAgendaBackgroundTask(mCurrentAgendaTask);
		}
	}
	
	/**
	 * Container notifications are off during the merge, so listeners see one change after all
	 * steps. An empty or null result skips the merge, but 24-hour events, empty items and
	 * validation still run.
	 */
	protected void processLoadedData(SortedMap<Long, AgendaItem> emails) {
		mDataContainer.setNotifyChanges(false);
		
		processRecurrenceEvents();
		loadRigorousTimeBorder();
		
		if (!CollectionUtils.isEmpty(emails)) {
			// A first load takes the map as it is; later loads merge into what the container
			// already holds.
			if (mDataContainer.isEmpty()) {
				mDataContainer.putNewMap(emails);
			} else {
				mDataContainer.mergeEntities(emails);
			}
		}
		
		mEvent24Helper.loadEvents(mTimeLoaderHelper.getCurrentTimeLimitations(), true);
		mEvent24Helper.setAgendaItems(mDataContainer);
		
		final boolean isAgendaPreview = Preview.AGENDA.equals(mPreview);
		// Empty items are always added for non-agenda previews, and for the agenda only once a
		// recurrence result exists.
		if (mCrossResult != null || !isAgendaPreview) {
			EntityUtil.addEmptyItemsIfRequires(mCrossResult, mTimeLoaderHelper, mDataContainer, mPreview, mRes);
		}
		
		if (mCrossResult != null) {
			RecurrenceHelper recurrenceHelper = new RecurrenceHelper(Preview.AGENDA, mDataContainer);
			recurrenceHelper.setEvent24Helper(mEvent24Helper);
			recurrenceHelper.parse();
		}
		
		// The timing covers only validation and notification.
		long startTime = System.currentTimeMillis();
		mDataContainer.validateItems(mPreview);
		mDataContainer.setNotifyChanges(true);
		mDataContainer.notifyChanges();

		L.verbose("Performance. Process Data. Preview : [%s], Time : [%d]", mPreview, (System.currentTimeMillis() - startTime));
	}
	
	private void initHandler() {
		mHandler = new DayHandler(this);
	}
	
	/**
	 * Loader flags and the adapter are refreshed only while the preview is open. The queue is
	 * advanced either way, and the background flag stays raised only if another task was started.
	 */
	private void processData() {
		if (isPreviewOpened) {
			mPreviewLoader.setExistNextData(mTimeLoaderHelper.canILoadNextData());
			mPreviewLoader.setExistPreviousData(mTimeLoaderHelper.canILoadPreviousData());
			initAdapter(false);
			mTimeLoaderHelper.unlockLoading();
			
			if (Preview.AGENDA.equals(mPreview)) {
				processEmptyPreview(mDataContainer);
			}
		}

		mCurrentAgendaTask = null;
		performAgendaTask();
		isBackgroundTaskPerforming = mCurrentAgendaTask != null;
	}
	
	private void initAgendaPreviewLoaders() {
		mPreviewLoader = new AgendaLoader(mTimeLoaderHelper, mApp);
		mPreviewLoader.setOnDynamicScrollListener(this);
		mPreviewLoader.setOnLoadDataListener(this);
		mPreviewLoader.setOnLoaderDisableListener(this);
		mPreviewLoader.setOnExistDataChangeListener(this);
	}
	
	/**
	 * The day loader registers only the scroll and load listeners, not the disable and exist-data
	 * ones.
	 */
	private void initDayPreviewLoaders() {
		mPreviewLoader = new DayLoader(mTimeLoaderHelper, mDataContainer);
		mPreviewLoader.setOnDynamicScrollListener(this);
		mPreviewLoader.setOnLoadDataListener(this);
	}
}
