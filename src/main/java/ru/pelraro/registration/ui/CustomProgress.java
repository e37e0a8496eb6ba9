/*
 * Shows a dialog styled with CustomDialogTheme whose content is the custom_progress layout,
 * exposing its text view so callers can set the message.
 */
package ru.pelraro.registration.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.pelraro.Authenticator.R;

public class CustomProgress extends Dialog {

    TextView mText;
    View mView;

    public CustomProgress(Context context) {
        super(context, R.style.CustomDialogTheme);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = li.inflate(R.layout.custom_progress, null);
        mText = (TextView) mView.findViewById(R.id.text);
        setContentView(mView);
    }

    /**
     * Returns the view found by the id text in the inflated layout, which stays attached as the
     * dialog's content.
     */
    public TextView getTextView() {
        return mText;
    }
}
