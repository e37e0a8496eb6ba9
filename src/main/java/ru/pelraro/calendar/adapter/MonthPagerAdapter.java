/*
 * Runs a three-page ViewPager that pages through months endlessly by reusing top, middle and
 * bottom MonthPagePreview objects. instantiateItem creates each preview lazily and gives it the
 * month before, at, or after the current year and month, with the middle as the visible preview.
 * setIndexPage passes each swipe to InfinitePaginationManager, which calls back one of the next or
 * prev methods. Each callback sets the page on the far side of the newly visible one from that
 * page's calendar, moves it with onNextPage or onPreviousPage, and notifies the month listener.
 * Queries on the visible preview return null or do nothing until one exists.
 */
package ru.pelraro.calendar.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.enums.MoveDirection;
import ru.pelraro.calendar.enums.OrderedPage;
import ru.pelraro.calendar.listeners.OnInfinitePaginationListener;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.views.MonthDayView;
import ru.pelraro.calendar.ui.views.MonthPagePreview;
import ru.pelraro.calendar.utils.InfinitePaginationManager;
import ru.pelraro.calendar.utils.date.DateTimeUtil;

public class MonthPagerAdapter extends PagerAdapter implements OnInfinitePaginationListener {

    public interface OnMonthChangedListener {
        void onMonthChanged();
    }

    private ActionBar.OnActionBarChangedListener mActionbarChangeListener;
    private MonthDayView.OnDaySelectListener mDaySelectListener;
    private InfinitePaginationManager mManager;
    private MonthPagePreview mTopPreview;
    private MonthPagePreview mMiddlePreview;
    private MonthPagePreview mBottomPreview;
    private MonthPagePreview mVisiblePreview;

    private Context mContext;
    private int mCurrentYear, mCurrentMonth;
    private final PreviewPagerAdapter.OnViewPagerViewsInstantiateListener mInstantiateListener;
    /**
     * Stays false until the middle page is first instantiated with an instantiate listener; until
     * then top and bottom pages are not shown.
     */
    private boolean isVisibleViewInstantiated;

    private OnMonthChangedListener mMonthChangedListener;

    public void setMonthChangedListener(OnMonthChangedListener monthChangedListener) {
        this.mMonthChangedListener = monthChangedListener;
    }

    public MonthPagerAdapter(Context context, int year, int month,
            PreviewPagerAdapter.OnViewPagerViewsInstantiateListener instantiateListener) {
        this.mContext = context;
        this.mCurrentYear = year;
        this.mCurrentMonth = month;
        mManager = new InfinitePaginationManager(this);
        this.mInstantiateListener = instantiateListener;
    }

    public void setOnActionBarChangedListener(ActionBar.OnActionBarChangedListener listener) {
        this.mActionbarChangeListener = listener;
    }

    public void setOnDaySelectListener(MonthDayView.OnDaySelectListener listener) {
        mDaySelectListener = listener;
    }

