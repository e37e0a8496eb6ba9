/*
 * Holds, in one mutable object of public fields, every part an alert dialog can be built from:
 * texts, icon, buttons with their listeners, list items, adapter or cursor, choice state, a custom
 * view and the dialog listeners. AlertDialog.Builder fills a single AlertParams and passes that
 * same object to each dialog it creates, so the fields are read after the builder calls and not
 * while they are made.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Holds what AlertDialog.Builder collects; LollipopAlertDialogImpl copies it onto the platform
 * builder.
 */
public class AlertController {

    public static class AlertParams {
        /**
         * Final and set only in the constructor; the builder resolves title resources through it
         * and returns it from getContext().
         */
        public final Context mContext;
        /** Places the dialog at the bottom of the screen, without its plain title. */
        public boolean mShowBottom;
        public int mIconId = 0;
        public Drawable mIcon;
        public CharSequence mTitle;
        public View mCustomTitleView;
        public CharSequence mMessage;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;
        /**
         * Starts true, so a dialog stays cancelable unless a caller clears it.
         */
        public boolean mCancelable = true;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnDismissListener mOnDismissListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public CharSequence[] mItems;
        public ListAdapter mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public View mView;
        public boolean[] mCheckedItems;
        public boolean mIsMultiChoice;
        public boolean mIsSingleChoice;
        /**
         * -1 is the starting value, before any item index is set.
         */
        public int mCheckedItem = -1;
        public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
        public Cursor mCursor;
        public String mLabelColumn;
        public boolean mForceInverseBackground;
        public AdapterView.OnItemSelectedListener mOnItemSelectedListener;

        public AlertParams(Context context) {
            mContext = context;
        }
    }
}
