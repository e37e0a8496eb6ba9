/*
 * A ListAdapter that also supplies a header view and a header id for each list position.
 */
package ru.pelraro.calendar.ui.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
	public View getHeaderView(int position, View convertView, ViewGroup parent);
	public long getHeaderId(int position);
}
