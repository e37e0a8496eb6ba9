/*
 * Supplies a fixed list of five platform names to a spinner, with one row layout for the closed
 * spinner and another for the dropdown. Both getView and getDropDownView let ArrayAdapter inflate
 * or reuse the row, and then bindView rewrites its text and enabled state. Dropdown rows also get
 * a highlight and a text color, depending on whether they match mSelectedPosition.
 */
package ru.pelraro.uikit.tutorial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ru.pelraro.uikit.R;
import ru.pelraro.uikit.view.HighlightedTextView;

public class DefaultSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private static final String[] sMobiles = { "Android", "iOS", "Symbian", "Bada", "Windows Phone" };
    /**
     * Index of the dropdown row to highlight; with the value 2 that row is "Symbian". A negative
     * value would highlight no row.
     */
    private int mSelectedPosition = 2;

    public DefaultSpinnerAdapter(Context context) {
        super(context, R.layout.spinner_item, R.id.text, sMobiles);
        setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        bindView(position, view);
        return view;
    }

    private void bindView(int position, View convertView) {
        TextView tv = (TextView) convertView.findViewById(R.id.text);
        tv.setText(getItem(position));
        tv.setEnabled(isEnabled(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View dropDownView = super.getDropDownView(position, convertView, parent);
        bindView(position, dropDownView);
        // Only the matching row is highlighted and gets contrast_primary; every other row is set
        // to unhighlighted with primary_inverse, so a reused row never keeps a stale highlight.
        boolean highLighted = mSelectedPosition >= 0 && mSelectedPosition == position;
        ((HighlightedTextView) dropDownView.findViewById(R.id.text)).highlight(highLighted);
        int colorRes = (mSelectedPosition >= 0 && mSelectedPosition == position) ?
                R.color.contrast_primary : R.color.primary_inverse;
        ((TextView) dropDownView.findViewById(R.id.text)).setTextColor(getContext().getResources()
                .getColor(colorRes));
        return dropDownView;
    }

}
