/*
 * Shows a vertically paged, endlessly scrolling month grid with a sidebar, an action bar and
 * per-day workload counts. mCalendar holds the displayed month: each page selection steps it one
 * month forward or back, redraws the month and year labels, and passes the new page offset to
 * MonthPagerAdapter. Once the pager's views exist, a loader fetches an int array for the adapter's
 * from/to range and hands it to the adapter. Month changes, created events, closing the sidebar
 * and update bundles restart that loader. Picking a day finishes with RESULT_OK and that day's
 * time; back finishes with RESULT_CANCELED; both report whether the sidebar changed calendar
 * state.
 */
package ru.pelraro.calendar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.adapter.InfinitePagerAdapter;
import ru.pelraro.calendar.adapter.MonthPagerAdapter;
import ru.pelraro.calendar.adapter.PreviewPagerAdapter;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.enums.MoveDirection;
import ru.pelraro.calendar.enums.OrderedPage;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;
import ru.pelraro.calendar.listeners.OnAddEventDialogClickListener;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.loader.MonthDataLoader;
import ru.pelraro.calendar.tasks.AbstractBackgroundTask;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.helper.SidebarHelper;
import ru.pelraro.calendar.ui.sidebar.SideBarLayout;
import ru.pelraro.calendar.ui.sidebar.SidebarListener;
import ru.pelraro.calendar.ui.views.CalendarVerticalViewPager;
import ru.pelraro.calendar.ui.views.MonthDayView;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.OfflineEntityHolder;

