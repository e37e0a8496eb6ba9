package ru.pelraro.calendar.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.EntityPreviewDataInfo;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.Preview;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.CalendarCheckedException;
import ru.pelraro.calendar.listeners.OnAddEventDialogClickListener;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.listeners.OnTodoClickListener;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.views.AgendaPreview2;
import ru.pelraro.calendar.ui.views.BusinessPreview;
import ru.pelraro.calendar.ui.views.DayPreview;
import ru.pelraro.calendar.ui.views.IPreview;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.log.L;

public class PreviewPagerAdapter extends PagerAdapter implements OnTodoClickListener, OnEventClickListener {

    /**
     * Supplies the pager's current position, which onTodoDone maps to a Preview to choose the
     * event it sends.
     */
    public interface OnCurrentPageListener {
        int getCurrentPage();
    }

    /**
     * Called at most once, from instantiateItem, and only while isRequiredViewInstantiated is set;
     * the adapter drops the listener right after calling it.
     */
    public interface OnViewPagerViewsInstantiateListener {
        void onViewPagerViewInstantiated();
    }

    /**
     * Receives the uid, entity type and day values that onEventClick and onTodoTextClick build.
     */
    public interface OnPreviewEntityListener {
        void onEntityNeedToBePreviewed(EntityPreviewDataInfo entityPreviewDataInfo);
    }

    private BaseActivity mActivity;

    /**
     * Page count reported to the pager by getCount, fixed at construction.
     */
    private int mLength = 0;
    private boolean mAllowClicking = true;

    /**
     * Set by notifyFirstContainerLoaded and passed to a preview's wasFirstDataLoaded whenever
     * showPage opens it, so previews built later still learn of the first load.
     */
    private boolean wasFirstContainerLoaded = false;

    private OnAddEventDialogClickListener mAddEventDialogClick;
    private BusinessPreview.OnQuickTodoCreateListener mQuickTodoCreateListener;
    private ActionBar.OnActionBarChangedListener mActionbarChangedListener;
    private OnViewPagerViewsInstantiateListener mViewPagerInstantiateListener;
    private OnPreviewEntityListener mEntityPreviewListener;
    private OnOfflineTaskListener mOfflineTaskListener;
    private OnCurrentPageListener mCurrentPageListener;
    private LayoutInflater mInflater;

    /**
     * Each preview stays null until instantiateItem first builds its page, which is why the
     * fan-out methods test for null before calling it.
     */
    private IPreview mAgendaPreview;
    private IPreview mDayPreview;
    private IPreview mBusinessPreview;

    private UidContainer mUidContainer;
    /**
     * Page views cached by position, so a page the pager destroyed and asks for again is
     * reattached instead of inflated anew with a fresh preview.
     */
    private final View[] mViews;

    /**
     * Day handed in through setSelectedDayInMillis; showPage(DAY) applies it when positive, and
     * opening agenda or business resets it to -1.
     */
    private long mSelectedDayInMillis;
    /**
     * True after the business page view was last built, false after agenda or day was built; a
     * reused cached view leaves it unchanged.
     */
    private boolean isRequiredViewInstantiated;

    public PreviewPagerAdapter(BaseActivity activity, int length) {
        L.verbose("Constructor. PreviewPagerAdapter");
        mActivity = activity;
        mLength = length;
        mInflater = LayoutInflater.from(mActivity.getApplicationContext());
        // UidContainer singleton over the database opened by CalendarApplication.
        mUidContainer = UidContainer.getInstance(CalendarApplication.openDatabase());
        mViews = new View[3];
    }

    public void setOnTaskNotificationListener(OnOfflineTaskListener l) {
        this.mOfflineTaskListener = l;
    }

    public void setOnQuickTodoCreateListener(BusinessPreview.OnQuickTodoCreateListener l) {
        this.mQuickTodoCreateListener = l;
    }

    public void setOnAddEventDialogClickListener(OnAddEventDialogClickListener l) {
        this.mAddEventDialogClick = l;
    }

    public void setOnActionBarChangedListener(ActionBar.OnActionBarChangedListener l) {
        this.mActionbarChangedListener = l;
    }

