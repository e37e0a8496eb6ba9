/*
 * Limits the wrapped service list to the rows that fit, turns the last shown row into an "other
 * mail" text button, and gives every row a click listener. The listener reads the service enum
 * from the clicked view's plain tag and passes it, with the row position, to the chooser callback.
 * The fitting count is set at construction and can be replaced later through
 * refreshAvailableServicesCount.
 */
package ru.pelraro.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.EmailServiceResources;

public class EmailServicesAdapterWrapper extends AuthAdapterWrapper {
    /**
     * Not final, because refreshAvailableServicesCount replaces it after each measure.
     */
    private int mAvailableServicesCount;
    private final int mMaxServicesCount;

    public EmailServicesAdapterWrapper(ListAdapter wrapped, int availableServicesCount, int maxServicesCount) {
        super(wrapped);
        mAvailableServicesCount = availableServicesCount;
        mMaxServicesCount = maxServicesCount;
    }

    @Override
    public int getCount() {
        // At most the maximum, and no more rows than fit. If the available count is 0 or larger
        // than the wrapped count, the wrapped rows are shown up to the maximum. Example: wrapped
        // 7, max 6, available 4 gives 4; available 0 or 8 gives 6.
        return getWrappedAdapter().getCount() >= mAvailableServicesCount && mAvailableServicesCount != 0 ?
                mAvailableServicesCount >= mMaxServicesCount ? mMaxServicesCount : mAvailableServicesCount
                : getWrappedAdapter().getCount() >= mMaxServicesCount ? mMaxServicesCount : getWrappedAdapter().getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The last counted row is always the OTHER button, whatever the wrapped adapter holds
        // there. With a count of 4, rows 0–2 come from the wrapped adapter and row 3 is OTHER.
        if (position == getCount() - 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.email_service_button,
                    parent, false);
            TextView tvService = (TextView) view;
            tvService.setText(R.string.other_mail);
            view.setTag(EmailServiceResources.MailServiceResources.OTHER);
            view.setTag(R.id.auth_service_tag_key, parent.getContext().getString(R.string.tag_auth_other_services));
        } else {
            view = getWrappedAdapter().getView(position, convertView, parent);
        }
        // A new listener is attached each time a row is served, so it carries the position of the
        // latest bind.
        view.setOnClickListener(new ServiceItemClickListener(position));
        return view;
    }

    public void refreshAvailableServicesCount(int newCount) {
        // Only stores the value, so the list is not redrawn until notifyDataSetChanged is called.
        mAvailableServicesCount = newCount;
    }

    private class ServiceItemClickListener implements View.OnClickListener {
        private final int mPosition;

        public ServiceItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // The cast needs every row's plain tag to be a MailServiceResources, and it fails if a
            // wrapped row is tagged with anything else.
            EmailServiceResources.MailServiceResources mailResources = (EmailServiceResources.MailServiceResources) v.getTag();
            getServiceChooserCallback().onServiceClick(mailResources, getPosition());
        }

        private int getPosition() {
            return mPosition;
        }
    }
}
