/*
 * Lists contacts as selectable rows with a check mark, a header letter and a prefix search.
 * getView binds each recycled row through populateContact, which reads the kept set of selected
 * ids, so a row redraws its current state on every bind. Each tap flips that set and reports the
 * id to the listener. ContactsFilter searches the list given at construction, and publishResults
 * swaps in a new shown list and asks the list to redraw. onTouch and the click handler share the
 * row background: a touch paints the pressed color and the click paints the final one.
 */
package ru.pelraro.calendar.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;
import ru.pelraro.calendar.listeners.AddContactListener;

public class AddressBookAdapter extends BaseAdapter implements View.OnTouchListener, Filterable {
    private LayoutInflater mInflater;
    /**
     * Rows currently shown, replaced by each filter result, so getCount, getItem and positions all
     * refer to this list.
     */
    private List<Contact> mContacts;
    /**
     * The caller's list as passed, without a copy; every filter run searches it, and an empty
     * query restores it.
     */
    private List<Contact> mUnfilteredContacts;
    private ContactsFilter contactsFilter;
    private AddContactListener mListener;
    /**
     * Maps an upper-case first letter to the id of the one contact whose row shows that letter as
     * a header.
     */
    private Map<String, String> mHeaders;
    private List<String> mInitialSelectedIds;
    /**
     * Ids of checked contacts. This set outlives row recycling and filtering, so rows are drawn
     * from it rather than from their views.
     */
    private final Set<String> mSelectedIds = new HashSet<String>();

    private static final float ORIGINAL_SIZE = 1.0f;

    public AddressBookAdapter(Context ctx, List<Contact> contacts, AddContactListener listener, Map<String, String> contactsHeader) {
        mInflater = LayoutInflater.from(ctx.getApplicationContext());
        mUnfilteredContacts = contacts;
        // Starts as a copy that shows every contact.
        mContacts = new ArrayList<Contact>(contacts);
        mListener = listener;
        mHeaders = contactsHeader;
    }