    public void setOnViewPagerViewsInstatiateListener(OnViewPagerViewsInstantiateListener l) {
        this.mViewPagerInstantiateListener = l;
    }

    public void setOnPreviewEntityListener(OnPreviewEntityListener l) {
        this.mEntityPreviewListener = l;
    }

    public void setOnCurrentPageListener(OnCurrentPageListener l) {
        this.mCurrentPageListener = l;
    }

    /**
     * Reopens the click gate that the click handlers close.
     */
    public void allowClicking() {
        mAllowClicking = true;
    }

    /**
     * Resets each built preview with the given flag, then stops agenda background tasks and clears
     * the shared Container singleton whatever the flag is.
     */
    public void callResetPreview(boolean isNeedToResetContainer) {
        if (mAgendaPreview != null) {
            mAgendaPreview.resetPreview(isNeedToResetContainer);
        }
        if (mDayPreview != null) {
            mDayPreview.resetPreview(isNeedToResetContainer);
        }
        if (mBusinessPreview != null) {
            mBusinessPreview.resetPreview(isNeedToResetContainer);
        }
        AsyncExecutor.stopAgendaBackgroundTasks();
        Container.getsInstance().clear();
    }

    public void callOnDayChanged() {
        if (mAgendaPreview != null) {
            mAgendaPreview.onDayChanged();
        }
        if (mDayPreview != null) {
            mDayPreview.onDayChanged();
        }
        if (mBusinessPreview != null) {
            mBusinessPreview.onDayChanged();
        }
    }

    @Override
    public void onEventClick(Event event) {
        // Only the first click gets through until allowClicking; the gate closes even if no
        // preview listener is set.
        if (mAllowClicking) {
            mAllowClicking = false;
            String eventUid = event.getUid();
            // Numeric uids are looked up in mUidContainer and a non-empty replacement wins; e.g.
            // uid "42" with replacement "abc" is previewed as "abc", while a non-numeric uid is
            // never looked up.
            if (Validator.isNumber(eventUid)) {
                String replacedUid = mUidContainer.getReplacedUid(eventUid);
                if (!StringUtils.isEmpty(replacedUid)) {
                    eventUid = replacedUid;
                }
            }
            // -1 stands for no end day; only an event with a non-null recurrence passes its end
            // day on.
            long endDayInMillis = -1L;
            if (event.getRecurrence() != null) {
                endDayInMillis = event.getEndDayInMillis();
            }
            if (mEntityPreviewListener != null) {
                EntityPreviewDataInfo.InfoBuilder infoBuilder = new EntityPreviewDataInfo.InfoBuilder(eventUid, EntityType.EVENT.toString());
                infoBuilder.useBlockDayInMillis(event.getBlockDayInMillis())
                        .useEndDayInMillis(endDayInMillis);
                EntityPreviewDataInfo entityPreviewDataInfo = infoBuilder.build();
                mEntityPreviewListener.onEntityNeedToBePreviewed(entityPreviewDataInfo);
            }
        }
    }

    @Override
    public void onTodoTextClick(String uid) {
        // Same gate and same replacement rule as onEventClick, but written the other way round:
        // the lookup result is taken, and it falls back to uid when empty.
        if (mAllowClicking) {
            mAllowClicking = false;
            String todoUid = uid;
            if (Validator.isNumber(todoUid)) {
                todoUid = mUidContainer.getReplacedUid(todoUid);
                if (TextUtils.isEmpty(todoUid)) {
                    todoUid = uid;
                }
            }
            EntityPreviewDataInfo.InfoBuilder infoBuilder = new EntityPreviewDataInfo.InfoBuilder(todoUid, EntityType.TODO.toString());
            infoBuilder.useBlockDayInMillis(-1L)
                    .useEndDayInMillis(-1L);
            EntityPreviewDataInfo entityPreviewDataInfo = infoBuilder.build();
            mEntityPreviewListener.onEntityNeedToBePreviewed(entityPreviewDataInfo);
        }
    }

