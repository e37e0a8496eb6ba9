/*
 * Suggests contacts as the user types and reports a tapped suggestion. The filter matches the
 * typed text against each contact's target name in a private copy of the full list, then replaces
 * the adapter's items with the matches. getView binds name, email and avatar, and keeps the
 * contact in the row's holder so that onClick can hand it to the listener.
 */
package ru.pelraro.calendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;

public class ContactAutocompleteAdapter extends ArrayAdapter<Contact> implements View.OnClickListener {
    private final List<Contact> mContacts;
    private final int mLayout;
    private final List<Contact> mSuggestions;
    private LayoutInflater mInflater;
    /**
     * The contact last bound by getView; used only during that call.
     */
    private Contact mContact;
    private final OnContactSelectListener mListener;

    public ContactAutocompleteAdapter(List<Contact> items, Context context, int resource, OnContactSelectListener listener) {
        super(context, resource, items);
        // own copy, since the adapter clears and refills the list it was given
        this.mContacts = new ArrayList<>(items);
        this.mLayout = resource;
        // Reused by every filter run; a copy is passed out as the result values. publishResults copies
        // its items into the adapter.
        this.mSuggestions = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            // The tag is the holder set in getView, which carries the contact last bound to this
            // row.
            final Holder holder = (Holder) view.getTag();
            mListener.onContactSelected(holder.contact);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(mLayout, null);
            holder.name = (RobotoTextView) convertView.findViewById(R.id.tv__brief_contact_name);
            holder.email = (RobotoTextView) convertView.findViewById(R.id.tv__brief_contact_email);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        mContact = getItem(position);
        holder.contact = mContact;
        holder.name.setText(mContact.getTargetNameString());
        holder.email.setText(mContact.getEmail());
        // Each row reports taps to onClick above.
        convertView.setOnClickListener(this);

        loadAvatar(convertView, mContact.getAvatar());
        return convertView;
    }

    private void loadAvatar(View convertView, String string) {
        AQuery aquery = new AQuery(convertView);
        // Loads with memory and file caching and falls back to no_ava_33.
        aquery.id(convertView.findViewById(R.id.iv__avatar_contact_autocomplete))
                .image(string, true, true, 0, R.drawable.no_ava_33);
    }

    @Override
    public Filter getFilter() {
        return CONTACT_FILTER;
    }

    private final Filter CONTACT_FILTER = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // The text placed in the field when a suggestion is chosen.
            return ((Contact) resultValue).getTargetNameString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            // Case-insensitive prefix match on the target name. For example, 'iv' keeps 'Ivan',
            // and an empty string keeps every contact.
            if (constraint != null) {
                mSuggestions.clear();
                for (Contact c : mContacts) {
                    if (c.getTargetNameString().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        mSuggestions.add(c);
                    }
                }
                filterResults = new FilterResults();
                // A copy, so the next run clearing mSuggestions cannot change results already
                // handed out.
                filterResults.values = new ArrayList<>(mSuggestions);
                filterResults.count = mSuggestions.size();
            } else {
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only a non-empty result replaces the items; a null constraint or a search with no
            // matches leaves the earlier suggestions shown.
            if (results != null && results.count > 0) {
                // to avoid cast warning
                @SuppressWarnings("unchecked")
                List<Contact> filteredList = (ArrayList<Contact>) results.values;
                // clear and add change the list given to the ArrayAdapter constructor, not
                // mContacts, so later searches still see every contact.
                clear();
                for (Contact c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };

    private static class Holder {
        RobotoTextView name;
        RobotoTextView email;
        Contact contact;
    }

    public interface OnContactSelectListener {
        void onContactSelected(Contact contact);
    }
}
