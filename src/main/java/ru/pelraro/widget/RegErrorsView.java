/*
 * Collects error strings and shows them as a vertical list of inflated rows inside a container
 * taken from reg_error_container. Callers queue messages with addError, then call show to build
 * one row per queued message. removeAndHide clears both the queued messages and the rows, and
 * hides the container. The message list and the container are state shared by these calls, and
 * both are set up by init from every constructor.
 */
package ru.pelraro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelraro.Authenticator.R;

public class RegErrorsView extends LinearLayout implements RegErrorsViewInterface {

    /**
     * Messages queued by addError; show reads them in insertion order and removeAndHide empties
     * the list.
     */
    private ArrayList<String> errors;

    private LinearLayout errorsContainer;

    public RegErrorsView(Context context) {
        this(context, null);
    }

    public RegErrorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RegErrorsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void addError(String err) {
        errors.add(err);
    }

    @Override
    public void removeAndHide() {
        // Acts only when messages are queued; with an empty list the rows and visibility are left
        // as they are.
        if (!errors.isEmpty()) {
            errors.clear();
            errorsContainer.removeAllViews();
            errorsContainer.setVisibility(GONE);
        }
    }

    @Override
    public void show() {
        // Holds the divider of the most recently added row, so after the loop it is the last row's
        // divider, or null when no errors were queued.
        View divider = null;
        for (int i = 0; i < errors.size(); i++) {
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                    R.layout.reg_err_item, null);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            TextView tvErr = (TextView) view.findViewById(R.id.err_item);
            divider = view.findViewById(R.id.err_divider);
            tvErr.setText(errors.get(i));
            errorsContainer.addView(view);
        }

        // Скрываем последний разделитель
        if (divider != null) divider.setVisibility(GONE);

        // Also runs with zero errors, which makes an empty container visible.
        errorsContainer.setVisibility(VISIBLE);
    }

    public void init() {
        setOrientation(LinearLayout.VERTICAL);
        errors = new ArrayList<String>();
        // Inflating with this as root attaches the layout to this widget and returns the widget
        // itself, so findViewById searches the inflated children.
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.reg_error_container, this);
        errorsContainer = (LinearLayout) view.findViewById(R.id.linear_container);
    }
}
