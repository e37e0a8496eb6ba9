/*
 * Dropdown adapter for email suggestion strings, shown with the reg_spinner_dropdown layout. Only
 * the last row takes the click listener given at construction.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.pelraro.Authenticator.R;

public class EmailSuggestionsAdapter extends ArrayAdapter<String> {
    private View.OnClickListener lastViewClick;

    public EmailSuggestionsAdapter(Context context, List<String> objects, View.OnClickListener lastViewClick) {
        super(context, R.layout.reg_spinner_dropdown, R.id.text, objects);
        this.lastViewClick = lastViewClick;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        // Only the last item is clickable
        if (position == getCount() - 1) {
            view.setOnClickListener(lastViewClick);
            // A null listener leaves the last row unclickable as well.
            view.setClickable(lastViewClick != null);
        } else {
            // Recycled rows may still hold the last row's listener, so every other position resets
            // it.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }
}
