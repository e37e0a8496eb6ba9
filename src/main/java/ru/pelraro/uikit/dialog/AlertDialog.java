/*
 * Declares the alert dialog the library hands out: the Dialog and AlertDialog calls a caller may
 * make, plus getDialog() for the platform Dialog underneath. Its nested Builder gathers settings
 * into one AlertController.AlertParams through chained setters that each return the builder.
 * _create() then passes those params and the theme to a new LollipopAlertDialogImpl. Only the
 * title, icon, view, positive button, and adapter with its click listener can be set through the
 * builder; other dialog parts are set on the created dialog through the interface setters.
 */
package ru.pelraro.uikit.dialog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The library's alert dialog: the Dialog and AlertDialog methods its implementations forward to a
 * platform dialog. getDialog() gives that platform dialog. Dialogs are made by Builder._create().
 */
public interface AlertDialog {

    /**
     * Gives the platform Dialog behind this object, for code that needs a real Dialog rather than
     * this interface.
     */
    Dialog getDialog();

    ActionBar getActionBar();
    ActionMode onWindowStartingActionMode(ActionMode.Callback callback);
    Activity getOwnerActivity();
    Bundle onSaveInstanceState();
    Button getButton(int whichButton);
    Context getContext();
    LayoutInflater getLayoutInflater();
    ListView getListView();
    TextView getMessageView();
    View findViewById(int id);
    View getCurrentFocus();
    View onCreatePanelView(int featureId);
    Window getWindow();
    boolean dispatchGenericMotionEvent(MotionEvent ev);
    boolean dispatchKeyEvent(KeyEvent event);
    boolean dispatchKeyShortcutEvent(KeyEvent event);
    boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event);
    boolean dispatchTouchEvent(MotionEvent ev);
    boolean dispatchTrackballEvent(MotionEvent ev);
    boolean isShowing();
    boolean onContextItemSelected(MenuItem item);
    boolean onCreateOptionsMenu(Menu menu);
    boolean onCreatePanelMenu(int featureId, Menu menu);
    boolean onGenericMotionEvent(MotionEvent event);
    boolean onKeyDown(int keyCode, KeyEvent event);
    boolean onKeyLongPress(int keyCode, KeyEvent event);
    boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);
    boolean onKeyShortcut(int keyCode, KeyEvent event);
    boolean onKeyUp(int keyCode, KeyEvent event);
    boolean onMenuItemSelected(int featureId, MenuItem item);
    boolean onMenuOpened(int featureId, Menu menu);
    boolean onOptionsItemSelected(MenuItem item);
    boolean onPrepareOptionsMenu(Menu menu);
    boolean onPreparePanel(int featureId, View v, Menu menu);
    boolean onSearchRequested();
    boolean onTouchEvent(MotionEvent event);
    boolean onTrackballEvent(MotionEvent event);
    boolean requestWindowFeature(int featureId);
    int getVolumeControlStream();
    void addContentView(View view, ViewGroup.LayoutParams params);
    void cancel();
    void closeOptionsMenu();
    void create();
    void dismiss();
    void hide();
    void invalidateOptionsMenu();
    void onActionModeFinished(ActionMode mode);
    void onActionModeStarted(ActionMode mode);
    void onAttachedToWindow();
    void onBackPressed();
    void onContentChanged();
    void onContextMenuClosed(Menu menu);
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    void onDetachedFromWindow();
    void onOptionsMenuClosed(Menu menu);
    void onPanelClosed(int featureId, Menu menu);
    void onRestoreInstanceState(Bundle savedInstanceState);
    void onWindowAttributesChanged(WindowManager.LayoutParams params);
    void onWindowFocusChanged(boolean hasFocus);
    void openContextMenu(View view);
    void openOptionsMenu();
    void registerForContextMenu(View view);
    /**
     * The setButton overloads take either a click listener or a Message; setButton2 and setButton3
     * take no button constant and mirror the platform's older two-argument forms.
     */
    void setButton(CharSequence text, DialogInterface.OnClickListener listener);
    void setButton(CharSequence text, Message msg);
    void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener);
    void setButton(int whichButton, CharSequence text, Message msg);
    void setButton2(CharSequence text, DialogInterface.OnClickListener listener);
    void setButton2(CharSequence text, Message msg);
    void setButton3(CharSequence text, DialogInterface.OnClickListener listener);
    void setButton3(CharSequence text, Message msg);
    void setCancelMessage(Message msg);
    void setCancelable(boolean flag);
    void setCanceledOnTouchOutside(boolean cancel);
    void setContentView(View view);
    void setContentView(View view, ViewGroup.LayoutParams params);
    void setContentView(int layoutResID);
    void setCustomTitle(View customTitleView);
    void setDismissMessage(Message msg);
    void setFeatureDrawable(int featureId, Drawable drawable);
    void setFeatureDrawableAlpha(int featureId, int alpha);
    void setFeatureDrawableResource(int featureId, int resId);
    void setFeatureDrawableUri(int featureId, Uri uri);
    void setIcon(Drawable icon);
    void setIcon(int resId);
    void setIconAttribute(int attrId);
    void setInverseBackgroundForced(boolean forceInverseBackground);
    void setMessage(CharSequence message);
    void setOnCancelListener(DialogInterface.OnCancelListener listener);
    void setOnDismissListener(DialogInterface.OnDismissListener listener);
    void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener);
    void setOnShowListener(DialogInterface.OnShowListener listener);
    void setOwnerActivity(Activity activity);
    void setTitle(CharSequence title);
    void setTitle(int titleId);
    void setView(View view);
    void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom);
    void setVolumeControlStream(int streamType);
    void show();
    void takeKeyEvents(boolean get);
    void unregisterForContextMenu(View view);

    /**
     * Collects the dialog's parts in AlertController.AlertParams; _create() builds the dialog
     * from them.
     */
    class Builder {
        /**
         * One params object per builder: every setter writes into it, and every _create() passes
         * this same object on.
         */
        private final AlertController.AlertParams P;
        /**
         * Theme resource id handed to the dialog; it is 0 when the one-argument constructor is
         * used.
         */
        private final int mTheme;

        /**
         * Builder is nested in an interface, so it is implicitly public and static and needs no
         * dialog instance to be made.
         */
        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            P = new AlertController.AlertParams(context);
            mTheme = theme;
        }

        public Context getContext() {
            return P.mContext;
        }

        /**
         * Resolves the text now through the builder's context, so the params hold text rather than
         * a resource id; an unknown id throws here, not when the dialog is built.
         */
        public Builder setTitle(int titleId) {
            P.mTitle = P.mContext.getText(titleId);
            return this;
        }

        /**
         * Unlike setTitle, stores only the resource id; it is not resolved here and mIcon stays
         * unset.
         */
        public Builder setIcon(int iconId) {
            P.mIconId = iconId;
            return this;
        }

        /**
         * Replaces any earlier custom view, so the last call wins.
         */
        public Builder setView(View view) {
            P.mView = view;
            return this;
        }

        /**
         * Stores the text and the listener as a pair; calling again replaces both.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mPositiveButtonText = text;
            P.mPositiveButtonListener = listener;
            return this;
        }

        /**
         * The adapter goes into mAdapter and its item click listener into mOnClickListener; mItems
         * is left as it was.
         */
        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            P.mAdapter = adapter;
            P.mOnClickListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog, and every dialog from one builder receives the same params
         * object and theme.
         */
        public AlertDialog _create() {
            return new LollipopAlertDialogImpl(P, mTheme);
        }
    }
}
