package ru.pelraro.calendar.library.ui.stickylistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter whose rows are grouped under headers. Consecutive positions returning the same
 * getHeaderId share one header view.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * @see {@link android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)}
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * An might happen that you have multiple elements to display a header. If
     * your header building uses any kind of data, that maybe too heavy to
     * compare, use the row ID instead or a hash value of the items
     *
     * @param position
     *            the position of the whole list view
     * @return the header ID of the corresponding position
     */
    public long getHeaderId(int position);

}
