package ru.pelraro.calendar.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.TimeUnit;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.AbstractPreviewItem;
import ru.pelraro.calendar.entities.CrossResult;
import ru.pelraro.calendar.enums.LoaderPart;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListener;
import ru.pelraro.calendar.loader.IPreviewLoader;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.utils.RecurrenceCrossHelper;
import ru.pelraro.calendar.utils.TimeLoaderHelper;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.IContainer;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.log.L;

public abstract class AbstractPreview implements IPreview {

    public enum LoadMode {
        CREATE, UPDATE, NEW_FROM_LOADER, NONE
    }

    public enum PreviewDelay {
        /**
         * Pairs each preview kind with an integer delay read through getDelayInt; AGENDA and
         * BUSINESS share 100 and DAY has 200.
         */
        AGENDA(100), DAY(200), BUSINESS(100);

        private final int mDelayInt;

        PreviewDelay(int delayInt) {
            mDelayInt = delayInt;
        }

        public int getDelayInt() {
            return mDelayInt;
        }
    }

    public interface OnAutoScrollFinishListener {
        void onAutoScrollStopped();
    }

    /**
     * Marks a position that has not been found yet; mTodayPosition starts with it.
     */
    protected static final int INVALID_POSITION = -1;

    protected static final int NO_MARGIN_TOP = 0;

    protected static final boolean IS_UPDATING = true;

    protected static final boolean IGNORE_REQUIREMENTS = true;

    protected final RecurrenceCrossHelper mCrossHelper;

    protected boolean isPreviewOpened;

    protected boolean wasReset;

    protected int mListViewSize;

    protected int mLastListViewSize;

    protected boolean needDynamicScrolling;

    /**
     * Set by initTimeWhenPageOpened in whole seconds, not milliseconds.
     */
    protected long mInitializedTime;

    /**
     * Флаг, контролирующий, скроллит ли пользователь списки или нет
     */
    protected boolean isUserScrolling;

    protected long mVisibleItemMillis;

    /**
     * Starts at -1 so that an unset value can be told apart from a day timestamp that has been
     * stored.
     */
    protected long mFirstVisibleItemDayInMillis = -1;
    
    protected boolean sNeedMarginTop = true;

    /**
     * Таймер прелоадинга
     */
    protected TimeLoaderHelper mTimeLoaderHelper;

    protected IPreviewLoader mPreviewLoader;

    protected int mMarginTop;

    protected Preview mPreview;

    protected int mTodayPosition = INVALID_POSITION;

    protected CrossResult mCrossResult;

    protected Container mContainer;

    protected LayoutInflater mInflater;

    protected BaseActivity mActivity;

    protected Context mCtx;

    protected Resources mRes;

    protected CalendarApplication mApp;

    /**
     * Дефолтный action bar заголовок, сюда парсим дату при открытии приложения
     */
    protected String mDefaultActionbarTitle;

    protected EmptyPreview mEmptyPreview;

    protected View mEmptyListView;

    protected View mEmptyHeaderView;

    protected CalendarListView mListView;

    protected OnEventClickListener mEventClickListener;

    protected OnTodoClickListener mTodoClickListener;

    protected ActionBar.OnActionBarChangedListener mActionbarChangedListener;

    /**
     * Declared volatile so a write on one thread is visible to reads on other threads, such as the
     * UI thread that processEmptyPreview posts to.
     */
    protected volatile boolean wasFirstDataLoaded = false;

    protected boolean isUpdatingEntitiesFinished = true;

    protected boolean isBackgroundTaskPerforming;

    /**
     * These are instance fields, so they are initialised before the constructor body runs and are
     * ready when it calls initTimeLoader. Each next/prev pair is handed to TimeLoaderHelper
     * together.
     */
    protected final LoaderPart NEXT_LOAD_PART_AGENDA = new LoaderPart(7, 2, LoaderPart.Parts.NEXT);

    protected final LoaderPart PREV_LOAD_PART_AGENDA = new LoaderPart(7, 2, LoaderPart.Parts.PREV);

    protected final LoaderPart NEXT_LOAD_PART_DAY = new LoaderPart(3, 1, LoaderPart.Parts.NEXT);

    protected final LoaderPart PREV_LOAD_PART_DAY = new LoaderPart(3, 1, LoaderPart.Parts.PREV);

    /**
     * The order of steps matters. mApp and mRes must be set before initDefaultActionbarTitle and
     * initTimeLoader, and mPreview must be set before initTimeLoader, which picks the loader parts
     * from it. The total construction time is logged at verbose level.
     */
    public AbstractPreview(BaseActivity activity, Preview preview) {
        long start = System.currentTimeMillis();
        mActivity = activity;
        mCtx = mActivity.getApplicationContext();
        mRes = mCtx.getResources();
        mApp = ((CalendarApplication) mActivity.getApplication());
        initDefaultActionbarTitle();
        mMarginTop = mRes.getDimensionPixelSize(R.dimen.dinamic_margin_top_listview);
        this.mPreview = preview;
        mContainer = Container.getsInstance();
        initTimeLoader(DateTimeUtil.getTodayInMillis());
        mInflater = LayoutInflater.from(mCtx);
        // Both views are inflated without a parent, so they stay detached until something adds
        // them to a layout.
        mEmptyListView = mInflater.inflate(R.layout.list_empty, null);
        mEmptyHeaderView = mInflater.inflate(R.layout.header_empty, null);

        mCrossHelper = new RecurrenceCrossHelper();
        mContainer.checkContainers();

        L.verbose("Performance. Creating object {AbstractPreview} : [%d]",
                System.currentTimeMillis() - start);
    }

