/*
 * Wraps a time picker in a dialog made by this package's AlertDialog builder, and exposes it
 * through the AlertDialog interface by forwarding those calls to the built instance. The
 * constructor inflates the picker layout and seeds it with the given hour, minute and 12/24-hour
 * mode. It keeps the built dialog in mDialog, which getAlertDialog hands to each forwarding
 * method. A positive-button click reads the picker's current hour and minute and passes them to
 * the OnTimeSetListener, and a negative click cancels the wrapped dialog. updateTime and
 * saveInstanceState work on the picker directly, not on the initial-value fields.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import ru.pelraro.uikit.R;

/**
 * A simple dialog containing an {@link android.widget.TimePicker}.
 */
public class TimePickerDialog implements AlertDialog, DialogInterface.OnClickListener,
        TimePicker.OnTimeChangedListener {
    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the positive button).
     */
    public interface OnTimeSetListener {

        /**
         * @param view      The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute    The minute that was set.
         */
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    /**
     * Bundle keys written by saveInstanceState: HOUR holds the picker's hour as 0-23, MINUTE its
     * minute, and IS_24_HOUR the display mode as a boolean.
     */
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";
    public static final String IS_24_HOUR = "is24hour";

    /**
     * Inflated from R.layout.time_picker_dialog in the constructor, this picker is where the hour
     * and minute come from, both for the callback and for the saved Bundle.
     */
    private final TimePicker mTimePicker;
    /**
     * May be null, in which case tryNotifyTimeSet skips notification and a positive click reports
     * nothing.
     */
    private final OnTimeSetListener mCallback;

    /**
     * @param context         Parent.
     * @param callBack        How parent is notified.
     * @param hourOfDay       The initial hour.
     * @param minute          The initial minute.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    public TimePickerDialog(Context context,
            OnTimeSetListener callBack,
            int hourOfDay, int minute, boolean is24HourView) {
        // The initial values are stored first because the picker setup below reads them from these
        // fields rather than from the parameters.
        mCallback = callBack;
        mInitialHourOfDay = hourOfDay;
        mInitialMinute = minute;
        mIs24HourView = is24HourView;

        // This builder is the nested Builder of this package's AlertDialog interface, not the
        // framework class; nothing from android.app.AlertDialog is imported.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(0);

        // Inflating with the builder's context ties the picker's look to that context. With a null
        // parent, the root is returned unattached, and setView below gives it its place in the
        // dialog.
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        builder.setView(view);

        // The cast assumes R.id.timePicker in that layout is a TimePicker. If the id is absent,
        // findViewById gives null and the next call throws a NullPointerException.
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);

        // initialize state
        mTimePicker.setIs24HourView(mIs24HourView);
        // setCurrentHour takes 0-23 whatever the display mode. For example, an hour of 15 shows as
        // 3 PM when mIs24HourView is false and as 15 when it is true.
        mTimePicker.setCurrentHour(mInitialHourOfDay);
        mTimePicker.setCurrentMinute(mInitialMinute);
        // Registering this listener changes no state because onTimeChanged is empty; the chosen
        // time is read only when the positive button is handled.
        mTimePicker.setOnTimeChangedListener(this);

        // mDialog is assigned only here, so every forwarding method below depends on construction
        // having finished. The view handed to setView is already fully set up by this point.
        mDialog = builder._create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dispatches on the DialogInterface button constant. BUTTON_NEGATIVE cancels through the
        // wrapped dialog, BUTTON_POSITIVE reports the time, and any other value, such as
        // BUTTON_NEUTRAL, falls through and does nothing.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                cancel();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                tryNotifyTimeSet();
                break;
        }
    }

    /**
     * Moves the picker to a new time without touching mInitialHourOfDay or mInitialMinute and
     * without calling the OnTimeSetListener. hourOfDay is 0-23, as in the constructor.
     */
    public void updateTime(int hourOfDay, int minutOfHour) {
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minutOfHour);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Do nothing
    }

    private void tryNotifyTimeSet() {
        if (mCallback != null) {
            // Clearing focus before reading lets a value still being edited in the picker's input
            // fields be applied, so the reported time matches what is shown.
            mTimePicker.clearFocus();
            // The Integer results of getCurrentHour and getCurrentMinute are unboxed to int. The
            // hour is 0-23, so 12:30 AM in AM/PM mode arrives as hourOfDay 0 and minute 30.
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                    mTimePicker.getCurrentMinute());
        }
    }

    /**
     * Single access point to the wrapped dialog. It returns whatever builder._create() produced in
     * the constructor.
     */
    private AlertDialog getAlertDialog() {
        return mDialog;
    }

    /**
     * Writes the picker's live values, not the initial ones, into a Bundle the caller supplies,
     * which must be non-null. For example, after updateTime(9, 5) the Bundle holds HOUR 9 and
     * MINUTE 5. The wrapped dialog is not involved.
     */
    public void saveInstanceState(Bundle state) {
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
    }

    /**
     * From here down, each AlertDialog method passes its arguments straight to the wrapped dialog
     * and returns its result, adding no checks or state of its own.
     */
    @Override
    public Dialog getDialog() {
        return getAlertDialog().getDialog();
    }

    @Override
    public void setMessage(final CharSequence message) {
        getAlertDialog().setMessage(message);
    }

    @Override
    public void setOnKeyListener(final DialogInterface.OnKeyListener onKeyListener) {
        getAlertDialog().setOnKeyListener(onKeyListener);
    }

    @Override
    public Context getContext() {
        return getAlertDialog().getContext();
    }

    @Override
    public ActionBar getActionBar() {
        return getAlertDialog().getActionBar();
    }

    @Override
    public void setOwnerActivity(final Activity activity) {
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
     * TargetApi only affects lint checks for this method; the call is forwarded like the others.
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
     * Returns the wrapped dialog's own Bundle. The HOUR, MINUTE and IS_24_HOUR entries are written
     * only by saveInstanceState, into a Bundle the caller passes.
     */
    @Override
    public Bundle onSaveInstanceState() {
        return getAlertDialog().onSaveInstanceState();
    }

    /**
     * Restoring reaches only the wrapped dialog. No code in this class reads the HOUR, MINUTE or
     * IS_24_HOUR entries back, so a caller holding them can reapply them through updateTime.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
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
    public View findViewById(final int id) {
        return getAlertDialog().findViewById(id);
    }

    @Override
    public void setContentView(final int layoutResID) {
        getAlertDialog().setContentView(layoutResID);
    }

    @Override
    public void setContentView(final View view) {
        getAlertDialog().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        getAlertDialog().setContentView(view, params);
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        getAlertDialog().addContentView(view, params);
    }

    @Override
    public void setTitle(final int titleId) {
        getAlertDialog().setTitle(titleId);
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        return getAlertDialog().onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
        return getAlertDialog().onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onBackPressed() {
        getAlertDialog().onBackPressed();
    }

    @Override
    public boolean onKeyShortcut(final int keyCode, final KeyEvent event) {
        return getAlertDialog().onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return getAlertDialog().onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        return getAlertDialog().onTrackballEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(final MotionEvent event) {
        return getAlertDialog().onGenericMotionEvent(event);
    }

    @Override
    public void onWindowAttributesChanged(final WindowManager.LayoutParams params) {
        getAlertDialog().onWindowAttributesChanged(params);
    }

    @Override
    public void onContentChanged() {
        getAlertDialog().onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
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
    public boolean dispatchKeyEvent(final KeyEvent event) {
        return getAlertDialog().dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(final KeyEvent event) {
        return getAlertDialog().dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return getAlertDialog().dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(final MotionEvent ev) {
        return getAlertDialog().dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent ev) {
        return getAlertDialog().dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        return getAlertDialog().dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(final int featureId) {
        return getAlertDialog().onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
        return getAlertDialog().onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(final int featureId, final View view, final Menu menu) {
        return getAlertDialog().onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        return getAlertDialog().onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        return getAlertDialog().onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPanelClosed(final int featureId, final Menu menu) {
        getAlertDialog().onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return getAlertDialog().onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return getAlertDialog().onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return getAlertDialog().onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(final Menu menu) {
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
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        getAlertDialog().onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void registerForContextMenu(final View view) {
        getAlertDialog().registerForContextMenu(view);
    }

    @Override
    public void unregisterForContextMenu(final View view) {
        getAlertDialog().unregisterForContextMenu(view);
    }

    @Override
    public void openContextMenu(final View view) {
        getAlertDialog().openContextMenu(view);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        return getAlertDialog().onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(final Menu menu) {
        getAlertDialog().onContextMenuClosed(menu);
    }

    @Override
    public boolean onSearchRequested() {
        return getAlertDialog().onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
        return getAlertDialog().onWindowStartingActionMode(callback);
    }

    @Override
    public void onActionModeStarted(final ActionMode mode) {
        getAlertDialog().onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(final ActionMode mode) {
        getAlertDialog().onActionModeFinished(mode);
    }

    @Override
    public void takeKeyEvents(final boolean get) {
        getAlertDialog().takeKeyEvents(get);
    }

    @Override
    public boolean requestWindowFeature(final int featureId) {
        return getAlertDialog().requestWindowFeature(featureId);
    }

    @Override
    public void setFeatureDrawableResource(final int featureId, final int resId) {
        getAlertDialog().setFeatureDrawableResource(featureId, resId);
    }

    @Override
    public void setFeatureDrawableUri(final int featureId, final Uri uri) {
        getAlertDialog().setFeatureDrawableUri(featureId, uri);
    }

    @Override
    public void setFeatureDrawable(final int featureId, final Drawable drawable) {
        getAlertDialog().setFeatureDrawable(featureId, drawable);
    }

    @Override
    public void setFeatureDrawableAlpha(final int featureId, final int alpha) {
        getAlertDialog().setFeatureDrawableAlpha(featureId, alpha);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return getAlertDialog().getLayoutInflater();
    }

    @Override
    public void setCancelable(final boolean flag) {
        getAlertDialog().setCancelable(flag);
    }

    @Override
    public void setCanceledOnTouchOutside(final boolean cancel) {
        getAlertDialog().setCanceledOnTouchOutside(cancel);
    }

    @Override
    public Button getButton(final int whichButton) {
        return getAlertDialog().getButton(whichButton);
    }

    @Override
    public ListView getListView() {
        return getAlertDialog().getListView();
    }

    @Override
    public void setTitle(final CharSequence title) {
        getAlertDialog().setTitle(title);
    }

    @Override
    public void setCustomTitle(final View customTitleView) {
        getAlertDialog().setCustomTitle(customTitleView);
    }

    @Override
    public void setView(final View view) {
        getAlertDialog().setView(view);
    }

    @Override
    public void setView(final View view, final int viewSpacingLeft, final int viewSpacingTop,
            final int viewSpacingRight, final int viewSpacingBottom) {
        getAlertDialog().setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
    }

    @Override
    public void setButton(final int whichButton, final CharSequence text, final Message msg) {
        getAlertDialog().setButton(whichButton, text, msg);
    }

    /**
     * If this instance is passed as the listener, clicks on that button reach onClick above, where
     * only BUTTON_POSITIVE and BUTTON_NEGATIVE have an effect.
     */
    @Override
    public void setButton(final int whichButton, final CharSequence text, final DialogInterface.OnClickListener listener) {
        getAlertDialog().setButton(whichButton, text, listener);
    }

    @Override
    @Deprecated
    public void setButton(final CharSequence text, final Message msg) {
        getAlertDialog().setButton(text, msg);
    }

    @Override
    @Deprecated
    public void setButton2(final CharSequence text, final Message msg) {
        getAlertDialog().setButton2(text, msg);
    }

    @Override
    @Deprecated
    public void setButton3(final CharSequence text, final Message msg) {
        getAlertDialog().setButton3(text, msg);
    }

    @Override
    @Deprecated
    public void setButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
        getAlertDialog().setButton(text, listener);
    }

    @Override
    @Deprecated
    public void setButton2(final CharSequence text, final DialogInterface.OnClickListener listener) {
        getAlertDialog().setButton2(text, listener);
    }

    @Override
    @Deprecated
    public void setButton3(final CharSequence text, final DialogInterface.OnClickListener listener) {
        getAlertDialog().setButton3(text, listener);
    }

    @Override
    public void setIcon(final int resId) {
        getAlertDialog().setIcon(resId);
    }

    @Override
    public void setIcon(final Drawable icon) {
        getAlertDialog().setIcon(icon);
    }

    @Override
    public void setIconAttribute(final int attrId) {
        getAlertDialog().setIconAttribute(attrId);
    }

    @Override
    public void setInverseBackgroundForced(final boolean forceInverseBackground) {
        getAlertDialog().setInverseBackgroundForced(forceInverseBackground);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return getAlertDialog().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return getAlertDialog().onKeyUp(keyCode, event);
    }

    /**
     * onClick calls this for BUTTON_NEGATIVE. It goes straight to the wrapped dialog and never
     * calls the OnTimeSetListener.
     */
    @Override
    public void cancel() {
        getAlertDialog().cancel();
    }

    /**
     * Listeners given here are handed to the wrapped dialog; this class keeps no reference to
     * them.
     */
    @Override
    public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
        getAlertDialog().setOnCancelListener(listener);
    }

    @Override
    public void setCancelMessage(final Message msg) {
        getAlertDialog().setCancelMessage(msg);
    }

    @Override
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        getAlertDialog().setOnDismissListener(listener);
    }

    @Override
    public void setOnShowListener(final DialogInterface.OnShowListener listener) {
        getAlertDialog().setOnShowListener(listener);
    }

    @Override
    public void setDismissMessage(final Message msg) {
        getAlertDialog().setDismissMessage(msg);
    }

    @Override
    public void setVolumeControlStream(final int streamType) {
        getAlertDialog().setVolumeControlStream(streamType);
    }

    @Override
    public int getVolumeControlStream() {
        return getAlertDialog().getVolumeControlStream();
    }

    /**
     * Returns the wrapped dialog's message view, the same dialog that setMessage above writes to.
     */
    @Override
    public TextView getMessageView() {
        return getAlertDialog().getMessageView();
    }

    /**
     * Assigned once in the constructor from builder._create() and not reassigned anywhere in this
     * class; every forwarding call reaches it through getAlertDialog.
     */
    private AlertDialog mDialog;

    /**
     * Package-private copies of the constructor arguments, read only during construction to seed
     * the picker. Later picker changes and updateTime calls leave them as they were.
     */
    int mInitialHourOfDay;
    int mInitialMinute;
    boolean mIs24HourView;
}
