/*
 * Wraps a ListAdapter and forwards each data and view call to it, so a subclass overrides only the
 * calls it changes. The constructor registers an observer on the wrapped adapter. That observer
 * turns the wrapped adapter's changed and invalidated events into this adapter's own
 * notifications, so lists bound to the wrapper refresh when the wrapped data changes.
 */
package ru.pelraro.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import ru.pelraro.auth.EmailServiceChooserCallback;

/**
 * A list adapter that hands every call to the adapter it wraps; subclasses change what they need.
 * Changes of the wrapped adapter are passed on to this adapter's observers.
 */
public class AuthAdapterWrapper extends BaseAdapter {
    private final ListAdapter mWrapped;

    public AuthAdapterWrapper(ListAdapter wrapped) {
        mWrapped = wrapped;
        // The wrapped adapter must not be null, because this call is the first use of it.
        mWrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    /**
     * The chooser callback of the wrapped EmailServicesAdapter.
     */
    EmailServiceChooserCallback getServiceChooserCallback() {
        // Casts the wrapped adapter, so this throws ClassCastException unless it is an
        // EmailServicesAdapter.
        return ((EmailServicesAdapter) mWrapped).getServiceChooserCallback();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mWrapped.getView(position, convertView, parent);
    }

    /**
     * View types come from the wrapped adapter, so a ListView recycles convert views of the
     * matching kind.
     */
    @Override
    public int getItemViewType(int position) {
        return mWrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mWrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mWrapped.isEnabled(position);
    }
}