    @Override
    public void onTodoDone(Todo todo) {
        // The sent event depends on which preview sits at the current page, asked of
        // mCurrentPageListener.
        if (mAllowClicking) {
            int page = mCurrentPageListener.getCurrentPage();
            Preview currentPreview = ru.pelraro.calendar.enums.Preview.getPreviewByPosition(page);
            switch (currentPreview) {
                case AGENDA:
                    FlurryWorker.sendEvent(FlurryEvent.EVENT_CHECK_FROMAGENDA);
                    break;
                case DAY:
                    FlurryWorker.sendEvent(FlurryEvent.EVENT_CHECK_FROMALLDAY);
                    break;
                case BUSINESS:
                    FlurryWorker.sendEvent(FlurryEvent.EVENT_CHECK_FROMTASKS);
                    break;
            }
            mAllowClicking = false;
            // Seconds since the epoch; the stamp only moves forward. E.g. now 1,000,000,000 s over
            // a stored 999,999,990 sets 1,000,000,000, while a stored 1,000,000,005 is kept.
            long updated = System.currentTimeMillis() / 1000L;
            if (updated > todo.getUpdated()) {
                todo.setUpdated(updated);
            }
            Task task = Validator.isNumber(todo.getUid()) ? Task.POST_TODO : Task.PUT_TODO;
            mActivity.getOfflineManager().processEntity(todo, task, mOfflineTaskListener);
        }
    }

    public void setSelectedDayInMillis(long selectedDayInMillis) {
        mSelectedDayInMillis = selectedDayInMillis;
    }

    @Override
    public int getCount() {
        return mLength;
    }

    /**
     * POSITION_NONE makes the pager drop and re-instantiate every page on notifyDataSetChanged;
     * instantiateItem then returns the cached views, so previews are not rebuilt.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Checks agenda and day only; the business preview may still be null when this returns true.
     */
    public boolean areViewsInstantiated() {
        return mAgendaPreview != null && mDayPreview != null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long start = System.currentTimeMillis();
        View view = null;
        // The position decides which preview is built; each helper reuses mViews[position] when
        // present.
        Preview entity = ru.pelraro.calendar.enums.Preview.getPreviewByPosition(position);
        switch (entity) {
            case AGENDA:
                view = instantiateAgendaPreview(position);
                break;
            case DAY:
                view = instantiateDayPreview(position);
                break;
            case BUSINESS:
                view = instantiateBusinessPreview(position);
                break;
        }
        // Stores the view by position; because the same View object is returned, isViewFromObject
        // can match it by identity.
        mViews[position] = view;
        container.addView(view);
        // Fires only if the page most recently built anew was the business page, then nulls the
        // listener so it fires once.
        if (mViewPagerInstantiateListener != null && isRequiredViewInstantiated) {
            mViewPagerInstantiateListener.onViewPagerViewInstantiated();
            mViewPagerInstantiateListener = null;
        }
        L.verbose("Performance. {PreviewPagerAdapter} instantiateItem. Preview : [%s], Time : [%d]", entity, System.currentTimeMillis() - start);
        return view;
    }

    private View instantiateAgendaPreview(int position) {
        View view;
        Preview entity = ru.pelraro.calendar.enums.Preview.getPreviewByPosition(position);
        if (mViews[position] != null) {
            view = mViews[position];
        } else {
            // Inflated without a parent; instantiateItem attaches it with container.addView.
            view = mInflater.inflate(entity.getResourceLayout(), null);
            mAgendaPreview = new AgendaPreview2(mActivity);
            mAgendaPreview.setOnActionbarChangedListener(mActionbarChangedListener);
            mAgendaPreview.setOnEventClickListener(this);
            mAgendaPreview.setOnTodoClickListener(this);
            mAgendaPreview.initView(view);
            // Clears the flag so the instantiate listener keeps waiting for the business page.
            isRequiredViewInstantiated = false;
        }
        return view;
    }

