package ru.pelraro.calendar.loader;

import android.util.Pair;

/**
 * Pages a preview's day container: told where the list stands, it asks for the next or previous
 * range of days and reports through its listeners.
 */
public interface IPreviewLoader {

    /**
     * Message object for the loader's messages that carry no data.
     */
    Object NONE = new Object();

    void askLoader(int position, int count, long initializedTime, boolean isUserScrolling, boolean ignoreRequirements);

    void setExistNextData(boolean exist);

    void setExistPreviousData(boolean exist);

    void setOnDynamicScrollListener(OnDynamicScrollListener listener);

    void setOnLoaderDisableListener(OnLoaderDisableListener listener);

    void setOnLoadDataListener(OnLoadDataListener listener);

    void setOnExistDataChangeListener(OnExistDataChangeListener listener);

    int getNumberOfDays();

    void updateLoaders();

    boolean isIfOnlyLoaderActive();

    interface OnDynamicScrollListener {
        void onDynamicScrollActive();

        void onFirstVisibleItem(long timestamp);
    }

    interface OnLoaderDisableListener {
        void onDownLoaderDisabled();

        void onUpLoaderDisabled();
    }

    interface OnLoadDataListener {
        void onDataToLoad(Pair<Long, Long> times);
    }

    interface OnExistDataChangeListener {
        void onNextDataChanged(boolean exist);

        void onPreviousDataChanged(boolean exist);
    }
}
