package ru.pelraro.calendar.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import ru.pelraro.calendar.utils.ui.DialogHelper;

/**
 * Builds an AlertDialog from arguments stored under the DIALOG_* keys and forwards button clicks
 * to the listener set through setOnAlertDialogClickListener.
 */
public class AlertDialogFragment extends DialogFragment {

    public static final String DIALOG_KEY = "dialog";

    public static final String DIALOG_MESSAGE = "message";

    public static final String DIALOG_TITLE = "title";

    public static final String DIALOG_BTN_POSITIVE = "positive";

    public static final String DIALOG_BTN_NEGATIVE = "negative";


    private OnAlertDialogClickListener mListener;

    public void setOnAlertDialogClickListener(OnAlertDialogClickListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        Bundle bundle = getArguments();
        String posText = bundle.getString(DIALOG_BTN_POSITIVE);
        String negText = bundle.getString(DIALOG_BTN_NEGATIVE);
        String title = bundle.getString(DIALOG_TITLE);
        String message = bundle.getString(DIALOG_MESSAGE);

        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        // A button is added only when its label is non-empty, so a dialog may have one button, two
        // or none.
        if (!TextUtils.isEmpty(posText)) {
            builder.setPositiveButton(posText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onPositiveClick(dialog);
                }
            });
        }
        if (!TextUtils.isEmpty(negText)) {
            builder.setNegativeButton(negText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onNegativeClick(dialog);
                }
            });
        }
        builder.setMessage(message);
        builder.setTitle(title);

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down during activity re-creation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