    /**
     * Like the agenda helper, but creates DayPreview and also gives it the add-event dialog
     * listener through a cast to DayPreview.
     */
    private View instantiateDayPreview(int position) {
        View view;
        Preview entity = ru.pelraro.calendar.enums.Preview.getPreviewByPosition(position);
        if (mViews[position] != null) {
            view = mViews[position];
        } else {
            view = mInflater.inflate(entity.getResourceLayout(), null);
            mDayPreview = new DayPreview(mActivity);
            mDayPreview.setOnEventClickListener(this);
            mDayPreview.setOnTodoClickListener(this);
            ((DayPreview)mDayPreview).setOnAddEventDialogClickListener(mAddEventDialogClick);
            mDayPreview.setOnActionbarChangedListener(mActionbarChangedListener);
            mDayPreview.initView(view);
            isRequiredViewInstantiated = false;
        }
        return view;
    }

    private View instantiateBusinessPreview(int position) {
        View view;
        Preview entity = ru.pelraro.calendar.enums.Preview.getPreviewByPosition(position);
        if (mViews[position] != null) {
            view = mViews[position];
        } else {
            view = mInflater.inflate(entity.getResourceLayout(), null);
            mBusinessPreview = new BusinessPreview(mActivity);
            mBusinessPreview.setOnActionbarChangedListener(mActionbarChangedListener);
            mBusinessPreview.setOnTodoClickListener(this);
            ((BusinessPreview) mBusinessPreview)
                    .setOnQuickTodoCreateListener(mQuickTodoCreateListener);
            mBusinessPreview.initView(view);
            isRequiredViewInstantiated = true;
        }
        return view;
    }

