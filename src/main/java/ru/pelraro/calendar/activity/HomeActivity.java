/*
 * Runs the main calendar screen: a three-page pager of agenda, day and business previews, with an
 * action bar, tabs and a swipeable sidebar, and coordinates when those previews are loaded, shown
 * and refreshed. onCreate reads launch extras, attaches a retained load fragment that starts
 * either a full entity load or a secondary load after authorization, builds the UI, registers
 * receivers and schedules a delayed calendar validation. Loader and adapter callbacks set flags
 * such as wasFirstContainerLoaded, wasWholeContainerLoaded and arePreviewsInstantiated, and these
 * gate when previews are shown and when agenda and day start listening to the container. Refresh
 * requests come from a repeating timer, child activity results and day changes, and pass as
 * Preview arrays through a main-looper Handler into updatePreviews. A time-zone change resets the
 * previews and runs a loader that recalculates day values, and that loader reports back through
 * onPrimaryEntityUpdated and onSecondaryEntityUpdated.
 */
package ru.pelraro.calendar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.adapter.CalendarTabsAdapter;
import ru.pelraro.calendar.adapter.PreviewPagerAdapter;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.EntityPreviewDataInfo;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.CalendarCheckedException;
import ru.pelraro.calendar.fragment.HomeLoadFragment;
import ru.pelraro.calendar.fragment.RateTheAppDialog;
import ru.pelraro.calendar.library.ui.tabs.CalendarTabView;
import ru.pelraro.calendar.library.ui.tabs.TabsAdapter;
import ru.pelraro.calendar.library.ui.views.CalendarViewPager;
import ru.pelraro.calendar.listeners.OnAddEventDialogClickListener;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.tasks.AbstractBackgroundTask;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.helper.SidebarHelper;
import ru.pelraro.calendar.ui.sidebar.SideBarLayout;
import ru.pelraro.calendar.ui.sidebar.SidebarListener;
import ru.pelraro.calendar.ui.views.BusinessPreview;
import ru.pelraro.calendar.ui.views.DayPreview;
import ru.pelraro.calendar.ui.views.IPreview;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.SmartContainerLoader;
import ru.pelraro.calendar.utils.SmartTimeBorder;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.OfflineEntityHolder;
import ru.pelraro.calendar.utils.log.L;

