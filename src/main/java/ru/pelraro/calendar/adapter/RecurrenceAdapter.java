/*
 * Shows string options as a list of checkboxes and keeps which positions are checked. A position's
 * state comes from mCheckedStates once the user has toggled it, otherwise from the list given to
 * setSelectedItems. Each toggle is recorded and reported with its position to the
 * OnRecurrenceChangedListener.
 */
package ru.pelraro.calendar.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.library.ui.views.RobotoCheckbox;

public class RecurrenceAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;
	private OnRecurrenceChangedListener mListener;
	private List<Integer> mSelectedItems;
	/**
	 * User toggles by position; an entry overrides mSelectedItems and all are dropped when a new
	 * selection list is set.
	 */
	private final SparseBooleanArray mCheckedStates = new SparseBooleanArray();
	
	public RecurrenceAdapter(Context context, List<String> objects, OnRecurrenceChangedListener listener) {
		super(context, R.layout.item_schedule, objects);
		mListener = listener;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public RecurrenceAdapter(Context context, String[] objects, OnRecurrenceChangedListener listener) {
		super(context, R.layout.item_schedule, objects);
		mListener = listener;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Positions that start checked. This list is read when a row is bound and its check has not been changed since.
	 */
	public void setSelectedItems(List<Integer> items) {
		mSelectedItems = items;
		// Dropping earlier toggles makes the new list the only source of state.
		mCheckedStates.clear();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// Inflates once per row view and keeps its checkbox in a ViewHolder tag, which recycled
		// views reuse.
		if (view == null) {
            view = mInflater.inflate(R.layout.item_schedule, null);
            holder = new ViewHolder();
            holder.chbItem = (CheckBox) view.findViewById(R.id.chb__schedule_item);
            view.setTag(holder);
        } else {
        	holder = (ViewHolder) view.getTag();
        }
		
		holder.chbItem.setText(getItem(position));
		// Removes the old listener before setChecked, so restoring a recycled row's state is not
		// recorded or reported as a user change under a stale position.
		holder.chbItem.setOnCheckedChangeListener(null);
		boolean checked = isItemChecked(position);
		holder.chbItem.setChecked(checked);
		((RobotoCheckbox) holder.chbItem).setTypeface(checked ? 0 : 12);
		holder.chbItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					((RobotoCheckbox) buttonView).setTypeface(0);
				} else {
					((RobotoCheckbox) buttonView).setTypeface(12);
				}
				// Recorded under the position captured when this row was bound.
				mCheckedStates.put(position, isChecked);
				mListener.onItemChanged(position, isChecked);
			}
		});
		return view;
	}

	/**
	 * A recorded toggle wins even when false; e.g. position 2 listed in mSelectedItems but
	 * unchecked by the user reads false.
	 */
	private boolean isItemChecked(int position) {
		if (mCheckedStates.indexOfKey(position) >= 0) {
			return mCheckedStates.get(position);
		}
		return mSelectedItems != null && mSelectedItems.contains(position);
	}
	
	private static class ViewHolder {
		CheckBox chbItem;
	}
	
	public interface OnRecurrenceChangedListener {
		public void onItemChanged(int position, boolean isChecked);
	}

}
