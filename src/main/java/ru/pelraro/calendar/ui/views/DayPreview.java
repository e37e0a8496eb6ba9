/*
 * Shows a vertically scrolling tape of days, one list row per day, where each row is an hour grid
 * holding that day's events and a current-time line on today's row. The adapter wraps the day rows
 * between two progress rows. Because of that, list row N maps to container position N-1 throughout
 * the scroll and auto-scroll logic. A scroll listener keeps the floating day header, the action
 * bar title state and the edge loaders in step with the visible day. Auto-scrolls to today, to a
 * day picked in the month view, or to the user's working start hour are posted with a delay once
 * data is bound. Tapping an empty hour opens an event dialog, and further taps and scrolling stay
 * blocked until that dialog is allowed or cancelled.
 */
package ru.pelraro.calendar.ui.views;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.dialog.AddEventDialog;
import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.DayInfo;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.LoaderPart;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.listeners.OnAddEventDialogClickListener;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListener;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.TimeLoaderHelper;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.log.L;

/**
 * Acts as its own placeholder-click, dialog, day-header and cancel listener, so one instance wires
 * all of these callbacks to itself in the constructor and in onPlaceholderClick.
 */
public class DayPreview extends AbstractLoadedDayPreview implements IPreview, TimeLayout.OnPlaceholderClickListener,
		AddEventDialog.OnAllowDialogClickListener, AbstractLoadedDayPreview.OnDayHeaderChangeListener,
		DialogInterface.OnCancelListener {
	
	private DayPreviewScrollListener scrollListener;
	/**
	 * Lets only the first initAdapter call post the initial scroll to today's working time.
	 */
	private boolean isFirstOpen = true;
	
	private OnEventClickListener mEventClickListener;
	private OnTodoClickListener mTodoClickListener;
	private OnAddEventDialogClickListener mAddEventDialogClick;
	private LoadedAdapter mAdapter;
	private View mProgressView;
	private DayHeader mDayHeader;
	
	/**
	 * Delay in milliseconds used by makeScrollToPositionAndTop before it moves the list, so the
	 * scroll runs after the adapter change has been laid out.
	 */
	private final int mDelayScroll = AbstractPreview.PreviewDelay.DAY.getDelayInt();
	/**
	 * Set false while an AddEventDialog is pending. It is set true again by onOpened,
	 * allowClicking, onClickingAllowed or onCancel.
	 */
	private boolean mAllowClicking;
	/**
	 * Container position of the day whose header is shown. -1 means none, so the next valid
	 * position always counts as a change in processChangedPosition.
	 */
	private int mCurrentPosition;
	/**
	 * Keyed by entity uid. onEntityDateChanged drops the entry of an entity whose date moved.
	 */
	private Map<String, String> mEvent24Map;
	private ViewGroup mRootView;
	
	public DayPreview(BaseActivity activity) {
		super(activity, Preview.DAY);
		setOnPlaceholderClickListener(this);
		setOnDayHeaderChangeListener(this);
		insistOnMakingScrollToWorkingTime();
		mDataContainer.setOnContainerUpdateListener(this);
		mEvent24Map = new ConcurrentSkipListMap<String, String>();
		needDynamicScrolling = true;
		// Starts with no header day, so the first scroll callback is sure to fill the header.
		mCurrentPosition = -1;
		initTimeWhenPageOpened();
	}
	
	@Override
	public void setOnEventClickListener(OnEventClickListener listener) {
		mEventClickListener = listener;
		// Passes the listener on to the base class as well, so event views and the day header get
		// the same handler.
		super.setOnEventClickListener(mEventClickListener);
	}
	
	@Override
	public void setOnTodoClickListener(OnTodoClickListener listener) {
		mTodoClickListener = listener;
	}
	
	@Override
	protected void disableItems(boolean disable) {
		if(mAdapter != null){
			mAdapter.setItemClickable(!disable);
		}
	}

	public void setOnAddEventDialogClickListener(OnAddEventDialogClickListener listener) {
		mAddEventDialogClick = listener;
	}
	
	@Override
	public void setOnActionbarChangedListener(ActionBar.OnActionBarChangedListener landEventsListener) {
		super.setOnActionbarChangedListener(landEventsListener);
	}

	
	@Override
	public void initView(View rootView) {
		mRootView = (ViewGroup) rootView;
		initUI();
	}

	@Override
	public void onOpened() {
		// CREATE mode together with mNeedToUpdateDayHeader makes keepPositionAfterGettingNewData
		// refresh the header once after the first data arrives.
		mLoadModeForDayHeader = AbstractPreview.LoadMode.CREATE;
		mNeedToUpdateDayHeader = true;
		initDefaultActionbarTitle();
		isPreviewOpened = true;
		mAllowClicking = true;
		initTimeWhenPageOpened();
		// The working start hour is read from the current user on each opening, so a changed
		// working time applies the next time the preview opens.
		if(needScrollToWorkingTime){
			mStartWorkingTime = getStartWorkingTimeInt();
		}
		initDate();
		// Opening from the month view reloads around the chosen day. The first call fills the
		// container with empty day items for the period, and the second loads the entities into
		// them.
		if(mIsFromMonth){
			mCurrentPosition = -1;
			loadSelectedData(mSelectedDayInMillis,false);
			loadSelectedData(mSelectedDayInMillis,true);
		}else{
			loadFirstData();
		}
		wasReset = false;
	}

	@Override
	public void reload() {
		// Level reset and border reload must come before loadFirstData so the first load uses
		// fresh time limits.
		mTimeLoaderHelper.resetLevels();
		loadRigorousTimeBorder();
		loadFirstData();
	}
	
	@Override
	public void onEntityDateChanged(EntityType type, String uid) {
		if(mEvent24Map.containsKey(uid)){
			mEvent24Map.remove(uid);
		}
	}
	
	@Override
	public void onUpdate() {
		mLoadModeForDayHeader = AbstractPreview.LoadMode.UPDATE;
		if(mListView != null){
			// Saves the first visible row before the UPDATE reload so the list position can be
			// kept.
			mFirstVisiblePosition = mListView.getFirstVisiblePosition();
		}
		addAgendaTask(mInitializedTime, mTimeLoaderHelper.getCurrentTimeLimitations(),true,AbstractPreview.LoadMode.UPDATE);
	}

	@Override
	public void allowClicking() {
		mAllowClicking = true;
		mListView.disableScrolling(false);
	}

	@Override
	public void onClosed() {
		if(mDayHeader != null){
			mDayHeader.closeHeaderListView();
		}
		disablePreview();
	}
	
	@Override
	public void onUserChangedActivity(){
		if(mDayHeader != null){
			mDayHeader.closeHeaderListView();
		}
	}
	
	@Override
	public void onOfflineTaskComplete(Task task, BaseEntity entity) {
		if(entity instanceof Todo){
			Todo todo = (Todo)entity;
			if(Status.COMPLETED.getStatus().equals(todo.getStatus())){
				mContainer.getDayContainer().removeEntity(todo);
			}
		}
		onUpdate();
	}

	@Override
	public void onPlaceholderClick(Calendar cal) {
		// Blocks repeated taps and list scrolling until the dialog reports back through
		// onClickingAllowed or onCancel.
		if (mAllowClicking) {
			disableListViewInteractions();
			mAllowClicking = false;
			mListView.disableScrolling(true);
			Calendar endCal = (Calendar) cal.clone();
			// The end is one hour after the tapped hour. Calendar is lenient by default, so a
			// 23:00 tap gives HOUR_OF_DAY 24, which rolls over to 00:00 of the next day.
			int time = cal.get(Calendar.HOUR_OF_DAY) + 1;
			endCal.set(Calendar.HOUR_OF_DAY, time);

			final AddEventDialog dialog = new AddEventDialog(mActivity, cal, endCal);
			dialog.setOnAllowDialogClickListener(this);
			dialog.setEventCreateListener(mAddEventDialogClick);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(this);
			// Shown through runOnUiThread so the dialog opens on the UI thread even if the tap
			// callback comes from elsewhere.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			});
		}
	}
	
	@Override
	public void invokeEntityCreationForm() {
		openNewEventCreationForm();
	}

	@Override
	public void scrollToToday(){
		FlurryWorker.sendEvent(FlurryEvent.VIEW_TODAY_FROM_DAY);
		processTodayPositionOnTape();
		isUserScrolling = false;
		makeScrollToToday();
		// -1 means today is not on the loaded tape. The preview is then reset and reloaded around
		// today, the same way as a jump from the month view.
		if (mTodayPosition == -1) {
			mIsFromMonth = true;
			needDynamicScrolling = true;
			setSelectedDayInMillis(DateTimeUtil.getTodayInMillis());
			resetBasePreview(true);
			mCurrentPosition = -1;
			loadSelectedData(mSelectedDayInMillis, false);
			loadSelectedData(mSelectedDayInMillis, true);
		}
	}

	@Override
	public void onClickingAllowed() {
		mAllowClicking = true;
		mListView.disableScrolling(false);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		mListView.disableScrolling(false);
		mAllowClicking = true;
	}
	
	@Override
	public void onDayHeaderChanged(AgendaItem item) {
		showDayHeaderInfo(item);
	}
	
	/**
	 * Only prepares state for a jump from the month view. The scroll itself happens in
	 * onOpened/keepDayScrolling. The header animation is turned on only when no working-time
	 * scroll is pending, because makeScrollToWorkingTime clears it.
	 */
	public void processDayFromMonth(long time) {
		resetBasePreview(true);
		needDynamicScrolling = true;
		mIsFromMonth = true;
		if(!needScrollToWorkingTime){
			needAnimation = true;
		}
		setSelectedDayInMillis(time);
		isUserScrolling = false;
	}
	
	@Override
	protected void initTimeLoader(long initTime){
		// Each load part is a day span, NEXT_LOAD_PART_DAY forward and PREV_LOAD_PART_DAY back
		// from initTime.
		mTimeLoaderHelper = new TimeLoaderHelper(mApp,initTime,NEXT_LOAD_PART_DAY,PREV_LOAD_PART_DAY);
		mTimeLoaderHelper.loadRigorousTimeLimitations();
	}
	
	@Override
	public int sizeOfContainer() {
		return mDataContainer.size();
	}
	
	@Override
	public void listenContainer(){
		super.listenContainerUpdates();
		loadRigorousTimeBorder();
	}
	
	@Override
	public void resetPreview(boolean isNeedToResetContainer){
		resetBasePreview(isNeedToResetContainer);
		isPreviewOpened = false;
		wasReset = true;
	}
	
	@Override
	public void wasFirstDataLoaded(boolean wasFirstDataLoaded) {
		this.wasFirstDataLoaded = wasFirstDataLoaded;
	}
	
	public void insistOnMakingScrollToWorkingTime(){
		needScrollToWorkingTime = true;
	}
	
	@Override
	public void onDayChanged() {
		insistOnMakingScrollToWorkingTime();
		needDynamicScrolling = true;
	}
	
	@Override
	public void setIsUpdatingEntitiesFinished(boolean isFinished){
		isUpdatingEntitiesFinished = isFinished;
	}

	/**
	 * Ignores the call while an auto-scroll is pending (needDynamicScrolling) or when the day has
	 * not changed. After a month jump, the same position still refreshes the header.
	 */
	private void processChangedPosition(int nextPosition) {
		if (nextPosition > -1 && nextPosition < mDataContainer.size() && !needDynamicScrolling && (nextPosition != mCurrentPosition || mIsFromMonth)) {
			// mListValues is indexed the same way as mDataContainer, which the range check above
			// relies on.
			List<AgendaItem> items = mListValues;
			if (!CollectionUtils.isEmpty(items)) {
				AgendaItem item = items.get(nextPosition);
				showHeader(item);
			}
			mCurrentPosition = nextPosition;
		}
	}
	
	private void showHeader(AgendaItem item){
		showDayHeaderInfo(item);
		mDayHeader.closeHeaderListView();
		// The first header shown after makeScrollToWorkingTime skips the animation, because that
		// method cleared needAnimation. Later headers animate.
		if(needAnimation){
			mDayHeader.launchAnimation();
		}else{
			needAnimation = true;
		}
	}

	private void initUI() {
		// initView must run first, since the list view and day header are looked up in this root.
		if(mRootView == null){
			throw new IllegalStateException("Root view cannot e null!");
		}
		// One shared progress view serves every loader row and every row shown before the preview
		// opens.
		mProgressView = mInflater.inflate(R.layout.list_loader, null);
		if(mListView == null){
			mListView = (CalendarListView) mRootView.findViewById(R.id.lv__days);
		}
		if(mDayHeader == null){
			mDayHeader = new DayHeader(mRootView,mCtx);
			mDayHeader.initViews();
			mDayHeader.setOnEventClickListener(mEventClickListener);
			mDayHeader.setOnTodoClickListener(mTodoClickListener);
		}
		initAdapter(false);
	}
	
	@Override
	protected void initAdapter(boolean forceScroll) {
		L.verbose("Scroll. initAdapter. Preview : [%s]", mPreview);
		setOnListViewUserScrollListener(this);
		// The adapter and scroll listener are created only once. Later calls just rebind the rows
		// to new data.
		if (mAdapter == null) {
			mAdapter = new LoadedAdapter();
			mListView.setAdapter(mAdapter);
			scrollListener = new DayPreviewScrollListener();
		} else {
			mAdapter.notifyDataSetChanged();
		}
		
		mAdapter.setItemClickable(true);
		if(isFirstOpen){
			isFirstOpen = false;
			// Posted so the scroll runs after the list has laid out its first rows.
			mListView.post(new Runnable() {
				@Override
				public void run() {
					insistOnMakingScrollToWorkingTime();
					makeScrollToToday();
				}
			});
		}
		keepDayScrolling();
		mListView.setOnScrollListener(scrollListener);
	}
	
	/**
	 * Turns scroll positions into header changes, action bar title state and edge loads. It does
	 * nothing while the preview is closed or loader tasks are queued.
	 */
	private class DayPreviewScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (isPreviewOpened && isStackOfTasksEmpty()) {
				// Row 0 is the top progress row, so list row N is container position N-1.
				int position = firstVisibleItem - 1;
				if (position >= 0 && position < mDataContainer.size()) {
					mVisibleItemMillis = mDataContainer.getTimeByPosition(position);
				}
				// While neither edge row is visible, the header and title are updated. Once the
				// first or last row shows, the loaders are asked for more days instead.
				if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount != totalItemCount) {
					// The title is made non-clickable only when today is the top visible day. The
					// other branches both make it clickable, so a tap on the title can scroll back
					// to today.
					if(mTodayPosition > -1){
						if (position == mTodayPosition) {
							mActionbarChangedListener.onActionbarChangedStateClickableTitle(false);
						} else if (position + visibleItemCount > mTodayPosition && position < mTodayPosition) {
							mActionbarChangedListener.onActionbarChangedStateClickableTitle(true);
						} else {
							mActionbarChangedListener.onActionbarChangedStateClickableTitle(true);
						}
					}else{
						mActionbarChangedListener.onActionbarChangedStateClickableTitle(true);
					}
					
					processScrollToShowHeader(visibleItemCount, firstVisibleItem);
					// Remembers this callback's visible count and position so
					// processScrollToShowHeader can ignore repeat callbacks with no movement.
					mLastCountItems = visibleItemCount;
					mLastVisibleItem = firstVisibleItem - 1;
				} else {
					askLoaders(firstVisibleItem, totalItemCount, false);
				}
			}
		}
	}
	
	/**
	 * One visible row means the top day fills the screen, so it becomes the header day at once.
	 * With several rows the header changes only after the count or first row differs from the last
	 * callback. A pending today jump (mUseTodayPosition) forces the single-row path once and shows
	 * today's header.
	 */
	private void processScrollToShowHeader(int visibleItemCount, int firstVisibleItem){
		int nextPosition = firstVisibleItem - 1;
		if(mUseTodayPosition){
			visibleItemCount = 1;
		}
		if (visibleItemCount == 1) {
			if(mUseTodayPosition){
				processChangedPosition(mTodayPosition);
				mUseTodayPosition = false;
			}else{
				processChangedPosition(nextPosition);
			}
		} else if (mLastCountItems != -1 && mLastVisibleItem != -1
				&& (mLastCountItems != visibleItemCount || mLastVisibleItem != firstVisibleItem)
				&& (mCurrentPosition != firstVisibleItem || mLastVisibleItem != nextPosition)) {
			processChangedPosition(nextPosition);
		}
	}

	@SuppressLint("DefaultLocale")
	private void showDayHeaderInfo(AgendaItem item) {
		if(item != null){
			mDayHeader.showDayTopBarInfo(item.getTodoEventCount(), item.getFullDayEventCount());
			mDayHeader.setAgendaItem(item);
			mDayHeader.setDayInfo(new DayInfo(mRes, item.getType(),item.getTime()));
		}
	}

	private void initDate(){
		// A selected day of 0 or less means none, and the preview falls back to today.
		if(mSelectedDayInMillis <= 0){
			mSelectedDayInMillis = DateTimeUtil.getTodayInMillis();
		}
		
		if (mSelectedDayInMillis > 0) {
			checkToday();
		} else {
			setActionbarTitle(mDefaultActionbarTitle);
		}
	}
	
	private void checkToday(){
		// The title stays clickable (to jump to today) unless the selected day is today.
		if (mSelectedDayInMillis != DateTimeUtil.getTodayInMillis()) {
			mActionbarChangedListener.onActionbarChangedStateClickableTitle(true);
		} else {
			mActionbarChangedListener.onActionbarChangedStateClickableTitle(false);
		}
	}
	
	private void setSelectedDayInMillis(long day){
		mSelectedDayInMillis = day;
		needScrollToWorkingTime = true;
	}
	
	/**
	 * Returns the hour part of the user's working-time start, for example 9 for a 09:30 start. It
	 * returns 0 when there is no user or the hour does not parse.
	 */
	private int getStartWorkingTimeInt(){
		User user = mContainer.getUser();
		if (user != null) {
			Integer start = EntityUtil.parseTimeString(user.getWorkingTime().getStart()).first;
			return start != null ? start.intValue() : 0;
		}
		return 0;
	}
	
	/**
	 * Replaces the time loader with a new one centred on initTime. With isLoadEntities false it
	 * only puts empty agenda items for the first loaded period into the container. With true it
	 * rebuilds the loaders and keeps the old helper's loading lock, so a load still running on the
	 * replaced helper is not started twice.
	 */
	private void loadSelectedData(long initTime, boolean isLoadEntities) {
		boolean wasActivePreviousLoading = mTimeLoaderHelper.isLoading();
		mTimeLoaderHelper = new TimeLoaderHelper(mApp, initTime, NEXT_LOAD_PART_DAY, PREV_LOAD_PART_DAY);
		if (isLoadEntities) {
			initLoaders();
			if (wasActivePreviousLoading) {
				mTimeLoaderHelper.lockLoading();
			} else {
				mTimeLoaderHelper.unlockLoading();
			}
			mTimeLoaderHelper.loadRigorousTimeLimitations();
			loadFirstData();
		} else {
			mDataContainer.putNewMap(EntityUtil.createAgendaItemsForPeriod(mTimeLoaderHelper.getLoadedTimePair(LoaderPart.Parts.FIRST), mRes));
		}
	}

	 protected void makeScrollToToday(){
		 processTodayPositionOnTape();
		 isUserScrolling = false;
		 // Nothing is scrolled when today is not on the tape. scrollToToday handles that case by
		 // reloading.
		 if(mTodayPosition != -1){
			 L.verbose("Scroll. makeScrollToToday Day. makeScrollToPositionAndTop");
			 makeScrollToPositionAndTop(mTodayPosition, 0, this);
			 claimControlTodayPosition();
			 makeScrollToWorkingTime();
		 }
	 }
	
	/**
	 * Runs after each adapter bind. While a jump is pending it scrolls once, either to the day
	 * chosen from the month or to today's top, and then clears the flag. Otherwise it keeps the
	 * user's current place among the new rows.
	 */
	private void keepDayScrolling() {
		processTodayPositionOnTape();
		if (needDynamicScrolling) {
			if (mIsFromMonth) {
				int nextPos = mDataContainer.getBlockPositionAtTapeByTimeAndType(mSelectedDayInMillis, 0);
				L.verbose("Scroll. keepDayScrolling 11. makeScrollToPositionAndTop");
				makeScrollToPositionAndTop(nextPos, 0, this);
				makeScrollToWorkingTime();
				mDayHeaderChangeListener.onDayHeaderChanged(mDataContainer.getValue(mSelectedDayInMillis));
			} else if(!needScrollToWorkingTime){
				L.verbose("Scroll. keepDayScrolling 22. makeScrollToPositionAndTop");
				makeScrollToPositionAndTop(mTodayPosition, 0, this);
				mDayHeaderChangeListener.onDayHeaderChanged(mDataContainer.getValue(DateTimeUtil.getTodayInMillis()));
			}
			needDynamicScrolling = false;
		} else {
			keepPositionAfterGettingNewData();
		}
	}

	protected void keepPositionAfterGettingNewData() {
		if(mNeedToUpdateDayHeader){
			// The header is refreshed only once a visible day is known. Until then the flag stays
			// set so a later bind can do it.
			if(mVisibleItemMillis > 0){
				mNeedToUpdateDayHeader = false;
				mDayHeaderChangeListener.onDayHeaderChanged(mDataContainer.getValue(mVisibleItemMillis));
			}
		}
		
		// A saved first-visible day is restored once with a 10 px offset and then cleared, so the
		// next bind does not jump back to it.
		if(mFirstVisibleItemDayInMillis > 0){
			int pos = mDataContainer.getItemPositionByDayInMillis(mFirstVisibleItemDayInMillis);
			L.verbose("Scroll. keepPositionAfterGettingNewData. makeScrollToPositionAndTop");
			makeScrollToPositionAndTop(pos, 10, this);
		}else if(needScrollToWorkingTime){
			makeScrollToWorkingTime();
		}
		mFirstVisibleItemDayInMillis = -1;
	}

	/**
	 * Scrolls the target day row up so its working start hour sits at the top. For example, with a
	 * 60 px hour block, a 9 o'clock start, a 40 px title and a 2 px correction, top is 60*9+40+2 =
	 * 582, and the row is placed 582 px above the list top. The target is the month-selected day
	 * if one is pending, and today otherwise.
	 */
	protected void makeScrollToWorkingTime() {
		needScrollToWorkingTime = false;
		needAnimation = false;
		mVisibleItemMillis = DateTimeUtil.getTodayInMillis();
		int top = mRes.getDimensionPixelSize(R.dimen.height_day_block) * mStartWorkingTime + mTitleDayOnTapeHeigth + mRes.getDimensionPixelSize(R.dimen.correction);
		int position = 0;
		if(mIsFromMonth){
			mIsFromMonth = false;
			mDayHeaderChangeListener.onDayHeaderChanged(mDataContainer.getValue(mSelectedDayInMillis));
			position = mDataContainer.getBlockPositionAtTapeByTimeAndType(mSelectedDayInMillis, 0);
		}else{
			position = mTodayPosition;
		}
		L.verbose("Scroll. makeScrollToWorkingTime. makeScrollToPositionAndTop");
		makeScrollToPositionAndTop(position, -top, this);
	}
	
	protected void makeScrollToPositionAndTop(final int position, final int top, final AbstractPreview.OnAutoScrollFinishListener l) {
		L.verbose("Scroll. !!!!!. makeScrollToPositionAndTop. Position : [%d], Top : [%d], Preview : [%s]", position, top, mPreview);
		// -1 (day not on the tape) is ignored. With a listener, user scroll tracking is turned off
		// so the scroll callbacks treat this move as automatic.
		if (position > -1) {
			if(l != null){
				isUserScrolling = false;
				removeOnListViewUserScrollListener();
			}
			mListView.clearFocus();
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.requestFocusFromTouch();
					// When isIfOnlyLoaderActive is true the position is shifted by one row, which
					// moves past the leading progress row.
					if(mPreviewLoader.isIfOnlyLoaderActive()){
						mListView.setSelectionFromTop(position + 1, top);
					}else{
						mListView.setSelectionFromTop(position, top);
					} 
					mListView.requestFocus();
					mListView.requestFocusFromTouch();
					notifyScrollFinished(l);
				}
			}, mDelayScroll);
		}
	}
	
	private void notifyScrollFinished(AbstractPreview.OnAutoScrollFinishListener l){
		if(l != null){
			l.onAutoScrollStopped();
		}
	}

	/**
	 * -1 when today's day block is not in the container.
	 */
	protected void processTodayPositionOnTape() {
		mTodayPosition = mDataContainer.getBlockPositionAtTapeByTimeAndType(DateTimeUtil.getTodayInMillis(), 0);
	}

	protected class LoadedAdapter extends BaseAdapter {
		private boolean mClickable;

		public LoadedAdapter() {
			// Sets the outer preview's mContainer to the shared Container instance, and marks data
			// as available in both directions so the edge loaders can ask for more.
			mContainer = Container.getsInstance();
			mClickable = true;
			mPreviewLoader.setExistNextData(true);
			mPreviewLoader.setExistPreviousData(true);
		}

		public void setItemClickable(boolean clickable) {
			mClickable = clickable;
			// Rebinds the visible rows, since clickability is applied to each TimeLayout and event
			// view at bind time.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Day rows plus a progress row at each end. For example, 5 days give 7 rows. With no
			// days the count is 1, a single progress row.
			int count = mListViewSize + 1;
			if(count > 1){
				count++;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private class DayViewHolder {
			private DayTitleView dayTitle;
			private TimeLayout base;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewItem = convertView;
			// The first and last rows are loaders, and every row shows the loader while the
			// preview is closed. Day rows read mListValues at position - 1.
			if (!isPreviewOpened || position == 0 || position == getCount() - 1) {
				viewItem = mProgressView;
			} else {
				DayViewHolder holder;
				if (convertView == null) {
					holder = new DayViewHolder();
					viewItem = inflateDayView(holder, parent);
				} else {
					Object holderObj = convertView.getTag();
					// A recycled view without a DayViewHolder tag is the shared progress view, so
					// a new day view is inflated in its place.
					if (holderObj instanceof DayViewHolder) {
						holder = (DayViewHolder) holderObj;
					} else {
						holder = new DayViewHolder();
						viewItem = inflateDayView(holder, parent);
					}
				}
				viewItem.setVisibility(View.VISIBLE);
				
				AgendaItem item = mListValues.get(position - 1);
				showDataByDay(holder, item);
			}
			return viewItem;
		}
		
		private View inflateDayView(DayViewHolder holder, ViewGroup parent){
			View viewItem;
			viewItem = mInflater.inflate(R.layout.item_list_day, parent, false);
			holder.dayTitle = (DayTitleView) viewItem.findViewById(R.id.grid_day_title);
			holder.base = (TimeLayout) viewItem.findViewById(R.id.grid_day_layout);
			viewItem.setTag(holder);
			return viewItem;
		}

		@SuppressLint("DefaultLocale")
		private void showDataByDay(final DayViewHolder holder, final AgendaItem item) {
			holder.base.setVisibility(TimeLayout.VISIBLE);
			holder.base.setTimeLayoutClickable(mClickable);
			holder.dayTitle.setVisibility(DayTitleView.VISIBLE);
			holder.dayTitle.setDayInfo(new DayInfo(mRes, item.getType(), item.getTime()),mPreview);
			// The measured height minus one stays -1 or less while the title has not been measured
			// yet. In that case the height is taken on the next layout, and a pending working-time
			// scroll runs then, because its offset depends on this height.
			mTitleDayOnTapeHeigth = holder.dayTitle.getMeasuredHeight();
			mTitleDayOnTapeHeigth--;
			if(mTitleDayOnTapeHeigth <= -1){
				ViewTreeObserver vto = holder.dayTitle.getViewTreeObserver();
				if(vto != null){
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							mTitleDayOnTapeHeigth = holder.dayTitle.getHeight();
							if(needScrollToWorkingTime){
								makeScrollToWorkingTime();
							}
							holder.dayTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
				}
			}
			// The time grid height is captured from the first laid-out row only, and each listener
			// removes itself after one call.
			if(mTimeLayoutHeigth <= -1){
				ViewTreeObserver vto = holder.base.getViewTreeObserver();
				if(vto != null){
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							mTimeLayoutHeigth = holder.base.getHeight();
							holder.base.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
				}
			}
			
			initMainOptions(holder.base, item);
			showDailyEvents(holder.base, item);
			showCurrentTimeBorder(holder.base, item.getTime());
		}
		
		private void showCurrentTimeBorder(TimeLayout base, long time) {
			Calendar cal = DateTimeUtil.getCalendar();
			cal.setTimeInMillis(time);
			// Only the row whose date equals the current date gets the current-time line, placed
			// at a top margin computed from the current time.
			if(DateTimeUtil.isDateEqual(cal, DateTimeUtil.getCalendar())){
				TimeBorderView border = new TimeBorderView(mCtx);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				// Below Android 3.0 the gravity is set to TOP explicitly so the margin counts from
				// the top of the grid.
				if (OSSystemHelper.OS_VERSION < OSSystemHelper.OsVersion.OS_3_0.getIntVersion()) {
					params.gravity = Gravity.TOP;
				}
	            int itemMargin = TimeBorderView.getCurrentTimeHeigth(Calendar.getInstance(), mRes);
	            params.setMargins(0, itemMargin, 0, 0);
	            border.setLayoutParams(params);
	            base.addView(border);
			}
		}

		private void initMainOptions(TimeLayout timeBase, AgendaItem item) {
			Calendar gmtCal = DateTimeUtil.getCalendar();
			gmtCal.setTimeInMillis(item.getTime());
			timeBase.setCalendar(gmtCal);
			timeBase.setOnPlaceholderClickListener(mPlaceholderClickListener);
		}

		private void showDailyEvents(TimeLayout timeBase, final AgendaItem item) {
			long startTiming = System.currentTimeMillis();
			// The row is recycled, so old event views and time lines are removed before this day's
			// events are added.
			timeBase.removeAllViews();
			int currentGroup = 0;
			float lastEventTime = 0;
			// Each inner list is one row of events that share a column slot. Its size is the
			// column count, and each event's index is its column.
			Collection<List<Event>> eventsCollection = item.getSortedByTimeEvents();
			if(!CollectionUtils.isEmpty(eventsCollection)){
				for (List<Event> skipListEvents : eventsCollection) {
					int countViewInRow = skipListEvents.size();
					for (int i = 0; i < countViewInRow; i++) {
						final Event event = skipListEvents.get(i);
						float currentEventTimeEnd = 0;
						// End times are fractional hours. An event at 9:00 lasting 90 minutes ends
						// at 9 + (0+90)/60 = 10.5. An event that ends on a later day uses its
						// millis from the day's date end, divided by an hour in millis.
						if(item.isFulldayEndEvent(event)){
							currentEventTimeEnd = (float) event.getMillisFromDayDateEnd() / DateUtils.HOUR_IN_MILLIS;
						}else{
							currentEventTimeEnd = (float)event.getTimePair().first + ((float)event.getTimePair().second  + event.getDuration())/60;
						}
						// The first event of each row starts a new group unless it begins before
						// the latest end seen so far. For example, after an event ending at 10.5,
						// a row starting at 10.0 goes to group 1. A later row starting at 11.0
						// with that end still 10.5 resets to group 0. A lastEventTime of 0 counts
						// as nothing seen yet.
						if (i == 0) {
							if (lastEventTime == 0) {
								lastEventTime = currentEventTimeEnd;
							} else {
								float currentEventTimeStart = (float)event.getTimePair().first;
								currentEventTimeStart += (float)event.getTimePair().second/60;
								if (lastEventTime > currentEventTimeStart) {
									currentGroup++;
									lastEventTime = Math.max(lastEventTime, currentEventTimeEnd);
								} else {
									currentGroup = 0;
									lastEventTime = currentEventTimeEnd;
								}
							}
						} else {
							// Other events in the same row only push the running end time forward.
							// They keep the row's group.
							lastEventTime = Math.max(lastEventTime, currentEventTimeEnd);
						}
						
						DayEventView eventView = new DayEventView(mCtx);
						eventView.setViewPosition(i);
						eventView.setCountViewInRow(countViewInRow);
						int color = event.getColorValue();
						eventView.setColor(color);
						eventView.setDayClickable(mClickable);
						eventView.setOnEventClickListener(mEventClickListener);
						eventView.setViewEvent(event);
						eventView.setFullDayEnd(item.isFulldayEndEvent(event));
						eventView.setGroup(currentGroup);
						timeBase.addDayView(eventView, i, countViewInRow);
					}
				}
				L.verbose("Performance. showEvents. Time : [%d]", System.currentTimeMillis() - startTiming);
			}
		}
	}
}