    @Override
    public void setOnActionbarChangedListener(ActionBar.OnActionBarChangedListener actionbarChangedListener) {
        this.mActionbarChangedListener = actionbarChangedListener;
    }

    /**
     * Creates Preloader helper instance
     */
    protected void initTimeLoader(long time) {
        // BUSINESS previews get no helper here, so this method leaves mTimeLoaderHelper null for
        // them. AGENDA takes the agenda parts, and every other preview takes the day parts.
        if (!Preview.BUSINESS.equals(mPreview)) {
            if (Preview.AGENDA.equals(mPreview)) {
                this.mTimeLoaderHelper = new TimeLoaderHelper(mApp, time, NEXT_LOAD_PART_AGENDA,
                        PREV_LOAD_PART_AGENDA);
            } else {
                this.mTimeLoaderHelper = new TimeLoaderHelper(mApp, time, NEXT_LOAD_PART_DAY,
                        PREV_LOAD_PART_DAY);
            }
            mTimeLoaderHelper.loadRigorousTimeLimitations();
        }
    }

    protected void initDefaultActionbarTitle() {
        // Formats today's calendar date using the month names from the months_case array.
        this.mDefaultActionbarTitle = DateTimeUtil.getStringDayByCalendar(
                mRes.getStringArray(R.array.months_case), DateTimeUtil.getCalendar());
    }

    protected void setOnListViewUserScrollListener(CalendarListView.OnListViewUserScrollListener userScrollListener) {
        if (mListView != null) {
            mListView.setOnListViewUserScrollListener(userScrollListener);
        }
    }

    protected void removeOnListViewUserScrollListener() {
        if (mListView != null) {
            mListView.setOnListViewUserScrollListener(null);
        }
    }

    /**
     * Метод, запоминающий время открытия страницы
     */
    protected void initTimeWhenPageOpened() {
        // Dividing by one second in milliseconds truncates the value; for example, 12345678 ms
        // becomes 12345.
        mInitializedTime = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
    }

    /**
     * Метод для изменения actionbar title
     * 
     * @param dayTitle
     *            заголовок
     */
    protected void setActionbarTitle(String dayTitle) {
        // With no listener attached, the title change is dropped.
        if (mActionbarChangedListener != null) {
            mActionbarChangedListener.onActionbarTitleChanged(dayTitle);
        }
    }

    protected void openNewEventCreationForm() {
        if (mActionbarChangedListener != null) {
            mActionbarChangedListener.onOpenCreationEntityFormClickListener(
                    Preview.AGENDA.getIndexPage(), DateTimeUtil.getCalendar().getTimeInMillis());
        }
    }

    protected void openNewTodoCreationForm() {
        if (mActionbarChangedListener != null) {
            mActionbarChangedListener.onOpenCreationEntityFormClickListener(
                    Preview.BUSINESS.getIndexPage(), DateTimeUtil.getCalendar().getTimeInMillis());
        }
    }

    protected <T extends AbstractPreviewItem> void processEmptyPreview(
            final IContainer<T> container) {
        // The loader state is sampled on the calling thread before posting, while container
        // emptiness is read later on the UI thread. An active loader always hides the empty
        // preview, so it appears only when no load is running and the container is empty. A null
        // loader counts as inactive.
        final boolean isLoaderActive = mPreviewLoader != null ? mPreviewLoader
                .isIfOnlyLoaderActive()
                : false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEmptyPreview != null) {
                    if (isLoaderActive) {
                        mEmptyPreview.hide();
                    } else {
                        if (container.isEmpty()) {
                            mEmptyPreview.show();
                        } else {
                            mEmptyPreview.hide();
                        }
                    }
                }
            }
        });
    }

    protected void disableListViewInteractions() {
        // This only clears the flag; re-enabling scrolling does not set it back.
        isUserScrolling = false;
    }

    @Override
    public void setOnEventClickListener(OnEventClickListener eventClickListener) {
        this.mEventClickListener = eventClickListener;
    }

    @Override
    public void setOnTodoClickListener(OnTodoClickListener todoClickListener) {
        this.mTodoClickListener = todoClickListener;
    }

    @Override
    public String getDefaultActionbarTitle() {
        return mDefaultActionbarTitle;
    }
    
    protected abstract void disableItems(boolean disable);
    
    @Override
    public void disableScrolling(boolean disable) {
        // The list view is optional here, but disableItems is called for both true and false.
        if (mListView != null) {
            mListView.disableScrolling(disable);
        }
        if(disable) {
            disableListViewInteractions();
        }
        disableItems(disable);
    }
}
