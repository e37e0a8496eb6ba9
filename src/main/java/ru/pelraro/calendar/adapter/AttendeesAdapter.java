/*
 * Shows a mixed list of attendees and text lines in one list. getView checks each item's type and
 * reuses the recycled row only when its tag holds the holder for that type; otherwise it inflates
 * the matching layout. It then hands off to bindAttendee or bindText. Attendee rows load an avatar
 * by email and show a mark for accepted status. Text rows are styled either as a header or as body
 * text with tappable web links, using sizes, paddings and a color read from resources once in the
 * constructor.
 */
package ru.pelraro.calendar.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.util.List;

import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.server.HostSetting;
import ru.pelraro.calendar.R;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.ValuableString;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.library.ui.views.RobotoTextView;
import ru.pelraro.calendar.utils.StringUtil;

public class AttendeesAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Pixel sizes and a color read once from resources; the text binders apply them to every text
     * row.
     */
    private final int mDescriptionPaddingSide;
    private final int mDescriptionTextSize;
    private final int mDescriptionPaddingTop;
    private final int mLableAttendeesTextSize;
    private final int mLableAttendeesColor;

    /**
     * Each element must be an Attendee or a ValuableString, or getView throws.
     */
    private List<?> mItems;
    /**
     * Replaced on each attendee bind and used only within that call.
     */
    private AQuery mAquery;

    public AttendeesAdapter(final Context context, List<?> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
        Resources res = context.getResources();
        mDescriptionPaddingSide = res.getDimensionPixelSize(R.dimen.padding_side_descrition_preview_entity);
        mDescriptionPaddingTop = res.getDimensionPixelSize(R.dimen.padding_top_descrition_preview_entity);
        mDescriptionTextSize = res.getDimensionPixelSize(R.dimen.text_size_descrition_preview_entity);
        mLableAttendeesTextSize = res.getDimensionPixelSize(R.dimen.text_size_lable_attendees_preview_entity);
        mLableAttendeesColor = res.getColor(R.color.blog_agenda_title);
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero rows.
        return CollectionUtils.isEmpty(mItems) ? 0 : mItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return CollectionUtils.isEmpty(mItems) ? null : mItems.get(position);
    }

    @Override
    public long getItemId(final int id) {
        return id;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Object item = getItem(position);

        final boolean isAttendee = item instanceof Attendee;
        final boolean isText = item instanceof ValuableString;

        // Any other type is rejected before a view is built.
        if (!(isAttendee || isText)) {
            throw new IllegalStateException("Adapter works only with 'Attendee' and 'ValueableString'!");
        }

        ImageViewHolder imageHolder = null;
        TextViewHolder textHolder = null;

        View retView = convertView;
        // A recycled row may have been built for the other kind of item. Its tag is checked, and a
        // mismatched row is replaced by a newly inflated one of the right kind.
        if (retView != null) {
            final Object holder = retView.getTag();
            if (isAttendee) {
                if (holder instanceof ImageViewHolder) {
                    imageHolder = (ImageViewHolder) holder;
                } else {
                    Pair<View, ImageViewHolder> pair = instantiateImageViewHolder();
                    retView = pair.first;
                    imageHolder = pair.second;
                    retView.setTag(imageHolder);
                }
            } else {
                if (holder instanceof TextViewHolder) {
                    textHolder = (TextViewHolder) holder;
                } else {
                    Pair<View, TextViewHolder> pair = instantiateTextViewHolder();
                    retView = pair.first;
                    textHolder = pair.second;
                    retView.setTag(textHolder);
                }
            }
        } else {
            // With no row to reuse, the layout for this item's kind is inflated and tagged with
            // its holder.
            if (isAttendee) {
                Pair<View, ImageViewHolder> pair = instantiateImageViewHolder();
                retView = pair.first;
                imageHolder = pair.second;
                retView.setTag(imageHolder);

            } else {
                Pair<View, TextViewHolder> pair = instantiateTextViewHolder();
                retView = pair.first;
                textHolder = pair.second;
                retView.setTag(textHolder);
            }
        }

        if (item instanceof Attendee) {
            bindAttendee((Attendee) item, imageHolder);
        } else {
            bindText((ValuableString) item, textHolder);
        }

        return retView;
    }

    private Pair<View, ImageViewHolder> instantiateImageViewHolder() {
        // Returns the view and its holder together, so getView can tag and return the one and bind
        // through the other.
        final View view = mInflater.inflate(R.layout.item_attendee, null);
        final ImageViewHolder holder = new ImageViewHolder();
        holder.ava = (ImageView) view.findViewById(R.id.iv__avatar);
        holder.status = (ImageView) view.findViewById(R.id.iv__attendee_status);
        holder.name = (RobotoTextView) view.findViewById(R.id.tv__attendee_name);
        holder.email = (RobotoTextView) view.findViewById(R.id.tv__attendee_mail);
        return new Pair<>(view, holder);
    }

    private Pair<View, TextViewHolder> instantiateTextViewHolder() {
        final View view = mInflater.inflate(R.layout.item_list_text, null);
        final TextViewHolder holder = new TextViewHolder();
        holder.text = (RobotoTextView) view.findViewById(R.id.item_list_text_tv);
        return new Pair<>(view, holder);
    }

    private void bindAttendee(Attendee attendee, ImageViewHolder holder) {
        // Trimmed once; the same value is URL-encoded into the avatar request and shown under the
        // name.
        final String email = attendee.getEmail().trim();
        mAquery = new AQuery(holder.ava);
        // Builds the avatar address for a 48 by 48 picture, passes it through HostSetting.apply,
        // and falls back to no_ava_33 when nothing loads.
        mAquery.id(holder.ava).image(HostSetting.apply(StringUtil.getFormattedString(
                "https://avatars.example/pic?email=%s&width=48&height=48",
                Uri.encode(email))), false, true, 0, R.drawable.no_ava_33, null, 0, 1.0f);

        final String status = attendee.getStatus();

        // The status mark shows only for ACCEPTED; any other value removes it with GONE.
        if (Status.ACCEPTED.getStatus().equals(status)) {
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        holder.name.setText(attendee.getName());
        holder.email.setText(email);
    }

    private void bindText(ValuableString valuableString, TextViewHolder holder) {
        // The value decides the style. Both branches set text, size, color, typeface and padding,
        // because the text view may be recycled from a row of the other style.
        switch (valuableString.getValue()) {
            case DEFAULT_TEXT: {
                bindDefaultText(valuableString.getString(), holder);
                break;
            }
            case HEADER: {
                bindHeaderText(valuableString.getString(), holder);
                break;
            }
            default:
                break;
        }
    }

    private void bindHeaderText(String text, TextViewHolder holder) {
        // The size came from getDimensionPixelSize, so it is applied in pixels.
        holder.text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mLableAttendeesTextSize);
        holder.text.setTextColor(mLableAttendeesColor);

        holder.text.setText(text);
        holder.text.setTypeface(3);

        holder.text.setPadding(mDescriptionPaddingSide, mDescriptionPaddingTop, mDescriptionPaddingSide, 0);
    }

    private void bindDefaultText(String text, TextViewHolder holder) {
        // The string is parsed as HTML first, and web addresses in the result then become links.
        // The movement method makes those links respond to taps.
        holder.text.setText(Html.fromHtml(text));
        Linkify.addLinks(holder.text, Linkify.WEB_URLS);
        holder.text.setMovementMethod(LinkMovementMethod.getInstance());
        holder.text.setTextColor(Color.BLACK);
        holder.text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mDescriptionTextSize);
        holder.text.setTypeface(12);

        holder.text.setPadding(mDescriptionPaddingSide, mDescriptionPaddingTop, mDescriptionPaddingSide, 0);
    }

    private final static class TextViewHolder {
        RobotoTextView text;
    }

    private final static class ImageViewHolder {
        ImageView ava;
        ImageView status;
        RobotoTextView name;
        RobotoTextView email;
    }
}
