/*
 * Callback pair for an alert dialog's positive and negative buttons, each receiving the dialog.
 */
package ru.pelraro.calendar.fragment;

import android.content.DialogInterface;

public interface OnAlertDialogClickListener {
    void onPositiveClick(DialogInterface dialog);
    void onNegativeClick(DialogInterface dialog);
}
