/*
 * Shows a date-picking dialog by inflating a layout that holds a DatePicker into a dialog made
 * with AlertDialog.Builder, then forwarding nearly every AlertDialog call to that wrapped dialog.
 * The constructor makes this object the picker's change listener, so each date change goes through
 * onDateChanged into updateTitle. updateTitle rewrites the title with the formatted date whenever
 * the picker's calendar view is hidden. When a button whose listener is this object is pressed,
 * onClick sends the picker's current year, month and day to the OnDateSetListener for the positive
 * button, and cancels the dialog for the negative one. The wrapped dialog must exist before any
 * forwarded call, so the constructor assigns it before the first title update.
 */
package ru.pelraro.uikit.dialog;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import ru.pelraro.uikit.R;

/**
 * Serves as the dialog itself by implementing AlertDialog through delegation, as the date-change
 * listener of its own picker, and as a button click listener that callers can pass to setButton.
 */
public class DatePickerDialog implements AlertDialog, DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

    /**
     * Bundle keys under which saveInstanceState stores the picker's year, month and day; the month
     * is stored 0-based, as the picker reports it.
     */
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";
    /**
     * Found once in the constructor from the inflated layout; every read of the chosen date comes
     * from here rather than from mCalendar.
     */
    private final DatePicker mDatePicker;
    /**
     * May be null; onClick checks it before calling, so with a null callback the positive button
     * reports nothing.
     */
    private final OnDateSetListener mDateSetListener;
    /**
     * The wrapped dialog that every forwarded method reaches through getAlertDialog. It is null
     * until the constructor reaches its assignment, so any forwarded call made earlier would throw
     * a NullPointerException.
     */
    private AlertDialog mDialog;
    /**
     * Scratch calendar reused by updateTitle to turn the three date fields into milliseconds for
     * formatting. It starts at the current instant, so its time-of-day fields carry into each
     * value, though the format flags show only the date.
     */
    private final Calendar mCalendar;

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    public interface OnDateSetListener {

        /**
         * @param view        The view associated with this listener.
         * @param year        The year that was set.
         * @param monthOfYear The month that was set (0-11) for compatibility with
         *                    {@link java.util.Calendar}.
         * @param dayOfMonth  The day of the month that was set.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * @param context         The context the dialog is to run in.
     * @param callBack        How the parent is notified that the date is set.
     * @param year            The initial year of the dialog.
     * @param monthOfYear     The initial month of the dialog.
     * @param dayOfMonth      The initial day of the dialog.
     */
    public DatePickerDialog(Context context,
                            OnDateSetListener callBack,
                            int year,
                            int monthOfYear,
                            int dayOfMonth) {
        mDateSetListener = callBack;
        mCalendar = Calendar.getInstance();

        // Builds the wrapped dialog in a fixed order: inflate the layout, give it to the builder,
        // find and initialize the picker, create the dialog, and only then set the title. The
        // title must come last because updateTitle reads the context and sets the title through
        // the wrapped dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(0);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // Passing null as the parent means the root's layout parameters from the XML are not
        // resolved against a container; the builder places the view itself.
        View view = inflater.inflate(R.layout.date_picker_dialog, null);
        builder.setView(view);
        // The cast assumes the layout's datePicker id belongs to a DatePicker; any other view type
        // there throws ClassCastException here.
        mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
        // Registers this object as the change listener, so later edits by the user arrive at
        // onDateChanged.
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);

        mDialog = builder._create();
        // Must follow the assignment above, because updateTitle calls getContext and setTitle, and
        // both dereference mDialog.
        updateTitle(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        mDatePicker.init(year, month, day, this);
        updateTitle(year, month, day);
    }

    /**
     * Builds the title only while the picker's calendar view is hidden; while it is shown, the
     * title keeps its previous text. For month 2 and day 5 of some year, the calendar is set to
     * the fifth of March of that year, and the flags produce an abbreviated weekday and month
     * together with the day and year.
     */
    private void updateTitle(int year, int month, int day) {
        if (!mDatePicker.getCalendarViewShown()) {
            // Calendar resolves these fields together only when getTimeInMillis runs. Setting the
            // day after the month therefore does not roll an old day such as 31 into the following
            // month.
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);
            String title = DateUtils.formatDateTime(getContext(),
                    mCalendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
            setTitle(title);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            if (mDateSetListener != null) {
                mDateSetListener.onDateSet(mDatePicker, mDatePicker.getYear(),
                        mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
            }
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            // Cancels through the wrapped dialog, so the listener that runs is the one given to
            // setOnCancelListener on this object, which forwards it there.
            cancel();
            break;
        }
    }

    /**
     * Gets the {@link DatePicker} contained in this dialog.
     * 
     * @return The date picker.
     */
    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    /**
     * Single access point for the wrapped dialog, used by every forwarding method below.
     */
    private AlertDialog getAlertDialog() {
        return mDialog;
    }

    /**
     * Stores the picker's current date under the three keys; outState must not be null. No method
     * in this class reads these keys back, so the caller must restore the date itself, for example
     * by passing the stored values to the constructor.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putInt(YEAR, mDatePicker.getYear());
        outState.putInt(MONTH, mDatePicker.getMonth());
        outState.putInt(DAY, mDatePicker.getDayOfMonth());
    }

    /**
     * Returns whatever Dialog the wrapped dialog reports.
     */
    @Override
    public Dialog getDialog() {
        return getAlertDialog().getDialog();
    }

    /**
     * From here on, each override passes its arguments unchanged to the wrapped dialog and returns
     * its result; none of them touches the picker or mCalendar.
     */
    @Override
    public void setMessage(CharSequence message) {
        getAlertDialog().setMessage(message); 
    }
    
    @Override
    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        getAlertDialog().setOnKeyListener(onKeyListener);
    }
    
    /**
     * updateTitle also formats with this context, so it is valid only after the constructor has
     * assigned mDialog.
     */
    @Override
    public Context getContext() {
        return getAlertDialog().getContext();
    };
    
    @Override
    public ActionBar getActionBar() {
        return getAlertDialog().getActionBar();
    }
    
    @Override
    public void setOwnerActivity(Activity activity) {
        getAlertDialog().setOwnerActivity(activity);
    }               
    
    @Override
    public Activity getOwnerActivity() {
        return getAlertDialog().getOwnerActivity();
    }
    
    @Override
    public boolean isShowing() {
        return getAlertDialog().isShowing();
    }

    /**
     * The TargetApi annotation only tells lint to treat this method as needing Lollipop; the call
     * itself is forwarded unchanged.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void create() {
        getAlertDialog().create();
    }

    @Override
    public void show() {
        getAlertDialog().show();
    }

    @Override
    public void hide() {
        getAlertDialog().hide();
    }

    @Override
    public void dismiss() {
        getAlertDialog().dismiss();
    }

    /**
     * Returns only the wrapped dialog's own state; the picker's date goes into a Bundle through
     * saveInstanceState, not here.
     */
    @Override
    public Bundle onSaveInstanceState() {
        return getAlertDialog().onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        getAlertDialog().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Window getWindow() {
        return getAlertDialog().getWindow();
    }

    @Override
    public View getCurrentFocus() {
        return getAlertDialog().getCurrentFocus();
    }

    @Override
    public View findViewById(int id) {
        return getAlertDialog().findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        getAlertDialog().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAlertDialog().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAlertDialog().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAlertDialog().addContentView(view, params);
    }

    /**
     * A title set this way lasts only until the next date change made while the calendar view is
     * hidden, because updateTitle then overwrites it.
     */
    @Override
    public void setTitle(int titleId) {
        getAlertDialog().setTitle(titleId);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return getAlertDialog().onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return getAlertDialog().onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onBackPressed() {
        getAlertDialog().onBackPressed();
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return getAlertDialog().onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return getAlertDialog().onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return getAlertDialog().onTrackballEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return getAlertDialog().onGenericMotionEvent(event);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        getAlertDialog().onWindowAttributesChanged(params);
    }

    @Override
    public void onContentChanged() {
        getAlertDialog().onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        getAlertDialog().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        getAlertDialog().onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        getAlertDialog().onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return getAlertDialog().dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return getAlertDialog().dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return getAlertDialog().dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return getAlertDialog().dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        return getAlertDialog().dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return getAlertDialog().dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return getAlertDialog().onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return getAlertDialog().onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        return getAlertDialog().onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return getAlertDialog().onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return getAlertDialog().onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        getAlertDialog().onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return getAlertDialog().onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return getAlertDialog().onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return getAlertDialog().onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        getAlertDialog().onOptionsMenuClosed(menu);
    }

    @Override
    public void openOptionsMenu() {
        getAlertDialog().openOptionsMenu();
    }

    @Override
    public void closeOptionsMenu() {
        getAlertDialog().closeOptionsMenu();
    }

    @Override
    public void invalidateOptionsMenu() {
        getAlertDialog().invalidateOptionsMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getAlertDialog().onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void registerForContextMenu(View view) {
        getAlertDialog().registerForContextMenu(view);
    }

    @Override
    public void unregisterForContextMenu(View view) {
        getAlertDialog().unregisterForContextMenu(view);
    }

    @Override
    public void openContextMenu(View view) {
        getAlertDialog().openContextMenu(view);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return getAlertDialog().onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        getAlertDialog().onContextMenuClosed(menu);
    }

    @Override
    public boolean onSearchRequested() {
        return getAlertDialog().onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return getAlertDialog().onWindowStartingActionMode(callback);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        getAlertDialog().onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        getAlertDialog().onActionModeFinished(mode);
    }

    @Override
    public void takeKeyEvents(boolean get) {
        getAlertDialog().takeKeyEvents(get);
    }

    @Override
    public boolean requestWindowFeature(int featureId) {
        return getAlertDialog().requestWindowFeature(featureId);
    }

    @Override
    public void setFeatureDrawableResource(int featureId, int resId) {
        getAlertDialog().setFeatureDrawableResource(featureId, resId);
    }

    @Override
    public void setFeatureDrawableUri(int featureId, Uri uri) {
        getAlertDialog().setFeatureDrawableUri(featureId, uri);
    }

    @Override
    public void setFeatureDrawable(int featureId, Drawable drawable) {
        getAlertDialog().setFeatureDrawable(featureId, drawable);
    }

    @Override
    public void setFeatureDrawableAlpha(int featureId, int alpha) {
        getAlertDialog().setFeatureDrawableAlpha(featureId, alpha);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return getAlertDialog().getLayoutInflater();
    }

    @Override
    public void setCancelable(boolean flag) {
        getAlertDialog().setCancelable(flag);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        getAlertDialog().setCanceledOnTouchOutside(cancel);
    }

    @Override
    public Button getButton(int whichButton) {
        return getAlertDialog().getButton(whichButton);
    }

    @Override
    public ListView getListView() {
        return getAlertDialog().getListView();
    }

    /**
     * updateTitle also lands here, so a caller's title and the formatted date share one slot, and
     * whichever is set last is shown.
     */
    @Override
    public void setTitle(CharSequence title) {
        getAlertDialog().setTitle(title);
    }

    @Override
    public void setCustomTitle(View customTitleView) {
        getAlertDialog().setCustomTitle(customTitleView);
    }

    /**
     * Replacing the view does not update mDatePicker, which still refers to the inflated picker
     * that onClick and saveInstanceState read.
     */
    @Override
    public void setView(View view) {
        getAlertDialog().setView(view);
    }

    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
        getAlertDialog().setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
        getAlertDialog().setButton(whichButton, text, msg);
    }

    /**
     * Passing this object as the listener sends presses of that button to onClick, which is the
     * only path by which the date reaches mDateSetListener.
     */
    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        getAlertDialog().setButton(whichButton, text, listener);
    }

    /**
     * The deprecated button setters are forwarded as they stand; their listener variants can also
     * take this object to reach onClick.
     */
    @Override
    @Deprecated
    public void setButton(CharSequence text, Message msg) {
        getAlertDialog().setButton(text, msg);
    }

    @Override
    @Deprecated
    public void setButton2(CharSequence text, Message msg) {
        getAlertDialog().setButton2(text, msg);
    }

    @Override
    @Deprecated
    public void setButton3(CharSequence text, Message msg) {
        getAlertDialog().setButton3(text, msg);
    }

    @Override
    @Deprecated
    public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
        getAlertDialog().setButton(text, listener);
    }

    @Override
    @Deprecated
    public void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
        getAlertDialog().setButton2(text, listener);
    }

    @Override
    @Deprecated
    public void setButton3(CharSequence text, DialogInterface.OnClickListener listener) {
        getAlertDialog().setButton3(text, listener);
    }

    @Override
    public void setIcon(int resId) {
        getAlertDialog().setIcon(resId);
    }

    @Override
    public void setIcon(Drawable icon) {
        getAlertDialog().setIcon(icon);
    }

    @Override
    public void setIconAttribute(int attrId) {
        getAlertDialog().setIconAttribute(attrId);
    }

    @Override
    public void setInverseBackgroundForced(boolean forceInverseBackground) {
        getAlertDialog().setInverseBackgroundForced(forceInverseBackground);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return getAlertDialog().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return getAlertDialog().onKeyUp(keyCode, event);
    }

    /**
     * onClick also uses this method for the negative button.
     */
    @Override
    public void cancel() {
        getAlertDialog().cancel();
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        getAlertDialog().setOnCancelListener(listener);
    }

    @Override
    public void setCancelMessage(Message msg) {
        getAlertDialog().setCancelMessage(msg);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        getAlertDialog().setOnDismissListener(listener);
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        getAlertDialog().setOnShowListener(listener);
    }

    @Override
    public void setDismissMessage(Message msg) {
        getAlertDialog().setDismissMessage(msg);
    }

    @Override
    public void setVolumeControlStream(int streamType) {
        getAlertDialog().setVolumeControlStream(streamType);
    }

    @Override
    public int getVolumeControlStream() {
        return getAlertDialog().getVolumeControlStream();
    }

    @Override
    public TextView getMessageView() {
        return getAlertDialog().getMessageView();
    }
    
}
