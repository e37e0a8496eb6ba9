/*
 * Adapts the platform android.app.AlertDialog to the library's AlertDialog interface. It either
 * wraps a dialog that is already built, or builds one by copying every AlertController.AlertParams
 * field into a native builder created with the given theme. Almost every interface method then
 * forwards unchanged to the wrapped dialog through getDialog(), so that dialog holds all state.
 * When params ask for bottom display, an OnShowListener installed at construction does the extra
 * styling. On each show it sizes the window to a width taken from a theme style, pins it to the
 * bottom, and applies an animation and background from styled attributes.
 */
package ru.pelraro.uikit.dialog;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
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

import ru.pelraro.uikit.R;

/**
 * TargetApi only silences lint for platform calls above the minimum SDK and adds no runtime check,
 * so callers must pick this class only on Lollipop or later.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopAlertDialogImpl implements AlertDialog {
    /**
     * Assigned once by whichever constructor runs and never replaced, so every forwarding method
     * acts on this one platform dialog.
     */
    private android.app.AlertDialog mDialog;

    /**
     * Wraps a ready dialog as is; no show listener is installed here, so no bottom placement or
     * bottom styling is ever applied to it.
     */
    LollipopAlertDialogImpl(android.app.AlertDialog dialog) {
        mDialog = dialog;
    }

    /**
     * Runs every builder setter unconditionally, except the choice lists and the title. The
     * platform builder keeps the values passed here, so null or zero params leave its defaults in
     * place.
     */
    LollipopAlertDialogImpl(final AlertController.AlertParams params, int theme) {
        android.app.AlertDialog.Builder nativeBuilder = new android.app.AlertDialog.Builder(params.mContext, theme);

        // In bottom mode the plain title is not set at all; a custom title view is still passed
        // below, whatever the mode.
        if (!params.mShowBottom) {
            nativeBuilder.setTitle(params.mTitle);
        }
        nativeBuilder.setCustomTitle(params.mCustomTitleView);

        nativeBuilder.setMessage(params.mMessage);
        // Both icon forms are passed because the builder stores a drawable and a resource id in
        // separate fields, so neither call overwrites the other.
        nativeBuilder.setIcon(params.mIcon);
        nativeBuilder.setIcon(params.mIconId);

        nativeBuilder.setPositiveButton(params.mPositiveButtonText, params.mPositiveButtonListener);
        nativeBuilder.setNegativeButton(params.mNegativeButtonText, params.mNegativeButtonListener);
        nativeBuilder.setNeutralButton(params.mNeutralButtonText, params.mNeutralButtonListener);
        nativeBuilder.setCancelable(params.mCancelable);
        nativeBuilder.setOnCancelListener(params.mOnCancelListener);
        nativeBuilder.setOnDismissListener(params.mOnDismissListener);
        nativeBuilder.setOnKeyListener(params.mOnKeyListener);
        // Adapter and cursor are both forwarded with the same click listener; the builder holds
        // them separately, so whichever the params carry reaches the list.
        nativeBuilder.setAdapter(params.mAdapter, params.mOnClickListener);
        nativeBuilder.setCursor(params.mCursor, params.mOnClickListener, params.mLabelColumn);
        // Choice items are set only when their flag is on, because these builder setters also
        // switch the list into that choice mode; multi choice uses the boolean array, single
        // choice the checked index.
        if (params.mIsMultiChoice) {
            nativeBuilder.setMultiChoiceItems(params.mItems, params.mCheckedItems, params.mOnCheckboxClickListener);
        }
        if (params.mIsSingleChoice) {
            nativeBuilder.setSingleChoiceItems(params.mItems, params.mCheckedItem, params.mOnClickListener);
        }
        nativeBuilder.setView(params.mView);
        nativeBuilder.setOnItemSelectedListener(params.mOnItemSelectedListener);
        nativeBuilder.setInverseBackgroundForced(params.mForceInverseBackground);

        // Builds the platform dialog now, so values read from params above are fixed from this
        // point on.
        mDialog = nativeBuilder.create();

        // Must follow create(), since the listener is set on mDialog and would fail on a null
        // field.
        setOnShowListener(params);
    }

    /**
     * The listener keeps a reference to params and reads mShowBottom on every show, so that flag
     * decides placement at show time. The title choice above was made once, in the constructor.
     */
    private void setOnShowListener(final AlertController.AlertParams params) {
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (params.mShowBottom) {
                    // A style without maxWidth yields -1, which equals
                    // WindowManager.LayoutParams.MATCH_PARENT, so the window then spans the full
                    // width instead of a fixed size.
                    int defaultWidth = getDialogMaxWidth();

                    // Done in onShow because the window is attached by then; height wraps the
                    // content, so a two-line message gives a short sheet at the bottom edge.
                    mDialog.getWindow().setLayout(defaultWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                    mDialog.getWindow().setGravity(Gravity.BOTTOM);
                    // Runs after layout and gravity, so the background and animation from the
                    // current theme are applied to the window on every show.
                    setStyleAttrs();
                }
            }
        });
    }

    /**
     * Reads android:maxWidth straight from R.style.AlertDialogStyle through the dialog context's
     * theme. Index 0 is valid because attrs holds one entry. A value of 360dp at density 2.0 gives
     * 720 pixels, and an absent value gives -1.
     */
    private int getDialogMaxWidth() {
        int[] attrs = new int[]{
                android.R.attr.maxWidth
        };

        TypedArray ta = getContext().getTheme().obtainStyledAttributes(R.style.AlertDialogStyle, attrs);
        try {
            return ta.getDimensionPixelSize(0, -1);
        } finally {
            ta.recycle();
        }
    }

    /**
     * Resolves the BottomAlertDialog attributes against the dialog context's theme, so the
     * dialog's theme decides which animation and color apply.
     */
    private void setStyleAttrs() {
        TypedArray array = getContext().obtainStyledAttributes(R.styleable.BottomAlertDialog);

        int animId = array.getResourceId(R.styleable.BottomAlertDialog_bottomAnimation, 0);
        // Resource id 0 means the attribute is missing; the window then keeps its default
        // animations.
        if (animId != 0) {
            mDialog.getWindow().setWindowAnimations(animId);
        }

        // A missing color defaults to 0, which as an ARGB int is fully transparent, so the window
        // background becomes see-through rather than keeping its default.
        int background = array.getColor(R.styleable.BottomAlertDialog_bottomBackground, 0);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(background));

        array.recycle();
    }

    /**
     * Single access point used by every forwarding method below, each of which relies on mDialog
     * being non-null.
     */
    @Override
    public android.app.AlertDialog getDialog() {
        return mDialog;
    }

    /**
     * Replaces the key listener that the params constructor passed to the builder.
     */
    @Override
    public void setOnKeyListener(android.content.DialogInterface.OnKeyListener onKeyListener) {
        getDialog().setOnKeyListener(onKeyListener);
    }

    /**
     * Returns the dialog's own context, which carries the dialog theme; the two style lookups
     * above resolve attributes through it.
     */
    @Override
    public Context getContext() {
        return getDialog().getContext();
    }

    @Override
    public ActionBar getActionBar() {
        return getDialog().getActionBar();
    }

    @Override
    public void setOwnerActivity(Activity activity) {
        getDialog().setOwnerActivity(activity);
    }

    @Override
    public Activity getOwnerActivity() {
        return getDialog().getOwnerActivity();
    }

    @Override
    public boolean isShowing() {
        return getDialog().isShowing();
    }

    /**
     * Dialog.create() exists only from API 21. It builds the content views without showing them,
     * so getButton, getListView and getMessageView can find their views before show().
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void create() {
        getDialog().create();
    }

    /**
     * Showing fires the OnShowListener, where bottom sizing and styling happen; before this the
     * window keeps default size and gravity.
     */
    @Override
    public void show() {
        getDialog().show();
    }

    /**
     * hide() keeps the window and its state so show() can bring it back, while dismiss() removes
     * it and fires the dismiss listener given in params.
     */
    @Override
    public void hide() {
        getDialog().hide();
    }

    @Override
    public void dismiss() {
        getDialog().dismiss();
    }

    /**
     * Saves the dialog's view state; pass the Bundle back to onRestoreInstanceState on the same
     * kind of dialog.
     */
    @Override
    public Bundle onSaveInstanceState() {
        return getDialog().onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        getDialog().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Window getWindow() {
        return getDialog().getWindow();
    }

    @Override
    public View getCurrentFocus() {
        return getDialog().getCurrentFocus();
    }

    @Override
    public View findViewById(int id) {
        return getDialog().findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDialog().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDialog().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDialog().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDialog().addContentView(view, params);
    }

    @Override
    public void setTitle(int titleId) {
        getDialog().setTitle(titleId);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return getDialog().onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return getDialog().onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onBackPressed() {
        getDialog().onBackPressed();
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return getDialog().onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return getDialog().onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return getDialog().onTrackballEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return getDialog().onGenericMotionEvent(event);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        getDialog().onWindowAttributesChanged(params);
    }

    @Override
    public void onContentChanged() {
        getDialog().onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        getDialog().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        getDialog().onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        getDialog().onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return getDialog().dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return getDialog().dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return getDialog().dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return getDialog().dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        return getDialog().dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return getDialog().dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return getDialog().onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return getDialog().onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return getDialog().onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return getDialog().onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return getDialog().onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        getDialog().onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return getDialog().onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return getDialog().onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return getDialog().onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        getDialog().onOptionsMenuClosed(menu);
    }

    @Override
    public void openOptionsMenu() {
        getDialog().openOptionsMenu();
    }

    @Override
    public void closeOptionsMenu() {
        getDialog().closeOptionsMenu();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDialog().invalidateOptionsMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getDialog().onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void registerForContextMenu(View view) {
        getDialog().registerForContextMenu(view);
    }

    @Override
    public void unregisterForContextMenu(View view) {
        getDialog().unregisterForContextMenu(view);
    }

    @Override
    public void openContextMenu(View view) {
        getDialog().openContextMenu(view);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return getDialog().onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        getDialog().onContextMenuClosed(menu);
    }

    @Override
    public boolean onSearchRequested() {
        return getDialog().onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return getDialog().onWindowStartingActionMode(callback);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        getDialog().onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        getDialog().onActionModeFinished(mode);
    }

    @Override
    public void takeKeyEvents(boolean get) {
        getDialog().takeKeyEvents(get);
    }

    /**
     * Must be called before content is set up, as Window.requestFeature requires, or the platform
     * throws.
     */
    @Override
    public boolean requestWindowFeature(int featureId) {
        return getDialog().requestWindowFeature(featureId);
    }

    @Override
    public void setFeatureDrawableResource(int featureId, int resId) {
        getDialog().setFeatureDrawableResource(featureId, resId);
    }

    @Override
    public void setFeatureDrawableUri(int featureId, Uri uri) {
        getDialog().setFeatureDrawableUri(featureId, uri);
    }

    @Override
    public void setFeatureDrawable(int featureId, Drawable drawable) {
        getDialog().setFeatureDrawable(featureId, drawable);
    }

    @Override
    public void setFeatureDrawableAlpha(int featureId, int alpha) {
        getDialog().setFeatureDrawableAlpha(featureId, alpha);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return getDialog().getLayoutInflater();
    }

    /**
     * Overrides the cancelable flag that the params constructor passed to the builder.
     */
    @Override
    public void setCancelable(boolean flag) {
        getDialog().setCancelable(flag);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        getDialog().setCanceledOnTouchOutside(cancel);
    }

    /**
     * Takes DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; the result is null
     * until the dialog is created, and also when that button has no text.
     */
    @Override
    public Button getButton(int whichButton) {
        return getDialog().getButton(whichButton);
    }

    /**
     * Returns a list only when items, an adapter or a cursor were supplied; otherwise the result
     * is null.
     */
    @Override
    public ListView getListView() {
        return getDialog().getListView();
    }

    /**
     * Sets a title even in bottom mode, where the params constructor left it out.
     */
    @Override
    public void setTitle(CharSequence title) {
        getDialog().setTitle(title);
    }

    @Override
    public void setCustomTitle(View customTitleView) {
        getDialog().setCustomTitle(customTitleView);
    }

    @Override
    public void setMessage(CharSequence message) {
        getDialog().setMessage(message);
    }

    @Override
    public void setView(View view) {
        getDialog().setView(view);
    }

    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
        getDialog().setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
    }

    /**
     * The Message is sent when the button is clicked, as an alternative to a click listener for
     * the same button slot.
     */
    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
        getDialog().setButton(whichButton, text, msg);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        getDialog().setButton(whichButton, text, listener);
    }

    /**
     * Old form of setButton(BUTTON_POSITIVE, ...); setButton2 maps to the negative button and
     * setButton3 to the neutral one.
     */
    @Override
    @Deprecated
    public void setButton(CharSequence text, Message msg) {
        getDialog().setButton(text, msg);
    }

    @Override
    @Deprecated
    public void setButton2(CharSequence text, Message msg) {
        getDialog().setButton2(text, msg);
    }

    @Override
    @Deprecated
    public void setButton3(CharSequence text, Message msg) {
        getDialog().setButton3(text, msg);
    }

    @Override
    @Deprecated
    public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
        getDialog().setButton(text, listener);
    }

    @Override
    @Deprecated
    public void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
        getDialog().setButton2(text, listener);
    }

    @Override
    @Deprecated
    public void setButton3(CharSequence text, DialogInterface.OnClickListener listener) {
        getDialog().setButton3(text, listener);
    }

    @Override
    public void setIcon(int resId) {
        getDialog().setIcon(resId);
    }

    @Override
    public void setIcon(Drawable icon) {
        getDialog().setIcon(icon);
    }

    @Override
    public void setIconAttribute(int attrId) {
        getDialog().setIconAttribute(attrId);
    }

    @Override
    public void setInverseBackgroundForced(boolean forceInverseBackground) {
        getDialog().setInverseBackgroundForced(forceInverseBackground);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return getDialog().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return getDialog().onKeyUp(keyCode, event);
    }

    /**
     * Cancel runs the cancel listener and then dismisses, so the dismiss listener from params
     * fires too.
     */
    @Override
    public void cancel() {
        getDialog().cancel();
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        getDialog().setOnCancelListener(listener);
    }

    @Override
    public void setCancelMessage(Message msg) {
        getDialog().setCancelMessage(msg);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        getDialog().setOnDismissListener(listener);
    }

    /**
     * The dialog holds a single show listener, so this replaces the one installed by the params
     * constructor, and bottom placement and styling stop from then on.
     */
    @Override
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        getDialog().setOnShowListener(listener);
    }

    @Override
    public void setDismissMessage(Message msg) {
        getDialog().setDismissMessage(msg);
    }

    /**
     * Chooses which audio stream the volume keys adjust while the dialog has focus.
     */
    @Override
    public void setVolumeControlStream(int streamType) {
        getDialog().setVolumeControlStream(streamType);
    }

    @Override
    public int getVolumeControlStream() {
        return getDialog().getVolumeControlStream();
    }

    /**
     * Finds the platform message view by android.R.id.message. The result is null before content
     * exists, and the cast assumes that view is a TextView.
     */
    @Override
    public TextView getMessageView() {
        return (TextView) getDialog().findViewById(android.R.id.message);
    }
}