    /**
     * Ids that start out checked. Later taps update the kept selection, so a row shows its current
     * state whenever it is rebound.
     */
    public AddressBookAdapter(Context ctx, List<Contact> contacts, List<String> selectedIds, AddContactListener listener, Map<String, String> contactsHeader) {
        this(ctx, contacts, listener, contactsHeader);
        mInitialSelectedIds = selectedIds;
        if (selectedIds != null) {
            mSelectedIds.addAll(selectedIds);
        }
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(final int i) {
        return mContacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift whenever a filter changes the shown list.
        return i;
    }

    @Override
    public View getView(final int position, final View c, ViewGroup viewGroup) {
        View convertView = c;
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_address_book, viewGroup, false);
            holder = new ViewHolder();

            holder.bg = (RelativeLayout) convertView.findViewById(R.id.bg__item_address_book);
            holder.name = (TextView) convertView.findViewById(R.id.tv_item_address_name);
            holder.email = (TextView) convertView.findViewById(R.id.tv_item_address_email);
            holder.avatar = (ImageView) convertView.findViewById(R.id.ic__item_address_avatar);
            holder.selected = (ImageView) convertView.findViewById(R.id.ic__item_address_checked);
            holder.header = (RobotoTextView) convertView.findViewById(R.id.tv__item_address_book_capital);
            // Stores the check mark on the background view so onTouch, which receives only that
            // view, can tell on cancel whether the row is checked.
            holder.bg.setTag(R.id.ic__item_address_checked, holder.selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Contact contact = (Contact) getItem(position);
        populateContact(holder, contact, new AQuery(convertView));
        return convertView;
    }

    @SuppressLint("DefaultLocale")
    private void populateContact(final ViewHolder holder, final Contact contact, final AQuery aq) {
        // Selection comes from the kept id set, not from the recycled view, which may still show
        // another contact's state.
        if (mSelectedIds.contains(contact.getId())) {
            setViewSelected(holder, true);
        } else {
            setViewSelected(holder, false);
        }
        holder.bg.setEnabled(true);
        holder.bg.setVisibility(View.VISIBLE);

        // Clears what the recycled row showed for an earlier contact before the new values are
        // set.
        holder.email.setText("");
        holder.name.setText("");
        holder.avatar.setBackgroundColor(0);

        // The label falls back from name to nick to email, the same order the filter uses, so a
        // search matches what the row shows. For example, a contact with no name and nick 'kat'
        // shows 'kat'.
        String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            name = contact.getNick();
        }
        if (TextUtils.isEmpty(name)) {
            name = contact.getEmail();
        }

        if (!TextUtils.isEmpty(name)) {
            holder.name.setText(name.trim());
        }
        holder.email.setText(contact.getEmail());
        // Without an avatar the image is cleared, so a recycled row keeps no picture from its
        // earlier contact.
        if (contact.getAvatar() != null) {
            aq.id(holder.avatar).image(contact.getAvatar(), false, true, 0, 0, null, 0, ORIGINAL_SIZE);
        } else {
            holder.avatar.setImageDrawable(null);
        }

        // onTouch returns false, so the click listener below still receives the tap.
        holder.bg.setOnTouchListener(this);
        // A new listener on every bind captures this row's holder and contact, so a recycled row
        // acts on the contact it now shows.
        holder.bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection is read back from the check mark's visibility; the kept set follows each tap.
                if (holder.selected.getVisibility() == View.INVISIBLE) {
                    mSelectedIds.add(contact.getId());
                    mListener.add(contact.getId());
                    setViewSelected(holder, true);
                } else {
                    setViewSelected(holder, false);
                    mSelectedIds.remove(contact.getId());
                    mListener.remove(contact.getId());
                }
            }
        });

        if (!TextUtils.isEmpty(name)) {
            // The capital is taken from the untrimmed name in the default locale. For example,
            // 'anna' gives 'A'. Only the row whose id mHeaders holds under 'A' shows it; the
            // others hide the header with INVISIBLE, so each row keeps the same layout space.
            final String capital = String.valueOf(name.charAt(0)).toUpperCase();
            if (isHeader(contact.getId(), capital)) {
                holder.header.setText(capital);
                holder.header.setVisibility(View.VISIBLE);
            } else {
                holder.header.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.header.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Background color and check mark visibility change together; the click handler and onTouch
     * read the check mark to learn the state.
     */
    private void setViewSelected(ViewHolder holder, boolean isSelected) {
        if (isSelected) {
            holder.bg.setBackgroundResource(R.color.bg_contact_selected);
            holder.selected.setVisibility(View.VISIBLE);
        } else {
            holder.bg.setBackgroundResource(R.color.white);
            holder.selected.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only when the map is non-empty and its entry for this letter names exactly this id. A
     * null or empty map means no headers at all.
     */
    private boolean isHeader(String itemId, String capital) {
        boolean isCapital = false;
        if (!CollectionUtils.isEmpty(mHeaders)) {
            if (mHeaders.containsKey(capital)) {
                String capitalId = mHeaders.get(capital);
                if (capitalId.equals(itemId)) {
                    isCapital = true;
                }
            }
        }
        return isCapital;
    }

    private static class ViewHolder {
        RelativeLayout bg;
        TextView name;
        TextView email;
        ImageView avatar;
        ImageView selected;
        RobotoTextView header;
    }

    /**
     * Paints the pressed color on ACTION_DOWN and, on ACTION_CANCEL, the color matching the check
     * mark. After a normal release the click handler sets the final background.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only row backgrounds are handled; events from other views change nothing.
        if (view instanceof RelativeLayout) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.color.bg_contact_selected);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                View checked = (View) view.getTag(R.id.ic__item_address_checked);
                if (checked != null && checked.getVisibility() == View.VISIBLE) {
                    view.setBackgroundResource(R.color.bg_contact_selected);
                } else {
                    view.setBackgroundResource(R.color.white);
                }
            }
        }
        // Returning false leaves the event to the view, so clicks still fire.
        return false;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused on later calls.
        if (contactsFilter == null) {
            contactsFilter = new ContactsFilter();
        }
        return contactsFilter;
    }

    private class ContactsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence patternSrc) {
            FilterResults results = new FilterResults();
            List<Contact> filtered = new ArrayList<>();

            results.values = filtered;
            if (TextUtils.isEmpty(patternSrc)) {
                // Hands out the caller's list itself; publishResults copies its items before use.
                results.values = mUnfilteredContacts;
                results.count = mUnfilteredContacts.size();
            } else {
                String pattern = patternSrc.toString().toLowerCase();
                if (!CollectionUtils.isEmpty(mUnfilteredContacts)) {
                    String name;
                    for (Contact c : mUnfilteredContacts) {
                        name = c.getName();
                        if (TextUtils.isEmpty(name)) {
                            name = c.getNick();
                        }
                        if (TextUtils.isEmpty(name)) {
                            name = c.getEmail();
                        }

                        if (!TextUtils.isEmpty(name)
                                && name.toLowerCase().startsWith(pattern)) {
                            filtered.add(c);
                        }
                    }
                }
                results.count = filtered.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Builds a new shown list from the result; a null value leaves the adapter empty.
            mContacts = new ArrayList<>();
            if (filterResults.values != null) {
                mContacts.addAll((Collection<Contact>) filterResults.values);
            }
            notifyDataSetChanged();
        }
    }
}
