package ru.pelraro.calendar.loader;

import android.util.Pair;

import ru.pelraro.calendar.entities.AgendaItem;
import ru.pelraro.calendar.enums.LoaderPart;
import ru.pelraro.calendar.utils.TimeLoaderHelper;
import ru.pelraro.calendar.utils.container.IContainer;

/**
 * Pager of the Day page. Its container holds every day of the loaded window, empty ones too, so
 * when the list comes near either end the window is widened by the next or previous part of the
 * time helper.
 */
public final class DayLoader implements IPreviewLoader {

    /**
     * Days from an end of the list at which the next part is asked for.
     */
    private static final int EDGE_DAYS = 1;

    private final TimeLoaderHelper mTimeLoaderHelper;
    private final IContainer<AgendaItem> mContainer;
    private OnDynamicScrollListener mScrollListener;
    private OnLoaderDisableListener mDisableListener;
    private OnLoadDataListener mLoadListener;
    private OnExistDataChangeListener mExistChangeListener;
    private boolean existNextData = true;
    private boolean existPreviousData = true;

    public DayLoader(TimeLoaderHelper timeLoaderHelper, IContainer<AgendaItem> container) {
        mTimeLoaderHelper = timeLoaderHelper;
        mContainer = container;
    }

    @Override
    public void askLoader(int position, int count, long initializedTime, boolean isUserScrolling, boolean ignoreRequirements) {
        if (count <= 0) {
            return;
        }
        if (mScrollListener != null) {
            mScrollListener.onFirstVisibleItem(mContainer.getTimeByPosition(Math.min(position, count - 1)));
        }
        if (mLoadListener == null || mTimeLoaderHelper.isLoading()) {
            return;
        }
        Pair<Long, Long> times = null;
        if (existNextData && position + EDGE_DAYS >= count - 1) {
            times = mTimeLoaderHelper.getLoadedTimePair(LoaderPart.Parts.NEXT);
        } else if (existPreviousData && position <= EDGE_DAYS) {
            times = mTimeLoaderHelper.getLoadedTimePair(LoaderPart.Parts.PREV);
        }
        if (times != null) {
            mLoadListener.onDataToLoad(times);
        }
    }

    @Override
    public void setExistNextData(boolean exist) {
        existNextData = exist;
        if (mExistChangeListener != null) {
            mExistChangeListener.onNextDataChanged(exist);
        }
        if (!exist && mDisableListener != null) {
            mDisableListener.onDownLoaderDisabled();
        }
    }

    @Override
    public void setExistPreviousData(boolean exist) {
        existPreviousData = exist;
        if (mExistChangeListener != null) {
            mExistChangeListener.onPreviousDataChanged(exist);
        }
        if (!exist && mDisableListener != null) {
            mDisableListener.onUpLoaderDisabled();
        }
    }

    @Override
    public void setOnDynamicScrollListener(OnDynamicScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    public void setOnLoaderDisableListener(OnLoaderDisableListener listener) {
        mDisableListener = listener;
    }

    @Override
    public void setOnLoadDataListener(OnLoadDataListener listener) {
        mLoadListener = listener;
    }

    @Override
    public void setOnExistDataChangeListener(OnExistDataChangeListener listener) {
        mExistChangeListener = listener;
    }

    @Override
    public int getNumberOfDays() {
        return mContainer.size();
    }

    /**
     * Every day can be shown, even an empty one, so both directions stay open.
     */
    @Override
    public void updateLoaders() {
        existNextData = true;
        existPreviousData = true;
    }

    /**
     * The Day list always starts with its loader row (DayPreview's adapter), so a day's row is
     * its position plus one.
     */
    @Override
    public boolean isIfOnlyLoaderActive() {
        return true;
    }
}