    @Override
    public int getCount() {
        // Three pages are reused in a ring, and each swipe is remapped through the manager.
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated without a parent and added to the collection below.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_month, null);
        switch (OrderedPage.findPageByIndex(position)) {
            case TOP: {
                // The preview outlives its page views: only the first creation sets its calendar,
                // and later instantiations bind a new view to the same calendar.
                if (mTopPreview == null) {
                    mTopPreview = new MonthPagePreview(mContext, mDaySelectListener);
                    initCalendarTopPreview();
                }
                mTopPreview.init(view);
                if (isVisibleViewInstantiated) {
                    mTopPreview.showMonthPage();
                }
                break;
            }
            case MIDDLE: {
                if (mMiddlePreview == null) {
                    mMiddlePreview = new MonthPagePreview(mContext, mDaySelectListener);
                    initCalendarMiddlePreview();
                }
                mMiddlePreview.init(view);
                // On the first middle instantiation the page is not shown; the listener is told
                // instead, and the flag lets later instantiations show pages directly. With no
                // listener the middle is shown at once and the flag stays false.
                if (!isVisibleViewInstantiated && mInstantiateListener != null) {
                    isVisibleViewInstantiated = true;
                    mInstantiateListener.onViewPagerViewInstantiated();
                } else {
                    mMiddlePreview.showMonthPage();
                }
                break;
            }
            case BOTTOM: {
                if (mBottomPreview == null) {
                    mBottomPreview = new MonthPagePreview(mContext, mDaySelectListener);
                    initCalendarBottomPreview();
                }
                mBottomPreview.init(view);
                if (isVisibleViewInstantiated) {
                    mBottomPreview.showMonthPage();
                }
                break;
            }
        }
        if (view != null) {
            collection.addView(view);
        }
        return view;
    }

    public void setIndexPage(int newPosition, MoveDirection direction) {
        // Position 0 makes the action bar title not clickable and any other position makes it
        // clickable; this expects the action bar listener to be set.
        if (newPosition == 0) {
            mActionbarChangeListener.onActionbarChangedStateClickableTitle(false);
        } else {
            mActionbarChangeListener.onActionbarChangedStateClickableTitle(true);
        }
        mManager.process(newPosition, direction);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every page be instantiated again on notifyDataSetChanged, which is
        // why instantiateItem keeps existing previews.
        return POSITION_NONE;
    }

    @Override
    public void nextMiddleToBottom() {
        // Bottom becomes visible, and top, which follows it in the ring, takes bottom's calendar
        // and moves forward.
        mTopPreview.setCalendar(mBottomPreview.getCalendar());
        mTopPreview.onNextPage();
        mVisiblePreview = mBottomPreview;
        notifyMonthChanged();
    }

    @Override
    public void nextBottomToTop() {
        // Top becomes visible, and middle, which follows it, takes top's calendar and moves
        // forward.
        mMiddlePreview.setCalendar(mTopPreview.getCalendar());
        mMiddlePreview.onNextPage();
        mVisiblePreview = mTopPreview;
        notifyMonthChanged();
    }

    @Override
    public void nextTopToMiddle() {
        // Middle becomes visible, and bottom takes middle's calendar and moves forward.
        mBottomPreview.setCalendar(mMiddlePreview.getCalendar());
        mBottomPreview.onNextPage();
        mVisiblePreview = mMiddlePreview;
        notifyMonthChanged();
    }

    @Override
    public void prevBottomToMiddle() {
        // Middle becomes visible, and top, which precedes it, takes middle's calendar and moves
        // back.
        mTopPreview.setCalendar(mMiddlePreview.getCalendar());
        mTopPreview.onPreviousPage();
        mVisiblePreview = mMiddlePreview;
        notifyMonthChanged();
    }

    @Override
    public void prevMiddleToTop() {
        // Top becomes visible, and bottom, which precedes it in the ring, takes top's calendar and
        // moves back.
        mBottomPreview.setCalendar(mTopPreview.getCalendar());
        mBottomPreview.onPreviousPage();
        mVisiblePreview = mTopPreview;
        notifyMonthChanged();
    }

    @Override
    public void prevTopToBottom() {
        // Bottom becomes visible, and middle, which precedes it, takes bottom's calendar and moves
        // back.
        mMiddlePreview.setCalendar(mBottomPreview.getCalendar());
        mMiddlePreview.onPreviousPage();
        mVisiblePreview = mBottomPreview;
        notifyMonthChanged();
    }

    /**
     * The year and month are replaced. All three previews must already exist.
     * Middle goes first because it resets the visible preview and notifies the listener.
     */
    public void scrollToToday(int todayYear, int todayMonth) {
        mCurrentYear = todayYear;
        mCurrentMonth = todayMonth;
        initCalendarMiddlePreview();
        initCalendarTopPreview();
        initCalendarBottomPreview();
    }

    public void enableMonthGrids(boolean isEnable) {
        if (mVisiblePreview != null) {
            mVisiblePreview.enableGridItems(isEnable);
        }
    }

    public void showViews() {
        if (mVisiblePreview != null) {
            mVisiblePreview.showMonthPage();
            // Only the visible and top previews are shown here, and only once a visible preview
            // exists.
            if (mTopPreview != null) {
                mTopPreview.showMonthPage();
            }
        }
    }

    private void initCalendarTopPreview() {
        // For current month M, top shows month M-1.
        mTopPreview.setCalendar(DateTimeUtil.getPrevMonth(mCurrentYear, mCurrentMonth));
    }

    private void initCalendarMiddlePreview() {
        // Making the middle the visible preview here is what gives the query methods below a
        // target.
        mMiddlePreview.setCalendar(DateTimeUtil.getCalendarForMonth(mCurrentYear, mCurrentMonth));
        mVisiblePreview = mMiddlePreview;
        notifyMonthChanged();
    }

    private void initCalendarBottomPreview() {
        mBottomPreview.setCalendar(DateTimeUtil.getNextMonth(mCurrentYear, mCurrentMonth));
    }

    public Date getFromDate() {
        // Null until a middle preview has been initialised.
        return mVisiblePreview != null ? mVisiblePreview.getFromDate() : null;
    }

    public Date getToDate() {
        return mVisiblePreview != null ? mVisiblePreview.getToDate() : null;
    }

    public void setWorkLoad(int[] workLoad) {
        if (mVisiblePreview != null) {
            mVisiblePreview.setWorkload(workLoad);
        }
    }

    /**
     * The month listener is optional and is called only when set.
     */
    private void notifyMonthChanged() {
        if (mMonthChangedListener != null) {
            mMonthChangedListener.onMonthChanged();
        }
    }
}