    /**
     * Returns the preview for a screen, or null if that page has not been built yet.
     */
    public IPreview getPreviewScreen(Preview previewScreen) {
        IPreview preview = null;
        switch (previewScreen) {
            case AGENDA:
                preview = mAgendaPreview;
                break;
            case DAY:
                preview = mDayPreview;
                break;
            case BUSINESS:
                preview = mBusinessPreview;
                break;
        }
        return preview;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View)view);
    }

    /**
     * Stores the flag for previews that showPage opens later and tells each built preview now.
     */
    public void notifyFirstContainerLoaded() {
        wasFirstContainerLoaded = true;
        if (mAgendaPreview != null) {
            mAgendaPreview.wasFirstDataLoaded(true);
        }
        if (mDayPreview != null) {
            mDayPreview.wasFirstDataLoaded(wasFirstContainerLoaded);
        }
        if (mBusinessPreview != null) {
            mBusinessPreview.wasFirstDataLoaded(wasFirstContainerLoaded);
        }
    }

    /**
     * Forwards the flag to each built preview.
     */
    public void notifyUpdatingEntitiesFinished(boolean isFinished) {
        if (mAgendaPreview != null) {
            mAgendaPreview.setIsUpdatingEntitiesFinished(isFinished);
        }
        if (mDayPreview != null) {
            mDayPreview.setIsUpdatingEntitiesFinished(isFinished);
        }
        if (mBusinessPreview != null) {
            mBusinessPreview.setIsUpdatingEntitiesFinished(isFinished);
        }
    }

    /**
     * Sends a view event, opens the chosen preview after passing it the first-load flag, and
     * closes the other two. E.g. showPage(DAY) with mSelectedDayInMillis 1,700,000,000,000 first
     * moves the day preview to that day, then opens it.
     */
    public void showPage(Preview preview) throws CalendarCheckedException {
        switch (preview) {
            case AGENDA:
                FlurryWorker.sendEvent(FlurryEvent.VIEW_AGENDA);
                mSelectedDayInMillis = -1;
                if (mAgendaPreview != null) {
                    mAgendaPreview.wasFirstDataLoaded(wasFirstContainerLoaded);
                    mAgendaPreview.onOpened();
                }
                if (mDayPreview != null) {
                    mDayPreview.onClosed();
                }
                if (mBusinessPreview != null) {
                    mBusinessPreview.onClosed();
                }
                break;
            case DAY:
                FlurryWorker.sendEvent(FlurryEvent.VIEW_DAY);
                // Only a positive day is applied, so after agenda or business reset it to -1 the
                // day preview keeps its own day until setSelectedDayInMillis runs again.
                if (mSelectedDayInMillis > 0) {
                    ((DayPreview)mDayPreview).processDayFromMonth(mSelectedDayInMillis);
                }
                mDayPreview.wasFirstDataLoaded(wasFirstContainerLoaded);
                mDayPreview.onOpened();
                if (mAgendaPreview != null) {
                    mAgendaPreview.onClosed();
                }
                if (mBusinessPreview != null) {
                    mBusinessPreview.onClosed();
                }
                break;
            case BUSINESS:
                FlurryWorker.sendEvent(FlurryEvent.VIEW_TASKS);
                mSelectedDayInMillis = -1;
                // The business preview is closed and then reopened, with the first-load flag
                // passed in between.
                mBusinessPreview.onClosed();
                mBusinessPreview.wasFirstDataLoaded(wasFirstContainerLoaded);
                mBusinessPreview.onOpened();
                mAgendaPreview.onClosed();
                mDayPreview.onClosed();
                break;
        }
    }

    /**
     * Updates only built previews named in the list; a null or empty list does nothing.
     */
    public void updatePreviews(List<Preview> desiredPreviews) {
        if (!CollectionUtils.isEmpty(desiredPreviews)) {
            if (mAgendaPreview != null && desiredPreviews.contains(Preview.AGENDA)) {
                mAgendaPreview.onUpdate();
            }
            if (mDayPreview != null && desiredPreviews.contains(Preview.DAY)) {
                mDayPreview.onUpdate();
            }
            if (mBusinessPreview != null && desiredPreviews.contains(Preview.BUSINESS)) {
                mBusinessPreview.onUpdate();
            }
        }
    }

    /**
     * Passes the entity type and uid to each built preview's onEntityDateChanged.
     */
    public void removeEntity(EntityType entityType, String entityUid) {
        if (mAgendaPreview != null) {
            mAgendaPreview.onEntityDateChanged(entityType, entityUid);
        }
        if (mDayPreview != null) {
            mDayPreview.onEntityDateChanged(entityType, entityUid);
        }
        if (mBusinessPreview != null) {
            mBusinessPreview.onEntityDateChanged(entityType, entityUid);
        }
    }

    /**
     * Closes, fully resets and reloads the agenda and day previews, then reopens whichever of the
     * two is visible; the business preview is not touched, and a BUSINESS visiblePreview reopens
     * nothing.
     */
    public void updatePreviewsAfterChangingCalendars(Preview visiblePreview, boolean isFromMonthAndDayselected) throws CalendarCheckedException {
        if (mAgendaPreview != null) {
            mAgendaPreview.onClosed();
            mAgendaPreview.resetPreview(true);
            mAgendaPreview.reload();
        }
        if (mDayPreview != null) {
            mDayPreview.onClosed();
            mDayPreview.resetPreview(true);
            // The day preview is asked to scroll to working time unless the change came from the
            // month view with a day selected.
            if (!isFromMonthAndDayselected) {
                ((DayPreview)mDayPreview).insistOnMakingScrollToWorkingTime();
            }
            mDayPreview.reload();
        }
        if (Preview.AGENDA.equals(visiblePreview)) {
            if (mAgendaPreview != null) {
                mAgendaPreview.onOpened();
            }
        } else if (Preview.DAY.equals(visiblePreview)) {
            if (mDayPreview != null) {
                mDayPreview.onOpened();
            }
        }
    }

    /**
     * Forwards the user-changed notice to each built preview.
     */
    public void notifyPreviewUserChangedActivity() {
        if (mAgendaPreview != null) {
            mAgendaPreview.onUserChangedActivity();
        }
        if (mDayPreview != null) {
            mDayPreview.onUserChangedActivity();
        }
        if (mBusinessPreview != null) {
            mBusinessPreview.onUserChangedActivity();
        }
    }

    /**
     * Forwards the finished offline task and its entity to each built preview.
     */
    public void notifyOfflineTaskComplete(Task task, BaseEntity baseEntity) {
        if (mAgendaPreview != null) {
            mAgendaPreview.onOfflineTaskComplete(task, baseEntity);
        }
        if (mDayPreview != null) {
            mDayPreview.onOfflineTaskComplete(task, baseEntity);
        }
        if (mBusinessPreview != null) {
            mBusinessPreview.onOfflineTaskComplete(task, baseEntity);
        }
    }
}
