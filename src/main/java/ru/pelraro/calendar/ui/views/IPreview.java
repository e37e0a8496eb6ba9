package ru.pelraro.calendar.ui.views;

import android.view.View;

import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.CalendarCheckedException;
import ru.pelraro.calendar.listeners.OnEventClickListener;
import ru.pelraro.calendar.listeners.OnTodoClickListener;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;

/**
 * Common interface for preview & actionbar
 *
 */
public interface IPreview {

    /**
     * Called first, when view already set in preview.
     *
     * @param view - preview scrollable content.
     */
    void initView(View view);

    /**
     * Preview list view move to today position.
     *
     */
    void scrollToToday();

    /**
     * Container view on user swipe preview.
     *
     */
    void listenContainer();

    /**
     * Sets parent callback listener
     *
     * @param listener - special interface.
     *
     */
    void setOnActionbarChangedListener(ActionBar.OnActionBarChangedListener listener);

    /**
     * Sets parent callback listener
     *
     * @param listener - special interface.
     *
     */
    void setOnEventClickListener(OnEventClickListener listener);

    /**
     * Sets parent callback listener
     *
     * @param listener - special interface.
     *
     */
    void setOnTodoClickListener(OnTodoClickListener listener);

    /**
     * Preview list view move to start position
     *
     */
    void reload();

    /**
     * Called when preview unselected
     *
     */
    void onClosed();

    /**
     * Called when preview selected
     *
     */
    void onOpened() throws CalendarCheckedException;

    /**
     * Called when activity first create and no active preview.
     *
     */
    void onUserChangedActivity();

    /**
     * called when user change preview item from actionbar
     *
     * @param force - true to force the reset.
     *
     */
    void resetPreview(boolean force);

    /**
     * Notify preview that data for this view loaded first time
     *
     * @param wasLoaded - true if data loaded.
     *
     */
    void wasFirstDataLoaded(boolean wasLoaded);

    /**
     * Called when day changed
     *
     */
    void onDayChanged();

    /**
     * Select view to disable or enable scrolling it.
     *
     * @param status - true to disable.
     *
     */
    void disableScrolling(boolean status);

    /**
     * Returns actionbar default title
     *
     * @return default actionbar title
     */
    String getDefaultActionbarTitle();

    /**
     * Returns quantity of view in container
     *
     */
    int sizeOfContainer();


    /**
     * Callback method. Called when sync updating done.
     *
     * @param type Entity type, that updating.
     * @param date Entity date long.
     *
     */
    void onEntityDateChanged(EntityType type, String date);


    /**
     * Callback method. Called when sync updating done.
     *
     * @param task Completed task.
     * @param changed Updated entity.
     *
     */
    void onOfflineTaskComplete(Task task, BaseEntity changed);

    /**
     * Callback method. Called when sync done and entities updated.
     * And user on this preview.
     *
     */
    void onUpdate();

    /**
     * @param value true if preview updating entities in background
     *
     */
    void setIsUpdatingEntitiesFinished(boolean value);

    void allowClicking();

    /**
     * Call to ready client code to create entities
     *
     */
    void invokeEntityCreationForm();
}