/**
 * HomeActivity is a holder of main previews Agenda, Day, Business
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, OnAddEventDialogClickListener,
        SidebarListener, ViewPager.OnPageChangeListener, OnOfflineTaskListener, BusinessPreview.OnQuickTodoCreateListener,
        SidebarHelper.OnCalendarStateChangeListener, ActionBar.OnActionBarChangedListener,
        SideBarLayout.OnSidebarSwipeListener, SmartContainerLoader.OnSmartContainerLoaderListener,
        PreviewPagerAdapter.OnViewPagerViewsInstantiateListener, AsyncExecutor.OnAsyncListTasksCompleteListener,
        AsyncExecutor.OnAsyncTaskCompleteListener, DateTimeUtil.OnDayChangeListener,
        AbstractBackgroundTask.OnBackgroundTaskCallback<Integer>,
        DateTimeUtil.OnTimeZoneChangeListener,
        SmartContainerLoader.OnSmartUpdateEntityLoaderListener,
        BaseActivity.OnHardwareMenuClickListener,
        PreviewPagerAdapter.OnPreviewEntityListener,
        PreviewPagerAdapter.OnCurrentPageListener,
        Handler.Callback {

    /**
     * Key for the saved-state bundle, separate from the intent extra key that readExtra uses for
     * the same flag.
     */
    private static final String EXTRA_JUST_AUTHORIZED = "justAuthorized";
    private static final String EXTRA_PAGE_NUMBER = "pageNumber";

    /**
     * Page count given to PreviewPagerAdapter; it matches the three entries of ALL_PREVIEWS.
     */
    private static final int COUNT_TABS = 3;
    /**
     * Default pager index. mCurrentPage is compared with it to decide whether a restored page
     * still has to be applied.
     */
    private static final int CURRENT_PAGE = 0;

    /**
     * Preview sets sent through the handler. AGENDA_DAY_PREVIEWS leaves out the business preview
     * when only event data on agenda and day needs reloading.
     */
    private static final Preview[] ALL_PREVIEWS  = new Preview[] { Preview.AGENDA, Preview.DAY, Preview.BUSINESS };
    private static final Preview[] AGENDA_DAY_PREVIEWS = new Preview[] { Preview.AGENDA, Preview.DAY };

    /**
     * Milliseconds after onCreate before CalendarDataValidator runs on sHandler.
     */
    private static final int DELAY_CALENDAR_VALIDATOR = 300;

    /**
     * Request code used each time the day-change observer is registered, so every later
     * registration uses the same code.
     */
    private static final int CODE_HOME_ALARM_MANAGER = 123456;

    private CalendarViewPager mPager;

    private PreviewPagerAdapter mPreviewAdapter; // Responsible for setting OnListeners on previews
    /**
     * Blocks repeated taps on the plus and month buttons. onClick clears it, and onActivityResult
     * sets it back to true.
     */
    private boolean mAllowClicking = true;

    /**
     * Set by the sidebar or by a month result. processPreviewsAfterChangingCalendarStates clears
     * it, but only after a successful update.
     */
    private boolean isCalendarStateChanged;
    private boolean isJustAuthorized; // Whether activity was started right after authorization
    /**
     * isTimeZoneChanged marks a pending recalculation. isUpdatingDayInMillisStarted stops a second
     * loader from starting while one is running; onSecondaryEntityUpdated clears it.
     */
    private boolean isTimeZoneChanged, isUpdatingDayInMillisStarted;

    /*After change of time-zone data stays invisible until primary entities are updated*/
    private boolean isDataNotVisibleAsTimezoneChanged;

    /**
     * Both must be true before agenda and day listen to the container. They are set by the loader
     * callbacks or onTasksCompleted and cleared in onDestroy.
     */
    private boolean wasFirstContainerLoaded;
    private boolean wasWholeContainerLoaded;

    // Indicates whether loaded data was already processed
    private boolean isDataLoaded;

    /**
     * Filter for the system time-zone broadcast, used when TimeZoneChangedReceiver is registered
     * in initTools.
     */
    private IntentFilter mTimeZoneIntentFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
    private TimeZoneChangedReceiver mTimeZoneReceiver;

    /**
     * Posted once from onCreate; it validates calendar entities only if the activity is not
     * paused.
     */
    private CalendarDataValidator mDelayedDataValidator;

    private UserUnauthorizedReceiver mUserUnauthorizedReceiver;

    private HomeLoadFragment mHomeLoadFragment;

    /**
     * Main-looper handler that uses this activity as its callback. initTools creates it, so it is
     * null until initTools has run.
     */
    private Handler sHandler;

    /**
     * Creation time, used only to compute the durations written to the performance logs.
     */
    private long mStart;
    /**
     * A new Timer is made in each onResume and cancelled in onPause, because a cancelled Timer
     * cannot be scheduled again.
     */
    private Timer mDataUpdateTimer;

    private boolean pausing; // True between onPause() and onResume()

    /**
     * Widget requests set by readExtra and consumed by processWidgetClicks. Each is cleared before
     * its action runs, so the action happens once per intent.
     */
    private boolean isNeedOpenAddEvent;
    private boolean isNeedOpenPreview;
    private boolean isNeedOpenInvitations;

    /**
     * Set in onDestroy. startListeningToContainersOnPreview checks it so previews of a destroyed
     * activity are not made to listen.
     */
    private boolean wasActivityDestroyed;

    // Set once the pager has instantiated the views of the previews
    private boolean arePreviewsInstantiated;

    /**
     * Preview target built from widget extras and held until processWidgetClicks opens it;
     * openEntityPreview then clears it.
     */
    private EntityPreviewDataInfo mEntityPreviewInfo;

    // When month sends Intent with selected day in millis which should be shown we save this
    // day in order later when DayPreview is instantiated to process this change.
    private long mSelectedDayInMillis;

    /**
     * Makes showPreviews switch to the agenda page only the first time the views exist.
     */
    private boolean isPreviewsShowed;

    /**
     * Entity reported as changed by a child activity, recorded by checkChangedEntity.
     * updatePreviews removes it from the previews before it refreshes them.
     */
    private EntityType mChangedType;
    private String mChangedUid;

    /**
     * Page to restore after recreation. onViewPagerViewInstantiated applies it and then resets it
     * to CURRENT_PAGE, so it is applied once.
     */
    private int mCurrentPage = CURRENT_PAGE;

    /**
     * The order matters. Extras are read first so isJustAuthorized and the widget flags are set
     * before loading. initTools creates sHandler and the validator that are posted at the end.
     * processWidgetClicks needs the pager from initUI to read the current page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // mStart keeps the creation time for later callbacks, while start only times the body of
        // onCreate.
        mStart = System.currentTimeMillis();
        long start = System.currentTimeMillis();

        wasActivityDestroyed = false;

        readExtra(getIntent());

        initLoadFragment();
        initUI();
        initTools();
        listenInvitations();

        /* Register day changing observer */
        CalendarUtil.registerDayChangingObserver(mApp.getApplicationContext(), NewDayReceiver.class, CODE_HOME_ALARM_MANAGER);

        processWidgetClicks();
        L.verbose("Performance. {HomeActivity } onCreate. Time1 : [%d]", (System.currentTimeMillis() - start));

        // After authorization only secondary data is loaded through the fragment; otherwise the
        // full entity load is started.
        if (isJustAuthorized) {
            mHomeLoadFragment.loadSecondaryDataAfterAuthorizing(mApp, mSession);
        } else {
            mHomeLoadFragment.loadEntities(mApp.getApplicationContext(), mSession);
        }

        // Runs CalendarDataValidator 300 ms later on the main looper; it does nothing if the
        // activity is paused by then.
        sHandler.postDelayed(mDelayedDataValidator, DELAY_CALENDAR_VALIDATOR);

        // Rate stack
        if (savedInstanceState == null) {
            // Shown only on a fresh start, so a recreation after rotation does not add a second
            // dialog, and the retained instance survives recreation.
            RateTheAppDialog dialog = RateTheAppDialog.newInstance();
            dialog.setRetainInstance(true);
            dialog.show(getSupportFragmentManager(), "RATE_STACK");
        }

    }

    /**
     * Asks every preview to refresh, first after 5 s and then every 20 s. TimerTask runs on the
     * timer's own thread, so it only posts a message, and the update runs on the main thread in
     * handleMessage.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pausing = false;
        mDataUpdateTimer = new Timer();
        mDataUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                postUpdatePreviews(Preview.values());
            }
        }, 5000, 20000);
    }

    @Override
    protected void onPause() {
        // While paused, the loader callbacks, the unauthorized receiver and the delayed validator
        // all do nothing.
        pausing = true;
        mDataUpdateTimer.cancel();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register the internet receiver only once data was loaded
        if (isDataLoaded) {
            mReceiverManager.registerReceiver(mInternetReceiver, mInternetIntentFilter);
        }
    }

    @Override
    public int getCurrentPage() {
        return getPageCurrentPage();
    }

    @Override
    protected void onStop() {
        // The internet receiver is unregistered here to balance the registration made in onStart
        // or processLoadedData.
        super.onStop();
        FlurryAgent.onEndSession(this);
        if (mPreviewAdapter != null) {
            mPreviewAdapter.notifyPreviewUserChangedActivity();
        }
        mReceiverManager.unregisterReceiver(mInternetReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops background tasks and clears the loading flags, so a container callback that
        // arrives late does not make the previews listen. It also unregisters the receivers that
        // initTools registered.
        super.onDestroy();

        L.verbose("Constructor - Destructor. Home");
        long start = System.currentTimeMillis();
        AsyncExecutor.stopExecutor();
        wasActivityDestroyed = true;
        wasFirstContainerLoaded = false;
        wasWholeContainerLoaded = false;
        isDataLoaded = false;
        arePreviewsInstantiated = false;
        mReceiverManager.unregisterReceiver(mTimeZoneReceiver);
        mReceiverManager.unregisterReceiver(mUserUnauthorizedReceiver);

        L.verbose("Performance. Home onDestroy. Time : [%d]", (System.currentTimeMillis() - start));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page is saved so that onRestoreInstanceState and onViewPagerViewInstantiated
        // can put the pager back on it.
        outState.putBoolean(EXTRA_JUST_AUTHORIZED, isJustAuthorized);

        outState.putInt(EXTRA_PAGE_NUMBER, getCurrentPage());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Values are only stored here. The pager moves to mCurrentPage once its views have been
        // instantiated.
        isJustAuthorized = savedInstanceState.getBoolean(EXTRA_JUST_AUTHORIZED);
        mCurrentPage = savedInstanceState.getInt(EXTRA_PAGE_NUMBER);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Both receivers below relaunch the activity with ACTION_TIMEZONE_CHANGED, and only that
        // action reinitialises the date data. Widget extras are read and processed for every new
        // intent.
        super.onNewIntent(intent);

        // Checking whether data changing queries should be performed,
        // not all sent intents show that time zone is changed
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            DateTimeUtil.initMainData(this, this, false);
        }
        readExtra(intent);
        processWidgetClicks();
    }

    /**
     * Looks for the retained fragment by tag and adds a new one only if none is found, so one
     * instance is kept across recreation.
     */
    private void initLoadFragment() {
        mHomeLoadFragment = (HomeLoadFragment) getSupportFragmentManager().findFragmentByTag("loadHome");
        if (mHomeLoadFragment == null) {
            mHomeLoadFragment = new HomeLoadFragment();
            mHomeLoadFragment.setRetainInstance(true);
            getSupportFragmentManager().beginTransaction().add(mHomeLoadFragment, "loadHome").commit();
        }
    }

    @Override
    public void onHardwareMenuClicked() {
        processSidebarClick();
    }

    @Override
    public void onEntityNeedToBePreviewed(EntityPreviewDataInfo info) {
        openEntityPreview(info);
    }

    /**
     * While the sidebar is open, pager swiping and scrolling of the visible preview are off.
     * onSidebarClosed turns swiping back on, and processPreviewsAfterChangingCalendarStates turns
     * scrolling back on.
     */
    @Override
    public void onSidebarOpened() {
        mSidebar.showSidebarViews(true);
        mPager.setSwipe(false);
        IPreview preview = mPreviewAdapter.getPreviewScreen(Preview.getPreviewByPosition(mPager.getCurrentItem()));
        preview.disableScrolling(true);
        loadCountInvitations(this);
    }

    @Override
    public void onSidebarClosed() {
        mSidebar.defaultState();
        mSidebar.showSidebarViews(false);
        mPager.setSwipe(true);

        // Applies calendar visibility changes made in the sidebar; false because no day was picked
        // in the month screen.
        processPreviewsAfterChangingCalendarStates(false);
    }

    @Override
    public boolean onContentTouchedWhenOpening() {
        // A touch on the content while the sidebar is opening closes it again.
        mSidebar.getLayout().closeSidebar();
        return false;
    }

    @Override
    public void onOfflineTaskProcessed(Task task, BaseEntity entity) {
        mPreviewAdapter.allowClicking(); // Now clicking is allowed (it could have been previously done by QuickTodoView / SidePanel
        // The finished task and entity go to the previews, and the home widget is then refreshed.
        mPreviewAdapter.notifyOfflineTaskComplete(task, entity);
        updateWidget();
    }

    @Override
    public void onQuickTodoCreated(String uid) {
        // The entity must already be in OfflineEntityHolder under this uid; otherwise
        // sendUpdatedEntity throws.
        sendUpdatedEntity(Task.POST_TODO, uid);
    }

    @Override
    public void onCalendarChanged() {
        isCalendarStateChanged = true;
    }

    /**
     * Back closes the sidebar first and finishes the activity only when the sidebar is not
     * opening.
     */
    @Override
    public void onBackPressed() {
        if (mSidebar.getLayout().isOpening()) {
            mSidebar.getLayout().closeSidebar();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The plus and month buttons clear mAllowClicking so that repeated taps open one screen;
        // onActivityResult allows clicking again. A tap on the title scrolls the visible preview
        // to today.
        switch (v.getId()) {
            case R.id.ib__actionbar_main_left:
                processSidebarClick();
                break;
            case R.id.ib__actionbar_main_right:
                if (mAllowClicking) {
                    mAllowClicking = false;
                    mPreviewAdapter.getPreviewScreen(getPreviewByIndexPage()).invokeEntityCreationForm();
                }
                break;
            case R.id.fl__clickable_title:
                mPreviewAdapter.getPreviewScreen(getPreviewByIndexPage()).scrollToToday();
                break;
            case R.id.fl_img_calendar:
                if (mAllowClicking) {
                    mAllowClicking = false;
                    // Request code 1001 sends the month result to the case 1001 branch of
                    // onActivityResult.
                    startActivityForResult(new Intent(getApplicationContext(), MonthActivity.class), 1001);
                    // An analytics event records whether the month was opened from the agenda page
                    // or the day page.
                    if (Preview.AGENDA.equals(getPreviewByIndexPage())) {
                        FlurryWorker.sendEvent(FlurryEvent.VIEW_MONTH_FROM_AGENDA);
                    } else if (Preview.DAY.equals(getPreviewByIndexPage())) {
                        FlurryWorker.sendEvent(FlurryEvent.VIEW_MONTH_FROM_DAY);
                    }
                }
                break;
        }
    }

    @Override
    public void onFullFormClick(Intent intent) {
        // Request code 1000 sends the add-form result to parseAddEventTodoResult.
        startActivityForResult(intent, 1000);
        allowClickingInPreviews(); // Thus, scrolling can be restored when user came back from AddEventTodo
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles every child result in order: a logout flag ends processing, previews are rebuilt
        // if needed and clicking is restored, day and calendar changes from the extras are
        // applied, and then the request code picks the handling. Only 1007 and 1008 break out of
        // the switch to reach the invitation reset and agenda/day refresh at the end; every other
        // code returns.
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            boolean logout = data.getBooleanExtra("biz.cactussoft.mail.calendar.extras.EXTRA_USER_IS_UNAUTHORIZED", false);
            if (logout) {
                logout();
                return;
            }
        }

        // If the adapter's views are missing, initViewPager builds a new adapter and attaches it
        // to the pager.
        if (mPreviewAdapter != null) {
            // If for some reasons views of previews are not initialised, reinitialise them
            boolean arePreviewsInstantiated = mPreviewAdapter.areViewsInstantiated();
            if (!arePreviewsInstantiated) {
                initViewPager();
            }
            mPreviewAdapter.allowClicking();
        }

        // Allow clicking on buttons anyway
        mAllowClicking = true;

        if (data != null) {
            // Check whether day changed
            boolean isDayChanged = data.getBooleanExtra("biz.cactussoft.mail.calendar.extras.DAY_CHANGED", false);
            if (isDayChanged) {
                onDayChanged();
            }
            // Month returns -1 when no day was picked. In that case isFromMonthAndDaySelected is
            // false and the previews update without moving to a day.
            if (data.getExtras().containsKey("biz.cactussoft.mail.calendar.extras.EXTRA_CALENDARS_CHANGED_ON_MONTH_PAGE")) {
                isCalendarStateChanged = data.getBooleanExtra("biz.cactussoft.mail.calendar.extras.EXTRA_CALENDARS_CHANGED_ON_MONTH_PAGE", false);
                long selectedDay = data.getLongExtra("biz.cactussoft.mail.calendar.extras.DAY_IN_MILLIS", -1);
                boolean isFromMonthAndDaySelected = true;
                if (selectedDay == -1) {
                    isFromMonthAndDaySelected = false;
                }

                processPreviewsAfterChangingCalendarStates(isFromMonthAndDaySelected);
            }
        }

        switch (requestCode) {
            case 1000:
                if (resultCode == RESULT_OK && data != null) {
                    parseAddEventTodoResult(data);
                }
                return;
            case 1001:
                if (resultCode == RESULT_OK && data != null) {
                    FlurryWorker.sendEvent(FlurryEvent.VIEW_DAY_FROM_MONTH);
                    // If the pager views do not exist yet, the day is stored and
                    // onViewPagerViewInstantiated applies it later; -1 is never applied there
                    // because only values above 0 are.
                    long selectedDayInMillis = data.getLongExtra("biz.cactussoft.mail.calendar.extras.DAY_IN_MILLIS", -1);
                    if (arePreviewsInstantiated) {
                        parseMonthSelectedDayResult(selectedDayInMillis);
                    } else {
                        mSelectedDayInMillis = selectedDayInMillis;
                    }
                }
                return;
            case 1002:
                if (resultCode == RESULT_OK && data != null) {
                    parseSaveCalendarResult(data);
                }
                return;

            // Result of the entity preview page
            case 1007:
                if (resultCode == RESULT_OK && data != null) {

                    // Removals go through the offline manager, like add and edit results. Other
                    // changes only record the changed entity and refresh all previews.
                    Task task = Task.findTaskByName(data.getStringExtra("biz.cactussoft.mail.calendar.extras.TASK"));

                    if (task == Task.REMOVE_EVENT || task == Task.REMOVE_TODO) {
                        parseAddEventTodoResult(data);
                    } else {
                        checkChangedEntity(data);
                        postUpdatePreviews(ALL_PREVIEWS);
                    } // End : If not removing entity

                } // End : If Result is OK

                break;
            case 1008:
                break;
            case 1011:

                // Only the visible preview is updated, and a CalendarCheckedException from the
                // adapter means there is nothing to update.
                Preview previewType;
                // We update only that preview which is showed to user
                try {
                    previewType = Preview.getPreviewByPosition(mPager.getCurrentItem());
                    mPreviewAdapter.updatePreviewsAfterChangingCalendars(previewType, false);
                } catch (CalendarCheckedException e) {
                    // Nothing to update
                }

                return;
            default:
                return;
        }

        // Not to load count on sidebar each time
        mInviteManager.removeInvitations();

        // Also info about events should be reloaded on agenda / day previews
        postUpdatePreviews(AGENDA_DAY_PREVIEWS);
    }

    @Override
    public void onEventCreated(String uid) {
        allowClickingInPreviews();
        if (Validator.isNumber(uid)) {
            String replacedUid = UidContainer.getInstance(mDatabase).getReplacedUid(uid);
            if (!TextUtils.isEmpty(replacedUid)) {
                uid = replacedUid;
            }
        }
        sendUpdatedEntity(Task.POST_EVENT, uid);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A page change selected through the tabs shows the matching preview.
        showPreviewPage(position);
    }

    @Override
    public void onActionbarTitleChanged(String text) {
        mActionbar.setTitle(text);
    }

    @Override
    public void onActionbarChangedStateClickableTitle(boolean state) {
        mActionbar.setEnabledClickableTitle(state);
        String title;
        if (state) {
            title = getString(R.string.label__today_actionbar);
        } else {
            title = mPreviewAdapter.getPreviewScreen(getPreviewByIndexPage()).getDefaultActionbarTitle();
        }
        mActionbar.setTitle(title);
    }

    @Override
    public void onOpenCreationEntityFormClickListener(int indexPage, long millis) {
        openCreationForm(indexPage, millis);
    }

    @Override
    public void onSidebarSwipeActivated() {
        mPager.setSwipe(false);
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
    public void onFirstContainerLoaded() {
        if (!pausing) {
            wasFirstContainerLoaded = true;
            L.verbose("Performance. {HomeActivity} first container loaded after : [%d]. Size : [%d]", System.currentTimeMillis() - mStart, Container.getsInstance().size());
            if (!isTimeZoneChanged) {
                processLoadedData(); // Start internet receiver
                showPreviews(false);
            } else {
                isDataNotVisibleAsTimezoneChanged = true;
            }
        }
    }

    @Override
    public void onContainerLoaded() {
        if (!pausing) {
            L.verbose("Performance. {HomeActivity}. Container loaded. Time : [%d], Size : [%d]", System.currentTimeMillis() - mStart, Container.getsInstance().size());
            startListeningToContainersOnPreview();
            wasWholeContainerLoaded = true;
            // Time zone was changed while loading: update day in millis now
            if (isTimeZoneChanged && !isUpdatingDayInMillisStarted) {
                performUpdatingDayInMillis();
            }

        }

    }

    @Override
    public void onTaskCompleted(AbstractRequest request) {
        //Not used
    }

    @Override
    public void onViewPagerViewInstantiated() {
        L.verbose("Performance. {HomeActivity} ViewPager loaded {Agenda, Day} after : [%d]", System.currentTimeMillis() - mStart);
        arePreviewsInstantiated = true;
        if (isJustAuthorized) {
            processLoadedData();
            showPreviews(true);
        } else {
            showPreviews(false);
        }

        if (mSelectedDayInMillis > 0) {
            parseMonthSelectedDayResult(mSelectedDayInMillis);
            mSelectedDayInMillis = -1;
        }

        // The pager is changed on the UI thread whatever thread this callback runs on, and
        // mCurrentPage is reset so the restore happens once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrentPage != CURRENT_PAGE) {
                    mPager.setCurrentItem(mCurrentPage);
                    mCurrentPage = CURRENT_PAGE;
                }
            }
        });

    }

    @Override
    public void onTasksCompletedWithError(Exception e) {
        processException(e);
    }

    @Override
    public void onTasksCompleted(long taskId, List<?> results) {
        IPreview preview = mPreviewAdapter.getPreviewScreen(getPreviewByIndexPage());
        if (preview instanceof DayPreview) {
            int size = preview.sizeOfContainer();
            String sql = StringUtil.getFormattedString("SELECT COUNT(DISTINCT day_in_millis) AS count FROM (SELECT events.day_in_millis FROM events INNER JOIN calendars ON events.calendar = calendars.uid WHERE events.temporary = '0' AND calendars.uid not in (select uid from enabled_calendars) UNION SELECT day_in_millis FROM todo WHERE status='needs-action' AND day_in_millis >= %d)",
                    DateTimeUtil.getTodayInMillis());
            int numberOfDays = CursorParser.getCountBySql(sql, mDatabase);
            if (numberOfDays > size) {
                preview.reload();
            }
            wasFirstContainerLoaded = true;
            wasWholeContainerLoaded = true;
            startListeningToContainersOnPreview();
            postUpdatePreviews(ALL_PREVIEWS);
        }

        updateWidget();
    }

    @Override
    public void onDayChanged() {
        loadCountInvitations(this);
        resetPreviews(true);
        CalendarUtil.registerDayChangingObserver(mApp.getApplicationContext(), NewDayReceiver.class, CODE_HOME_ALARM_MANAGER);

    }

    @Override
    public void onTimeZoneChanged() {
        L.verbose("Timezone. onTimeZoneChanged");
        CalendarUtil.registerDayChangingObserver(mApp.getApplicationContext(), NewDayReceiver.class, CODE_HOME_ALARM_MANAGER);

        isTimeZoneChanged = true;
        resetPreviews(false);
        if (!isUpdatingDayInMillisStarted) {
            performUpdatingDayInMillis();
        }
    }

    @Override
    public void onBackgroundTaskFinished(Integer result) {
        showCountInvitationsOnHomeMonth(result);
    }

    /**
     * The method is called, when primary entities are updated, e.g. after the time zone was changed.
     */
    @Override
    public void onPrimaryEntityUpdated() {
        // If onFirstContainerLoaded hid the data because of a time-zone change, the data is
        // processed and shown now with a widget update; otherwise only the current page is
        // redrawn.
        L.verbose("Timezone. onPrimaryEntityUpdated : [%s]", isDataNotVisibleAsTimezoneChanged);
        if (isDataNotVisibleAsTimezoneChanged) {
            isDataNotVisibleAsTimezoneChanged = false;
            processLoadedData(); // Start internet receiver
            showPreviews(true);
        } else {
            showPreviewPage(getPreviewByIndexPage());
        }
    }

    @Override
    public void onSecondaryEntityUpdated() {
        L.verbose("Timezone. onSecondaryEntityUpdated");
        isUpdatingDayInMillisStarted = false;
        mPreviewAdapter.notifyUpdatingEntitiesFinished(true);
        startListeningToContainersOnPreview();
    }

    /**
     * Methods to init UI and logic
     */

    private void initUI() {
        // The pager must exist before initTabs binds the tab view to mPager.
        initViews();
        initActionBar();
        initViewPager();
        initTabs();
        initSidebar();
    }

    private void initViews() {
        FrameLayout v = (FrameLayout) findViewById(R.id.fl_img_calendar);
        v.setOnClickListener(this);
    }

    private void initActionBar() {
        // The title starts as today's date formatted with the month names array.
        mActionbar = (ActionBar) findViewById(R.id.actionbar);
        mActionbar.setMainLeftClickListener(this, R.drawable.ic_sidemenu, true);
        mActionbar.setMainRightClickListener(this, R.drawable.ic_plus, true);
        mActionbar.setTitleClickListener(this);

        mActionbar.setTitle(
                DateTimeUtil.getStringDayByCalendar(getResources().getStringArray(R.array.months_case), DateTimeUtil.getCalendar())
        );
    }

    private void initViewPager() {
        // The adapter gets all its listeners before it is set on the pager. Saving its own state
        // is off, so the page comes back through mCurrentPage instead. An offscreen limit of 3
        // keeps every page in memory once it has been created.
        mPager = (CalendarViewPager) findViewById(R.id.view_pager);

        mPreviewAdapter = new PreviewPagerAdapter(this, COUNT_TABS);
        mPreviewAdapter.setOnAddEventDialogClickListener(this);
        mPreviewAdapter.setOnTaskNotificationListener(this);
        mPreviewAdapter.setOnQuickTodoCreateListener(this);
        mPreviewAdapter.setOnActionBarChangedListener(this);
        mPreviewAdapter.setOnViewPagerViewsInstatiateListener(this);
        mPreviewAdapter.setOnPreviewEntityListener(this);
        mPreviewAdapter.setOnCurrentPageListener(this);

        mPager.setSaveEnabled(false);
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mPreviewAdapter);
    }

    private void initTabs() {
        // The tab view drives mPager and passes page changes on to onPageSelected.
        CalendarTabView mTabs = (CalendarTabView) findViewById(R.id.tabs);
        TabsAdapter mTabsAdapter = new CalendarTabsAdapter(this);

        mTabs.setAdapter(mTabsAdapter);
        mTabs.setViewPager(mPager);
        mTabs.setOnPageChangeListener(this);
    }

    private void initSidebar() {
        // Exiting from the sidebar logs the user out.
        mSidebar = new SidebarHelper(this, R.id.side_bar__home, getOfflineManager());
        mSidebar.getLayout().setOnSidebarSwipeListener(this);
        mSidebar.setSidebarListener(this);
        mSidebar.setOnCalendarStateChangeListener(this);
        mSidebar.setOnTaskListener(this);
        mSidebar.setOnExitListener(new SidebarHelper.OnExitListener() {
            @Override
            public void onExit() {
                logout();
            }
        });
    }

    private void processPreviewsAfterChangingCalendarStates(boolean isFromMonthAndDaySelected) {
        // Turns scrolling back on for the visible preview if it exists, since opening the sidebar
        // turned it off. Widgets and the visible preview are updated only when a calendar change
        // was flagged. The flag is cleared only on success, so after a failure it is still set the
        // next time.
        L.verbose("Home. processPreviewsAfterChangingCalendarStates. CalendarState: [%s], fromMonth : [%s]", isCalendarStateChanged, isFromMonthAndDaySelected);

        // Now scrolling is allowed again
        Preview previewType = Preview.getPreviewByPosition(mPager.getCurrentItem());
        IPreview preview = mPreviewAdapter.getPreviewScreen(previewType);
        if (preview != null) {
            preview.disableScrolling(false);
        }

        if (isCalendarStateChanged) {
            try {
                updateWidgetCalendarChanged();
                updateWidget();
                // We update only that preview which is showed to user
                mPreviewAdapter.updatePreviewsAfterChangingCalendars(previewType, isFromMonthAndDaySelected);
                isCalendarStateChanged = false;
            } catch (CalendarCheckedException e) {
                e.printStackTrace();
                CalendarApplication.CrashReporter.sendException(e);
                showErrorDialog(getString(R.string.err__internal), null);
            }
        }
    }

    private void openCreationForm(int indexPage, long millis) {
        Intent intent = new Intent(HomeActivity.this, AddEntityActivity.class);
        switch (indexPage) {
            case 0:
                showDefaultAddEventForm(millis, /*needGetResult*/true);
                break;
            case 1:
                showDefaultAddEventForm(millis, false);
                break;
            case 2:
                intent.putExtra("biz.cactussoft.mail.calendar.extras.INITIAL_FRAGMENT", "TodoFragment");
                startActivityForResult(intent, 1000);
                break;
        }
    }

    private void initTools() {
        // Creates the receivers, registers this activity with the base class for offline, day,
        // time-zone and menu events, and creates the validator and handler. onCreate posts to both
        // right after, and every postUpdatePreviews call needs sHandler.
        activateToHockeyApp();

        mTimeZoneReceiver = new TimeZoneChangedReceiver();
        mUserUnauthorizedReceiver = new UserUnauthorizedReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.pelraro.calendar.action.ACTION_USER_UNAUTHORIZED");

        setOnOfflineTaskListener(this);
        setOnDayChangeListener(this);
        setOnTimeZoneChangeListener(this);
        setOnHardwareMenuClickListener(this);

        mReceiverManager.registerReceiver(mTimeZoneReceiver, mTimeZoneIntentFilter);
        mReceiverManager.registerReceiver(mUserUnauthorizedReceiver, intentFilter);

        mDelayedDataValidator = new CalendarDataValidator();
        sHandler = new Handler(Looper.getMainLooper(), this);
    }

    private void postUpdatePreviews(Preview[] previews) {
        // May be called from the timer thread. The array travels in message.obj, and handleMessage
        // processes it on the main looper.
        Message message = sHandler.obtainMessage();
        message.obj = previews;
        message.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message message) {
        Preview[] previews = (Preview[]) message.obj;
        updatePreviews(previews);
        return true;
    }

    private void updatePreviews(Preview[] previews) {
        // Reloads the invitation count and refreshes the sidebar calendars if the sidebar is open.
        // When the adapter's views exist, it removes the entity recorded by checkChangedEntity and
        // then updates the requested previews. The recorded uid is cleared and the widget is
        // updated either way.
        loadCountInvitations(this);

        // Refresh content on the side panel if the latter is open
        if (mSidebar.getLayout().isOpening()) {
            mSidebar.updateCalendarsAfterChanging();
        }

        if (mChangedType != null && mChangedUid != null) {
            if (mPreviewAdapter != null && mPreviewAdapter.areViewsInstantiated()) {
                mPreviewAdapter.removeEntity(mChangedType, mChangedUid);
            }
        }

        if (mPreviewAdapter != null && mPreviewAdapter.areViewsInstantiated()) {
            mPreviewAdapter.updatePreviews(Arrays.asList(previews));
        }
        mChangedUid = null;
        mChangedUid = null;
        updateWidget();
    }

    private void openEntityPreview(EntityPreviewDataInfo info) {
        // Block and end day extras are added only for events. The result comes back under 1007,
        // and the stored widget info is cleared once the activity has been started.
        Intent intent = new Intent(getApplicationContext(), PreviewEntityActivity.class);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.ENTITY_TYPE", info.getTypeString());
        intent.putExtra("biz.cactussoft.mail.calendar.extras.UID", info.getUid());
        if (EntityType.EVENT.toString().equals(info.getTypeString())) {
            intent.putExtra("biz.cactussoft.mail.calendar.extras.BLOCK_DAY_IN_MILLIS", info.getBlockDayInMillis());
            intent.putExtra("biz.cactussoft.mail.calendar.extras.EDN_DAY_IN_MILLIS", info.getEndDayInMillis());
        }
        startActivityForResult(intent, 1007);
        mEntityPreviewInfo = null;
    }

    private void sendUpdatedEntity(Task task, String uid) {
        // The entity must already be in OfflineEntityHolder under uid, or an
        // IllegalArgumentException is thrown. The uid is written onto the entity before it goes to
        // the offline manager with this activity as listener.
        BaseEntity entity = OfflineEntityHolder.getInstance().getEntity(uid);
        if (entity == null) {
            throw new IllegalArgumentException("Entity to send cannot be null!");
        }
        entity.setUid(uid);
        getOfflineManager().processEntity(entity, task, this);
    }

    private void parseAddEventTodoResult(Intent data) {
        // The change is recorded first so the next updatePreviews removes the old copy. The task
        // named in the result is then sent for the returned uid.
        checkChangedEntity(data);
        String uid = data.getStringExtra("biz.cactussoft.mail.calendar.extras.UID");
        sendUpdatedEntity(Task.findTaskByName(data.getStringExtra("biz.cactussoft.mail.calendar.extras.TASK")), uid);
    }

    private void checkChangedEntity(Intent data) {
        // Only a result flagged as changed records the type and uid for removal in updatePreviews;
        // the type comes from the type name in the result.
        String uid = data.getStringExtra("biz.cactussoft.mail.calendar.extras.UID");
        boolean isDateChanged = data.getBooleanExtra("biz.cactussoft.mail.calendar.extras.ENTITY_CHANGED", false);
        if (isDateChanged) {
            String typeString = data.getStringExtra("biz.cactussoft.mail.calendar.extras.ENTITY_TYPE");
            mChangedType = EntityType.findTypeByName(typeString);
            mChangedUid = uid;
        } else {
            mChangedType = null;
            mChangedType = null;
        }
    }

    private void parseMonthSelectedDayResult(long selectedDayInMillis) {
        // Set the selected day to the appropriate preview

        mPreviewAdapter.setSelectedDayInMillis(selectedDayInMillis);
        int currentPage = mPager.getCurrentItem();
        if (currentPage == Preview.DAY.getIndexPage()) {
            IPreview preview = mPreviewAdapter.getPreviewScreen(Preview.getPreviewByPosition(currentPage));
            preview.onClosed();
            ((DayPreview) preview).processDayFromMonth(selectedDayInMillis);
            try {
                mPreviewAdapter.showPage(Preview.DAY);
            } catch (CalendarCheckedException e) {
                e.printStackTrace();
                CalendarApplication.CrashReporter.sendException(e);
                showErrorDialog(getString(R.string.err__internal), null);
            }
        } else {
            mPager.setCurrentItem(Preview.DAY.getIndexPage());
        }
    }

    private void parseSaveCalendarResult(Intent data) {
        // Refreshes the sidebar calendars if the sidebar is open. The entity is processed only if
        // it is in the holder; a missing entity is skipped, whereas sendUpdatedEntity throws.
        if (mSidebar.getLayout().isOpening()) {
            mSidebar.updateCalendarsAfterChanging();
        }

        String uid = data.getStringExtra("biz.cactussoft.mail.calendar.extras.UID");
        BaseEntity entity = OfflineEntityHolder.getInstance().getEntity(uid);
        if (entity != null) {
            Task task = Task.findTaskByName(data.getStringExtra("biz.cactussoft.mail.calendar.extras.TASK"));
            getOfflineManager().processEntity(entity, task, this);
        }
    }

    private Preview getPreviewByIndexPage() {
        // Turns the pager index into its Preview through getPreviewByPosition.
        return Preview.getPreviewByPosition(getCurrentPage());
    }

    private void allowClickingInPreviews() {
        // Lets the visible preview accept clicks again after a form has been opened from it.
        IPreview preview = mPreviewAdapter.getPreviewScreen(Preview.getPreviewByPosition(getCurrentPage()));
        preview.allowClicking();
    }

    private void prepareOfflineAndInternetReceiver() {
        // Prepare internet receiver
        mReceiverManager.registerReceiver(mInternetReceiver, mInternetIntentFilter);
    }

    private void showPreviews(boolean needUpdateWidget) {
        L.verbose("Performance. {HomeActivity} show previews : [%d]", System.currentTimeMillis() - mStart);
        if (arePreviewsInstantiated) {
            if (!isPreviewsShowed) {
                isPreviewsShowed = true;
                showPreviewPage(Preview.getPreviewByPosition(Preview.AGENDA.getIndexPage()));
            }
        }
        if (wasFirstContainerLoaded || isJustAuthorized) {
            mPreviewAdapter.notifyFirstContainerLoaded();
        }
        if (needUpdateWidget) {
            updateWidget();
        }
    }

    private void processLoadedData() {
        // isDataLoaded makes onStart register the internet receiver again after each later stop.
        L.verbose("Sidebar. processLoadedData");
        isDataLoaded = true;

        prepareOfflineAndInternetReceiver();
    }

    private void readExtra(Intent intent) {
        // Without extras the earlier flags are kept. A missing JUST_AUTHORIZED key reads as false.
        // The widget bundle asks for a single action, checked in order: add event, invitations,
        // preview. The preview action also builds the info that openEntityPreview needs.
        Bundle args = intent.getExtras();
        if (args != null) {
            isJustAuthorized = args.getBoolean("biz.cactussoft.mail.calendar.extras.JUST_AUTHORIZED");
            Bundle widgetBundle = args.getBundle("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE");
            if (widgetBundle != null) {
                if (widgetBundle.containsKey("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_ADD_EVENT")) {
                    isNeedOpenAddEvent = true;
                } else if (widgetBundle.containsKey("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_INVITATIONS")) {
                    isNeedOpenInvitations = true;
                } else if (widgetBundle.containsKey("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_PREVIEW")) {
                    isNeedOpenPreview = true;
                    EntityPreviewDataInfo.InfoBuilder builder = new EntityPreviewDataInfo.InfoBuilder(widgetBundle.getString("biz.cactussoft.mail.calendar.extras.UID"), widgetBundle.getString("biz.cactussoft.mail.calendar.extras.TYPE_STRING"));
                    builder.useEndDayInMillis(widgetBundle.getLong("biz.cactussoft.mail.calendar.extras.EDN_DAY_IN_MILLIS"))
                            .useBlockDayInMillis(widgetBundle.getLong("biz.cactussoft.mail.calendar.extras.BLOCK_DAY_IN_MILLIS"));
                    mEntityPreviewInfo = builder.build();
                }
            }
        }
    }

    private int getPageCurrentPage() {
        return mPager.getCurrentItem();
    }

    private void showPreviewPage(int position) {
        // Both overloads report a CalendarCheckedException to the crash reporter and show an
        // internal error dialog instead of letting it propagate.
        try {
            mPreviewAdapter.showPage(Preview.getPreviewByPosition(position));
        } catch (CalendarCheckedException e) {
            e.printStackTrace();
            CalendarApplication.CrashReporter.sendException(e);
            showErrorDialog(getString(R.string.err__internal), null);
        }
    }

    private void showPreviewPage(Preview preview) {
        try {
            mPreviewAdapter.showPage(preview);
        } catch (CalendarCheckedException e) {
            e.printStackTrace();
            CalendarApplication.CrashReporter.sendException(e);
            showErrorDialog(getString(R.string.err__internal), null);
        }
    }

    private void startListeningToContainersOnPreview() {
        // Both containers must be loaded and the activity must not be destroyed. Agenda and day
        // are each checked for null because they may not be instantiated yet; the business preview
        // is not made to listen.
        if (wasFirstContainerLoaded && wasWholeContainerLoaded) {
            // Previews may not be instantiated, so each one is checked for null
            if (!wasActivityDestroyed) {

                IPreview agenda = mPreviewAdapter.getPreviewScreen(Preview.AGENDA);
                if (agenda != null) {
                    agenda.listenContainer();
                }
                IPreview day = mPreviewAdapter.getPreviewScreen(Preview.DAY);
                if (day != null) {
                    day.listenContainer();
                }
            }

        }
    }

    private void resetPreviews(boolean needUpdatePreviewUi) {
        // The adapter is told about the new day and every preview is reset. Redrawing is asked for
        // on a day change, but not on a time-zone change, which redraws after the recalculation.
        mPreviewAdapter.callOnDayChanged();
        mPreviewAdapter.callResetPreview(true);
        if (needUpdatePreviewUi) {
            showPreviewPage(getPreviewByIndexPage());
        }
    }

    private void processSidebarClick() {
        // The hardware menu key and the left action-bar button both toggle the sidebar.
        mSidebar.getLayout().toggleSidebar();
    }

    /**
     * @see #onSecondaryEntityUpdated() notifies about finishing update all secondary entities
     */
    private void performUpdatingDayInMillis() {
        // Tells the adapter an update is in progress, clears the pending flag and marks the
        // recalculation as running. It then starts a loader of type UPDATE_EVENTS with this
        // activity as its listeners, which later calls onPrimaryEntityUpdated and
        // onSecondaryEntityUpdated.
        L.verbose("Timezone. performUpdatingDayInMillis");
        mPreviewAdapter.notifyUpdatingEntitiesFinished(false);
        isTimeZoneChanged = false;
        isUpdatingDayInMillisStarted = true;
        SmartContainerLoader loader = new SmartContainerLoader(SmartTimeBorder.Type.UPDATE_EVENTS, mApp.getApplicationContext(), this, this);
        loader.setOnSmartUpdateEntityLoaderListener(this);
        loader.perform(mSession);
    }

    private void processWidgetClicks() {
        // At most one widget action runs per call. Add event uses the current page index and the
        // current time. Each flag is cleared before its action, so the action does not repeat on
        // the next intent.
        if (isNeedOpenAddEvent) {
            FlurryWorker.sendEvent(FlurryEvent.WIDGET_ADD_OPEN);
            isNeedOpenAddEvent = false;
            openCreationForm(getPreviewByIndexPage().getIndexPage(), System.currentTimeMillis());
        } else if (isNeedOpenInvitations) {
            FlurryWorker.sendEvent(FlurryEvent.VIEW_INVITES_FROM_WIDGET);
            isNeedOpenInvitations = false;
            openInvitations();
        } else if (isNeedOpenPreview) {
            FlurryWorker.sendEvent(FlurryEvent.VIEW_EVENT_DETAILS_FROM_WIDGET);
            isNeedOpenPreview = false;
            openEntityPreview(mEntityPreviewInfo);
        }
    }

    /**
     * Receivers used by Home class
     */
    public static class TimeZoneChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                Intent activityIntent = new Intent(context, HomeActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.setAction(Intent.ACTION_TIMEZONE_CHANGED);
                context.startActivity(activityIntent);
            }
        }
    }

    /**
     * Relaunches the activity with the time-zone action, so onNewIntent reinitialises the date
     * data on a new day in the same way.
     */
    public static class NewDayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The midnight alarm's intent has no action.
            if (intent != null) {
                Intent activityIntent = new Intent(context, HomeActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.setAction(Intent.ACTION_TIMEZONE_CHANGED);
                context.startActivity(activityIntent);
            }
        }
    }

    /**
     * An inner class so it can read pausing; the unauthorized dialog is shown only while the
     * activity is not paused.
     */
    public class UserUnauthorizedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "ru.pelraro.calendar.action.ACTION_USER_UNAUTHORIZED".equals(intent.getAction())) {
                if (!pausing) {
                    showUnAuthorizedDialog();
                }
            }
        }
    }

    /**
     * Posted once from onCreate with a 300 ms delay; it validates calendar entities only if the
     * activity is not paused by then.
     */
    private class CalendarDataValidator implements Runnable {
        @Override
        public void run() {
            if (!pausing) {
                validateCalendarEntities();
            }
        }
    }

}
