/*
 * Backs a list of mail-service logo buttons, one row per configured service plus one extra
 * position past the end for OTHER. Service rows are inflated as image buttons with two tags: the
 * service enum as the plain tag and a string under auth_service_tag_key. getItem answers for the
 * extra position, but getView does not build it. The chooser callback is only stored and handed
 * out.
 */
package ru.pelraro.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.EmailServiceChooserCallback;
import ru.pelraro.auth.EmailServiceResources;

public class EmailServicesAdapter extends BaseAdapter {
    private final List<EmailServiceResources.MailServiceResources> mServices;
    private final EmailServiceChooserCallback mServiceChooserCallback;

    public EmailServicesAdapter(List<EmailServiceResources.MailServiceResources> services,
            EmailServiceChooserCallback serviceChooserCallback) {
        mServices = services;
        mServiceChooserCallback = serviceChooserCallback;
    }

    @Override
    public int getCount() {
        // One more than the service list, for the OTHER slot, so an empty list still gives a count
        // of 1.
        return mServices.size() + 1;
    }

    @Override
    public EmailServiceResources.MailServiceResources getItem(int position) {
        // Index size maps to OTHER. With 3 services, positions 0–2 return list entries and 3
        // returns OTHER, while larger indexes reach List.get and throw.
        return position == mServices.size() ? EmailServiceResources.MailServiceResources.OTHER : mServices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // At the OTHER position nothing is built and the given convertView is returned untouched.
        if (position != mServices.size()) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A fresh view is inflated on every call, so recycled views are never reused.
            convertView = inflater.inflate(R.layout.email_service_image_button, parent, false);
            // Only the first row gets the top-button background, and the others keep whatever the
            // layout sets.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.btn_light_top);
            }
            ((ImageView) convertView).setImageResource(mServices.get(position).getLogoResourceId());
            // The plain tag holds the enum and the keyed tag set next holds a string, so neither
            // overwrites the other.
            convertView.setTag(mServices.get(position));
            setItemViewTag(mServices.get(position), convertView);
        }
        return convertView;
    }

    EmailServiceChooserCallback getServiceChooserCallback() {
        return mServiceChooserCallback;
    }

    /**
     * Maps each service to its string resource under the keyed tag, and any value not listed gets
     * the dummy string.
     */
    private void setItemViewTag(EmailServiceResources.MailServiceResources service, View v) {
        switch (service) {
            case MAILRU:
                v.setTag(R.id.auth_service_tag_key, v.getContext().getString(R.string.tag_auth_mailru));
                break;
            case MYCOM:
                v.setTag(R.id.auth_service_tag_key, v.getContext().getString(R.string.tag_auth_mycom));
                break;
            case GOOGLE:
                v.setTag(R.id.auth_service_tag_key, v.getContext().getString(R.string.tag_auth_google));
                break;
            case OUTLOOK:
                v.setTag(R.id.auth_service_tag_key, v.getContext().getString(R.string.tag_auth_outlook));
                break;
            case HOTMAIL:
                v.setTag(R.id.auth_service_tag_key, v.getContext().getString(R.string.tag_auth_hotmail));
                break;
            case YAHOO:
                v.setTag(R.id.auth_service_tag_key, v.getContext().getString(R.string.tag_auth_yahoo));
                break;
            case OTHER:
                v.setTag(R.id.auth_service_tag_key, v.getContext().getString(R.string.tag_auth_other_services));
                break;
            default:
                v.setTag(R.id.auth_service_tag_key, v.getContext().getString(R.string.tag_auth_dummy));
                break;
        }
    }
}
