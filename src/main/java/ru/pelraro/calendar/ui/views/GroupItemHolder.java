/*
 * Builds and fills a date header row. createView inflates the header layout, caches its text views
 * and the comma view, and applies one typeface to the three text views. bindView builds a DayInfo
 * from the position, current day and resources and writes its parts into the cached views.
 * createView must have cached the views before bindView is called.
 */
package ru.pelraro.calendar.ui.views;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.DayInfo;

public class GroupItemHolder {

    private TextView titleView;
    private TextView yearView;
    private TextView descriptionView;
    private View commaView;

    public GroupItemHolder() {

    }

    public View createView(final ViewGroup parent, Typeface typeface, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_group_header, parent, false);
        if (view != null) {
            titleView = (TextView) view.findViewById(R.id.day_title);
            yearView = (TextView) view.findViewById(R.id.day_year);
            commaView = view.findViewById(R.id.comma_view);
            descriptionView = (TextView) view.findViewById(R.id.day_description);

            titleView.setTypeface(typeface);
            yearView.setTypeface(typeface);
            descriptionView.setTypeface(typeface);
        }
        return view;
    }

    public void bindView(int position, long currentDay, Resources resources) {
        DayInfo info = new DayInfo(resources, position, currentDay);
        titleView.setText(info.getDay());
        // The year view is shown only when DayInfo returns a year.
        if (info.getYear() != null) {
            yearView.setText(info.getYear());
            yearView.setVisibility(View.VISIBLE);
        } else {
            yearView.setVisibility(View.GONE);
        }
        // The description slot prefers DayInfo's description and falls back to the day of week;
        // the comma is shown whenever either one is used.
        if (info.getDescription() != null) {
            descriptionView.setText(info.getDescription());
            commaView.setVisibility(View.VISIBLE);
        } else if (info.getDayOfWeek() != null) {
            descriptionView.setText(info.getDayOfWeek());
            commaView.setVisibility(View.VISIBLE);
        } else {
            // Clearing the text and hiding the comma keeps a reused header from showing text left
            // over from an earlier day.
            descriptionView.setText("");
            commaView.setVisibility(View.GONE);
        }
    }

}
