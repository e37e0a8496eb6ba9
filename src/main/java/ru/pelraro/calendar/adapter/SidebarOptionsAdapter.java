/*
 * Backs a sticky-header sidebar list that shows calendar rows first and then fixed menu items,
 * mapping one position range onto two lists. getView recycles rows through ViewHolder and fills
 * them by type. Calendar rows show a color swatch plus either an enabled check and logo or, in
 * edit mode, settings and delete buttons, while other rows show only an action icon. The adapter
 * is also the click listener for row parts and forwards taps to OnCalendarItemClickListener with
 * the SidebarItem involved. Calendar list changes and edit-mode toggles call notifyDataSetChanged
 * so visible rows rebind.
 */
package ru.pelraro.calendar.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.SidebarItem;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.library.ui.views.EllipsizingTextView;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;
import ru.pelraro.calendar.ui.stickylistheaders.StickyListHeadersAdapter;
import ru.pelraro.calendar.utils.ui.UIUtils;

public class SidebarOptionsAdapter extends BaseAdapter implements StickyListHeadersAdapter, View.OnClickListener {

    private LayoutInflater inflater;

    private List<SidebarItem> mItems;
    /**
     * Shown ahead of mItems; it starts as an empty list so counts and lookups work before
     * updateCalendars is first called.
     */
    private List<SidebarItem> mCalendars;

    private OnCalendarItemClickListener mListener;

    /**
     * Title shown when an item's title is null or empty, loaded once from resources.
     */
    private String mDefaultText;
    private Resources mRes;
    /**
     * Chooses the calendar row layout in populateCalendars; false until setEditMode is called.
     */
    private boolean isEditMode;

    public SidebarOptionsAdapter(Context context, List<SidebarItem> items, OnCalendarItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        mItems = items;
        mCalendars = new ArrayList<SidebarItem>(0);
        mListener = listener;
        mRes = context.getResources();
        mDefaultText = mRes.getString(R.string.label__name_undefined);
    }

    public void updateCalendars(List<SidebarItem> calendars) {
        // Keeps the given list itself rather than a copy, so removeCalendar later mutates that
        // same list.
        mCalendars = calendars;
        notifyDataSetChanged();
    }

    public int getCalendarsCount() {
        return mCalendars.size();
    }

    public void setEditMode(boolean mode) {
        isEditMode = mode;
        notifyDataSetChanged();
    }

    public void removeCalendar(SidebarItem item) {
        // Removes by equals from the current calendar list; an item not in it leaves the list
        // unchanged but still triggers a redraw.
        mCalendars.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Calendars and fixed items share one position range, calendars first.
        return mItems.size() + mCalendars.size();
    }

