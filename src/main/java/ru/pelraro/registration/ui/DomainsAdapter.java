/*
 * An array adapter of domain names whose drop-down rows mark the selected position as checked;
 * setSelectedItemPosition stores that position and redraws.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

/**
 * Domains of the sign-up form; the drop-down marks the chosen one.
 */
public class DomainsAdapter extends ArrayAdapter<String> {

    /**
     * Starts at 0, so the first domain shows as checked until a position is set.
     */
    private int mSelectedItemPosition;

    public DomainsAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public void setSelectedItemPosition(int position) {
        mSelectedItemPosition = position;
        // Rebinds the visible rows so the check mark moves.
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Rows that are not Checkable are returned unchanged. Setting both true and false clears
        // the check a recycled row might still carry.
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(position == mSelectedItemPosition);
        }
        return view;
    }
}