public class MonthActivity extends BaseFragmentActivity implements View.OnClickListener, OnAddEventDialogClickListener,
        MonthDayView.OnDaySelectListener, SidebarListener, OnOfflineTaskListener, ViewPager.OnPageChangeListener,
        ActionBar.OnActionBarChangedListener, SideBarLayout.OnSidebarSwipeListener,
        PreviewPagerAdapter.OnViewPagerViewsInstantiateListener,
        AbstractBackgroundTask.OnBackgroundTaskCallback<Integer>, DateTimeUtil.OnDayChangeListener,
        BaseActivity.OnHardwareMenuClickListener, SidebarHelper.OnCalendarStateChangeListener,
        BaseActivity.OnActivityUpdateListener, LoaderManager.LoaderCallbacks<int[]>,
        MonthPagerAdapter.OnMonthChangedListener {

    /**
     * Format for the crash report sent on each retry of initMonthPager; it takes the attempt count
     * so far and the exception's message.
     */
    private static final String ERR_MESSAGE_NULL_OBSERVER_OK = "Observer for month adapter NULL, but state OK. Attempt to fix situation : " +
            "[%d]. Reason : [%s]";
    private static final String ERR_MESSAGE_NULL_OBSERVER_CANCEL = "Observer for month adapter NULL, but state CANCEL. Reason : " +
            "[%s]";
    private static final String EXTRA_TIME = "time";
    /**
     * Sentinel held by mFirstPosition until the first onPageSelected call stores a real pager
     * position.
     */
    private static final int INVALID_POSITION = -99999999;
    /**
     * Caps how many times initMonthPager calls itself again after an IllegalArgumentException;
     * once reached, an error dialog is shown instead.
     */
    private static final int MAX_COUNT_CATCHED_EXCEPTIONS = 5;

    /**
     * Month shown on screen. It is restored from saved state, moved by nextMonth, prevMonth and
     * moveToToday, and read by the labels, the adapter constructor and the scroll-to-today step.
     */
    protected Calendar mCalendar;
    private int mCountCatchedExceptions;

    /**
     * Signed month offset passed to the adapter: +1 per forward page, -1 per backward page, and
     * reset to 0 when scrolling to today.
     */
    private int mIndexPage = 0;
    /**
     * Last pager position seen. Its starting value of 0 makes the first onPageSelected record the
     * position without moving mCalendar.
     */
    private int mSelectedPageIndex = 0;
    /**
     * First pager position ever selected; scroll-to-today writes it back into mSelectedPageIndex
     * so later page comparisons start from there again.
     */
    private int mFirstPosition = INVALID_POSITION;
    private boolean wereViewsInstantiated;

    private RobotoTextView mYearTv;
    private RobotoTextView mMonthTv;

    private MonthPagerAdapter mMonthAdapter;
    private CalendarVerticalViewPager mPager;
    /**
     * Set by the sidebar's calendar-state callback and put in the result Intent on both exit
     * paths.
     */
    private boolean isCalendarStateChanged;

    private static final int LOADER_ID = 100;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.month);
        mCalendar = DateTimeUtil.getCalendar();
        setOnDayChangeListener(this);
        initTools();
        // The saved time is applied before the pager is built, so the grid and the labels both
        // show the restored month.
        if (state != null) {
            // The saved time is applied before initUI, so the adapter is built for the restored
            // month, not the current one.
            long time = state.getLong(EXTRA_TIME);
            mCalendar.setTimeInMillis(time);
        }
        initUI();
        showCalendarInfo();
        listenInvitations();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mReceiverManager.registerReceiver(mInternetReceiver, mInternetIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session in onStop, the counterpart of the lifecycle callback that
        // must stay paired with it.
        FlurryAgent.onEndSession(this);
        mReceiverManager.unregisterReceiver(mInternetReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCountInvitations(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the displayed time is saved; the pager has saving disabled, so the grid is rebuilt
        // from this value.
        outState.putLong(EXTRA_TIME, mCalendar.getTimeInMillis());
    }

    @Override
    public void onBackPressed() {
        // While the sidebar is open, back only closes it and the activity stays.
        if (mSidebar.getLayout().isOpening()) {
            mSidebar.getLayout().closeSidebar();
        } else {
            Intent intent = null;
            if (isCalendarStateChanged) {
                intent = new Intent();
                intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_CALENDARS_CHANGED_ON_MONTH_PAGE", true);
            }
            closeActivity(RESULT_CANCELED, intent);
        }
    }

    /**
     * Builds the pager. initUI posts it through runOnUiThread, which on the UI thread (as in
     * onCreate) runs it at once, before the label and sidebar setup that follows.
     */
    private final Runnable mLoadBusyRunnable = new Runnable() {
        @Override
        public void run() {
            initMonthPager();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib__actionbar_main_left:
            processSidebarClick();
            break;
        case R.id.ib__actionbar_main_right:
            // Opens the quick add form at the current time rather than at the displayed month.
            showDefaultAddEventForm(DateTimeUtil.getCalendar().getTimeInMillis(), true);
            break;
        case R.id.fl__clickable_title:
            processClickScrollToToday();
            break;

        default:
            break;
        }
    }

    @Override
    public void onEventCreated(String uid) {
        onMonthChanged();
    }

    @Override
    public void onFullFormClick(Intent intent) {
        // Request code 1000 comes back to onActivityResult, which hands the returned entity to
        // sendEntity.
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onDaySelected(long time) {
        Intent intent = new Intent();
        intent.putExtra("biz.cactussoft.mail.calendar.extras.DAY_IN_MILLIS", time);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.EXTRA_CALENDARS_CHANGED_ON_MONTH_PAGE",
                isCalendarStateChanged);
        closeActivity(RESULT_OK, intent);
    }

    @Override
    public void onCalendarChanged() {
        isCalendarStateChanged = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 sends a created or edited entity; 1002 applies a calendar change and then refreshes
        // invitations; 1008 refreshes invitations only.
        switch (requestCode) {
        case 1000:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    sendEntity(data);
                }
            }
            break;
        case 1002:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    parseChangedCalendarResult(data);
                }
            }
            // falls through to refresh the invitation counter
        case 1008:
            // Invitations are cleared before recounting, so the badge reflects only the fresh
            // count.
            mInviteManager.removeInvitations();
            loadCountInvitations(MonthActivity.this);
            break;
        default:
            break;
        }

    }

    @Override
    public void onSidebarOpened() {
        mSidebar.showSidebarViews(true);
        // Month grids are turned off while the sidebar is open and turned back on in
        // onSidebarClosed.
        mMonthAdapter.enableMonthGrids(false);
        loadCountInvitations(this);
    }

    @Override
    public void onSidebarClosed() {
        mSidebar.defaultState();
        mSidebar.showSidebarViews(false);
        mMonthAdapter.enableMonthGrids(true);
        // Closing the sidebar restarts the workload loader, so the grid matches any calendar
        // changes made there.
        onMonthChanged();
    }

    @Override
    public boolean onContentTouchedWhenOpening() {
        mSidebar.getLayout().closeSidebar();
        // Returning false after closing the sidebar reports the touch as not consumed by this
        // callback.
        return false;
    }

    @Override
    public void onOfflineTaskProcessed(Task task, BaseEntity entity) {
        if (mSidebar.getLayout().isOpening()) {
            // Calendars in the sidebar are refreshed only if it is open when the offline task
            // ends.
            mSidebar.updateCalendarsAfterChanging();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the first position ever reported and never overwrites it.
        if (mFirstPosition == INVALID_POSITION) {
            mFirstPosition = position;
        }
        // Direction comes from comparing with the previous position: previous 5 and new 6 calls
        // nextMonth; new 4, or an equal position, calls prevMonth.
        if (mSelectedPageIndex != 0) {
            if (position > mSelectedPageIndex) {
                nextMonth();
            } else {
                prevMonth();
            }
        }
        mSelectedPageIndex = position;
        // Until the adapter reports its views, every selection asks it to show them again.
        if (!wereViewsInstantiated) {
            showCalendars();
        }
    }

    @Override
    public void onViewPagerViewInstantiated() {
        wereViewsInstantiated = true;
        // The loader is started only here, after the views exist, because onCreateLoader reads the
        // adapter's date range; initLoader reuses an existing loader with this id rather than
        // creating a second one.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        showCalendars();
    }

    private void showCalendars() {
        mMonthAdapter.showViews();
    }

    @Override
    public void onActionbarTitleChanged(String text) {
        mActionbar.setTitle(text);
    }

    @Override
    public void onOpenCreationEntityFormClickListener(int indexPage, long millis) {
    }

    @Override
    public void onActionbarChangedStateClickableTitle(boolean state) {
        mActionbar.setEnabledClickableTitle(state);
        // A clickable title means the view is away from today, so it reads as a today shortcut;
        // otherwise it shows the plain calendar label.
        if (state) {
            mActionbar.setTitle(getString(R.string.label__today_actionbar));
        } else {
            mActionbar.setTitle(getString(R.string.label__calendar));
        }
    }

    @Override
    public void onSidebarSwipeActivated() {

    }

    @Override
    public void onSidebarOpenedAfterSwiping() {
        mSidebar.getLayout().openSidebar();
    }

    @Override
    public void onSidebarClosedAfterSwiping() {
        mSidebar.getLayout().closeSidebar();
    }

    @Override
    public void onBackgroundTaskFinished(Integer count) {
        showCountInvitationsOnHomeMonth(count);
    }

    @Override
    public void onDayChanged() {
        isDayChanged = true;
    }

    @Override
    public void onHardwareMenuClicked() {
        processSidebarClick();
    }

    @Override
    public void onActivityUpdated(Bundle bundle) {
        // Reload only when the bundle carries the events-updated key; a null or empty bundle is
        // ignored.
        if (bundle != null && !CollectionUtils.isEmpty(bundle.keySet())
                && bundle.containsKey("biz.cactussoft.mail.calendar.extras.EXTRA_EVENTS_UPDATED")) {
            onMonthChanged();
        }
    }

    private void initTools() {
        setOnHardwareMenuClickListener(this);
        setOnActivityUpdateListener(this);
    }

    private void initUI() {
        runOnUiThread(mLoadBusyRunnable);
        mMonthTv = (RobotoTextView) findViewById(R.id.tv__month_date);
        mYearTv = (RobotoTextView) findViewById(R.id.tv__year_date);
        initSideBar();
        initActionbar();
    }

    private void initActionbar() {
        mActionbar = (ActionBar) findViewById(R.id.actionbar__month);
        mActionbar.setTitle(getString(R.string.label__calendar));
        mActionbar.setMainLeftClickListener(this, R.drawable.ic_sidemenu, true);
        mActionbar.setMainRightClickListener(this, R.drawable.ic_plus, true);
        mActionbar.setTitleClickListener(this);
    }

    private void initSideBar() {
        mSidebar = new SidebarHelper(this, R.id.side_bar__month, getOfflineManager());
        mSidebar.setSidebarListener(this);
        mSidebar.setOnTaskListener(this);
        mSidebar.getLayout().setOnSidebarSwipeListener(this);
        mSidebar.setOnCalendarStateChangeListener(this);

        mSidebar.setOnExitListener(new SidebarHelper.OnExitListener() {
            @Override
            public void onExit() {
                logout();
            }
        });
    }

    private void initMonthPager() {
        mPager = (CalendarVerticalViewPager) findViewById(R.id.pager__months);
        // Built from mCalendar after any state restore, so the first page shows the saved month.
        mMonthAdapter = new MonthPagerAdapter(getApplicationContext(), getCurrentYear(), getCurrentMonth(), this);
        mMonthAdapter.setOnActionBarChangedListener(this);
        mMonthAdapter.setOnDaySelectListener(this);
        mMonthAdapter.setMonthChangedListener(this);
        try {
            PagerAdapter wrappedAdapter = new InfinitePagerAdapter(mMonthAdapter);
            mPager.setAdapter(wrappedAdapter);
            // The pager keeps no state of its own; onSaveInstanceState stores only mCalendar's
            // time.
            mPager.setSaveEnabled(false);
            mPager.setOrientation(1);
            addViewPagerListener();
            // Starting on the middle page leaves room to scroll in both directions.
            mPager.setCurrentItem(OrderedPage.MIDDLE.getIndex());
        } catch (IllegalArgumentException e) {
            String reason = e.getLocalizedMessage();
            // Each failure sends a report and rebuilds the pager recursively, up to
            // MAX_COUNT_CATCHED_EXCEPTIONS times.
            if (mCountCatchedExceptions < MAX_COUNT_CATCHED_EXCEPTIONS) {
                String message = StringUtil.getFormattedString(
                        ERR_MESSAGE_NULL_OBSERVER_OK, mCountCatchedExceptions, reason);
                CalendarApplication.CrashReporter.sendException(new IllegalArgumentException(message));
                mCountCatchedExceptions++;
                initMonthPager();
            } else {
                /*
                 * Send exception without possibility to attempt to fix
                 * situation and close current activity
                 */
                String message = StringUtil.getFormattedString(
                        ERR_MESSAGE_NULL_OBSERVER_CANCEL, reason);
                CalendarApplication.CrashReporter.handleCaughtException(MonthActivity.this,
                        new IllegalArgumentException(message), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the error dialog finishes the activity with
                                // RESULT_CANCELED and no data.
                                closeActivity(RESULT_CANCELED, null);
                            }
                        }, R.string.err__cannot_open_month);
            }
        }

    }

    /**
     * Order matters: the calendar moves first so the labels read the new month, then the offset is
     * bumped and passed with its direction.
     */
    private void nextMonth() {
        moveToNextMonth();
        showCalendarInfo();
        mIndexPage++;
        mMonthAdapter.setIndexPage(mIndexPage, MoveDirection.NEXT);
    }

    private void prevMonth() {
        moveToPrevMonth();
        showCalendarInfo();
        mIndexPage--;
        mMonthAdapter.setIndexPage(mIndexPage, MoveDirection.PREV);
    }

    private void showCalendarInfo() {
        // Calendar.MONTH is zero-based, so it indexes the months array directly; for example,
        // MONTH 0 picks the first entry.
        String month = getResources().getStringArray(R.array.months)[getCurrentMonth()];
        mMonthTv.setText(month.toUpperCase());
        int year = getCurrentYear();
        mYearTv.setText(String.valueOf(year));
    }

    private void parseChangedCalendarResult(Intent data) {
        String uid = data.getStringExtra("biz.cactussoft.mail.calendar.extras.UID");
        BaseEntity entity = OfflineEntityHolder.getInstance().getEntity(uid);
        if (entity != null) {
            // Passes this activity as the listener, so onOfflineTaskProcessed refreshes the
            // sidebar when the task ends; a uid with no held entity is ignored.
            getOfflineManager().processEntity(entity,
                    Task.findTaskByName(data.getStringExtra("biz.cactussoft.mail.calendar.extras.TASK")), this);
        }
    }

    private void processClickScrollToToday() {
        // Does nothing until initMonthPager has built the adapter.
        if (mMonthAdapter != null) {
            if (mFirstPosition != INVALID_POSITION) {
                mSelectedPageIndex = mFirstPosition;
            }
            // The page listener is detached while jumping to the middle page, so onPageSelected
            // does not step mCalendar a second time; it is reattached afterward.
            removeViewPagerListener();
            moveToToday();
            showCalendarInfo();
            onActionbarChangedStateClickableTitle(false);
            // Today becomes offset 0 again, matching the adapter's scrollToToday call that
            // follows.
            mIndexPage = 0;
            mMonthAdapter.scrollToToday(getCurrentYear(), getCurrentMonth());
            mPager.setCurrentItem(OrderedPage.MIDDLE.getIndex());
            addViewPagerListener();
        }
    }

    private void addViewPagerListener() {
        if (mPager != null) {
            mPager.setOnPageChangeListener(this);
        }
    }

    private void removeViewPagerListener() {
        if (mPager != null) {
            mPager.setOnPageChangeListener(null);
        }
    }

    private void sendEntity(Intent data) {
        String uid = data.getStringExtra("biz.cactussoft.mail.calendar.extras.UID");
        BaseEntity entity = OfflineEntityHolder.getInstance().getEntity(uid);
        Task task = Task.findTaskByName(data.getStringExtra("biz.cactussoft.mail.calendar.extras.TASK"));
        // Skipped unless both the held entity and the named task resolve; the uid from the Intent
        // is set on the entity before processing, with no completion listener.
        if (entity != null && task != null) {
            entity.setUid(uid);
            getOfflineManager().processEntity(entity, task, null);
        }
    }

    private void processSidebarClick() {
        mSidebar.getLayout().toggleSidebar();
    }

    @Override
    public Loader<int[]> onCreateLoader(int id, Bundle bundle) {
        // The loader's from/to range is taken from the adapter at creation; restartLoader makes a
        // new loader, which picks up the adapter's current range.
        MonthDataLoader monthDataLoader = new MonthDataLoader(MonthActivity.this, mSession);
        monthDataLoader.setFrom(mMonthAdapter.getFromDate());
        monthDataLoader.setTo(mMonthAdapter.getToDate());
        return monthDataLoader;
    }

    @Override
    public void onLoadFinished(Loader<int[]> loader, int[] result) {
        MonthDataLoader monthDataLoader = (MonthDataLoader) loader;
        // An auth failure shows the unauthorized dialog and ignores the result; a null result
        // leaves the adapter's previous workload unchanged.
        if (monthDataLoader.isAuthFailed()) {
            showUnAuthorizedDialog();
        } else if (result != null) {
            mMonthAdapter.setWorkLoad(result);
        }
    }

    @Override
    public void onLoaderReset(Loader<int[]> loader) {

    }

    @Override
    public void onMonthChanged() {
        // Drops the running load and starts a new one over the adapter's current range.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    public int getCurrentMonth() {
        return mCalendar.get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return mCalendar.get(Calendar.YEAR);
    }

    public void moveToNextMonth() {
        // Calendar.add carries into the year: December plus one month gives January of the next
        // year, and the reverse holds in moveToPrevMonth.
        mCalendar.add(Calendar.MONTH, 1);
    }

    public void moveToPrevMonth() {
        mCalendar.add(Calendar.MONTH, -1);
    }

    public void moveToToday() {
        // Moves mCalendar to the current moment; processClickScrollToToday then shows that month.
        mCalendar.setTimeInMillis(System.currentTimeMillis());
    }
}