    @Override
    public SidebarItem getItem(int position) {
        // Positions below the calendar count index mCalendars, and the rest index mItems after
        // subtracting that count; with 3 calendars and 2 items, position 4 maps to mItems.get(1).
        return position < mCalendars.size() ? mCalendars.get(position) : mItems.get(position - mCalendars.size());
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when calendars are added or removed.
        return position;
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        // Dispatches on the clicked view id: the row base expects a ViewHolder tag, while the
        // delete and settings views expect the SidebarItem tagged in populateCalendars; a tag of
        // any other type is ignored.
        switch (v.getId()) {
            case R.id.base__calendar_item:
                if (tag instanceof ViewHolder) {
                    mListener.onSidebarItemClicked(((ViewHolder) tag).item);
                }
                break;
            case R.id.ic__item_sidebar_delete:
                if (tag instanceof SidebarItem) {
                    mListener.onDeleteCalendar((SidebarItem) tag);
                }
                break;
            // The settings container and the settings icon both open calendar settings.
            case R.id.ll__title_calendar_settings:
            case R.id.ic__item_sidebar_settings:
                if (tag instanceof SidebarItem) {
                    mListener.onSettingsCalendar((SidebarItem) tag);
                }
                break;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its child views are looked up once; a recycled row reuses
        // the holder stored in its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_sidebar_item, parent, false);
            holder.text = (EllipsizingTextView) view.findViewById(R.id.tv__item_sidebar_title);
            holder.icAction = (ImageView) view.findViewById(R.id.ic__item_sidebar_action);
            holder.icDescription = (ImageView) view.findViewById(R.id.ic__item_sidebar_descr);
            holder.icLogo = (ImageView) view.findViewById(R.id.ic__item_sidebar_logo);
            holder.icSettings = (ImageView) view.findViewById(R.id.ic__item_sidebar_settings);
            holder.icDeleted = (ImageButton) view.findViewById(R.id.ic__item_sidebar_delete);
            holder.settingsBase = (RelativeLayout) view.findViewById(R.id.ll__title_calendar_settings);
            holder.base = (RelativeLayout) view.findViewById(R.id.base__calendar_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        SidebarItem item = getItem(position);
        // Binding runs for new and recycled rows alike, so every view state a row can show must be
        // set during binding.
        populateSidebarOption(item, holder);

        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.text = (RobotoTextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.text.setText(getItem(position).getHeader());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the first character of the header string taken as a number, so items
        // whose header texts start with the same letter fall under one sticky header; a header
        // starting with 'C' gives id 67.
        int resId = getItem(position).getHeader();
        return mRes.getString(resId).subSequence(0, 1).charAt(0);
    }

    private void populateSidebarOption(SidebarItem item, ViewHolder holder) {
        // The holder keeps the bound item so a row click can report it.
        holder.item = item;

        // A null or empty title falls back to the default label.
        if (TextUtils.isEmpty(item.getTitle())) {
            holder.text.setText(mDefaultText);
        } else {
            holder.text.setText(item.getTitle());
        }

        holder.base.setOnClickListener(this);

        if (EntityType.CALENDAR.equals(item.getType())) {
            populateCalendars(holder, item);
        } else {
            // Non-calendar rows hide every calendar control and make the settings area
            // unclickable, because a recycled row may last have shown a calendar.
            holder.icAction.setVisibility(View.VISIBLE);
            holder.icAction.setImageResource(item.getIcAction());
            holder.icLogo.setVisibility(View.GONE);
            holder.icDescription.setVisibility(View.GONE);
            holder.icSettings.setVisibility(View.GONE);
            holder.icDeleted.setVisibility(View.GONE);
            holder.settingsBase.setClickable(false);
            holder.text.setTextColor(Color.WHITE);
        }
    }

    /**
     * The color swatch is shown in both modes, and the calendar's enabled flag picks the check
     * drawable in normal mode and the title color in both modes.
     */
    private void populateCalendars(ViewHolder holder, SidebarItem item) {
        Calendar calendar = item.getCalendar();

        holder.icDescription.setVisibility(View.VISIBLE);
        UIUtils.setBackgroundDrawable(holder.icDescription, UIUtils.getRoundCornerRectangle(mRes, item.getIcColor()));

        // Edit mode swaps the check and logo for the settings and delete controls, tagging the
        // delete button and settings area with the item so onClick can pass it on.
        if (isEditMode) {
            holder.icAction.setVisibility(View.GONE);
            holder.icAction.setEnabled(false);
            holder.icLogo.setVisibility(View.GONE);
            holder.icSettings.setVisibility(View.VISIBLE);
            holder.icSettings.setEnabled(true);
            holder.icDeleted.setVisibility(View.VISIBLE);
            holder.icDeleted.setEnabled(true);
            holder.icDeleted.setTag(item);
            holder.icDeleted.setOnClickListener(this);
            holder.settingsBase.setOnClickListener(this);
            holder.settingsBase.setClickable(true);
            holder.settingsBase.setTag(item);
        } else {
            if (calendar.isEnabled()) {
                holder.icAction.setImageResource(R.drawable.btn_check_on_enable);
            } else {
                holder.icAction.setImageResource(R.drawable.btn_check_off_enable);
            }
            holder.icAction.setVisibility(View.VISIBLE);
            holder.icLogo.setVisibility(View.VISIBLE);
            holder.icLogo.setImageResource(item.getIcLogo());
            holder.icSettings.setVisibility(View.GONE);
            holder.icSettings.setEnabled(false);
            holder.icDeleted.setVisibility(View.GONE);
            holder.icDeleted.setEnabled(false);
            holder.settingsBase.setClickable(false);
        }

        // Enabled calendars get a white title and disabled ones the disable color resource.
        if (calendar.isEnabled()) {
            holder.text.setTextColor(Color.WHITE);
        } else {
            holder.text.setTextColor(mRes.getColor(R.color.txt_calendar_disable));
        }
    }

    /**
     * Caches one row's child views and the item last bound to it; stored as the row view's tag.
     */
    public static class ViewHolder {
        public ImageView icAction;
        EllipsizingTextView text;
        ImageView icDescription;
        ImageView icLogo;
        ImageView icSettings;
        RelativeLayout settingsBase;
        public SidebarItem item;
        RelativeLayout base;
        ImageButton icDeleted;
    }

    /**
     * Caches the header's text view so recycled headers skip the lookup.
     */
    private static class HeaderViewHolder {
        RobotoTextView text;
    }

    /**
     * Receives taps forwarded by onClick: a row tap, a settings tap or a delete tap, each with the
     * row's SidebarItem.
     */
    public interface OnCalendarItemClickListener {
        void onSidebarItemClicked(SidebarItem item);

        void onSettingsCalendar(SidebarItem item);

        void onDeleteCalendar(SidebarItem item);
    }
}
