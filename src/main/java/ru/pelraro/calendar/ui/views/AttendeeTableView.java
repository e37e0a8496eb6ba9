/*
 * Edits the attendee list of an entry. Typed or autocompleted emails are split, validated and
 * turned into Attendee objects by the add listener, then shown as AttendeeView chips in a flow
 * layout below an autocomplete field. mAttendees is the model, and the flow layout's children
 * mirror it: setAttendees rebuilds every chip, each add appends one, and the remove methods drop
 * entries from both. Pressing Enter or picking a contact runs the same input path, hiding the
 * keyboard first when an activity is set.
 */
package ru.pelraro.calendar.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.server.HostSetting;
import ru.pelraro.calendar.R;
import ru.pelraro.calendar.adapter.ContactAutocompleteAdapter;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.BaseAttendee;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.library.ui.views.FlowLayout;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.ui.UIUtils;

public class AttendeeTableView extends LinearLayout implements View.OnKeyListener,
        AttendeeView.OnAttendeeClickListener, ContactAutocompleteAdapter.OnContactSelectListener {

    /**
     * Called for each new, valid, non-duplicate email; the returned Attendee is added to the list
     * and shown as a chip.
     */
    public interface OnAttendeeAddListener {
        Attendee onAttendeeAdd(String email);
    }

    public interface OnAttendeeRejectedListener {
        void onAttendeeRejected();
    }

    /**
     * Used as a set of separator characters, so both commas and spaces split the input.
     */
    private static final String MAIL_SEPARATORS = ", ";

    /**
     * Field initialisers run after the LinearLayout constructor, so getContext and getResources
     * already return values here and init can use them.
     */
    private Context mContext = getContext();

    private Resources mRes = getResources();

    private FlowLayout mFlAttendees;

    private AutoCompleteTextView mAutocomplete;

    private OnAttendeeAddListener mAttendeeAddListener;

    private OnClickListener mAttendeeClickListener;

    private AttendeeView.OnAttendeeActionClickListener mAttendeeActionListener;

    private Activity mActivity;

    private Paint mPaint;

    private int mBorderOffset;

    private int mAvatarActiveResId;

    private List<Attendee> mAttendees;
    
    private OnAttendeeRejectedListener mAttendeeRejectedListener;

    public AttendeeTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void requestFocusOnEditText() {
        mAutocomplete.requestFocusFromTouch();
        mAutocomplete.requestFocus();
        mAutocomplete.setSelection(0);
        mAutocomplete.setCursorVisible(true);
    }

    public void addAttendeesFromInput() {
        String[] mails = StringUtils.split(UIUtils.getText(mAutocomplete), MAIL_SEPARATORS);
        mAutocomplete.setText(null);

        for (String mail : mails) {
            // Duplicates are found by exact string comparison with existing emails. Each added
            // attendee enters mAttendees immediately, so a repeated email within the same input is
            // skipped too. An invalid token shows a toast and notifies the rejected listener, once
            // per invalid token, only when an activity is set.
            if (Validator.isEmail(mail)) {
                boolean isAttendeeDuplicate = false;

                if (!CollectionUtils.isEmpty(mAttendees)) {
                    for (Attendee att : mAttendees) {
                        if (att.getEmail().equals(mail)) {
                            isAttendeeDuplicate = true;
                            break;
                        }
                    }
                }

                if (!isAttendeeDuplicate && mAttendeeAddListener != null) {
                    Attendee att = mAttendeeAddListener.onAttendeeAdd(mail);
                    addAttendee(att);
                }
            } else if (mActivity != null) {
                mAutocomplete.requestFocus();
                if(mAttendeeRejectedListener != null) {
                    mAttendeeRejectedListener.onAttendeeRejected();
                }
                Toast.makeText(mActivity, mActivity.getString(R.string.err__email_format), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
        // The chosen email goes through the same validation and duplicate checks as typed input.
        mAutocomplete.setText(contact.getEmail());
        mAutocomplete.requestFocus();
        mAutocomplete.dismissDropDown();
        processAttendeeFromInput();
    }

    public void setAttendees(List<Attendee> attendees) {
        // A copy is kept, so later changes to the caller's list do not reach the model.
        this.mAttendees = new ArrayList<Attendee>(attendees);
        refreshAttendees();
    }

    public void setContacts(List<Contact> cons) {
        if (!CollectionUtils.isEmpty(cons)) {
            // A null or empty contact list leaves the current adapter in place.
            ContactAutocompleteAdapter adapter = new ContactAutocompleteAdapter(cons,
                    getContext(), R.layout.item__brief_contact,
                    this);

            mAutocomplete.setAdapter(adapter);
        }
    }

    public void clearSelections() {
        // Clears the active state on each AttendeeView child and skips any other kind of child.
        for (int i = 0; i < mFlAttendees.getChildCount(); i++) {
            final View v = mFlAttendees.getChildAt(i);
            if (v instanceof AttendeeView) {
                ((AttendeeView) v).setActive(false);
            }
        }
    }

    public void clearAttendees() {
        // Only the chips are removed; mAttendees is left as it is.
        mFlAttendees.removeAllViews();
    }

    public void setActiveAvatarResId(int resId) {
        this.mAvatarActiveResId = resId;
    }

    public void removeAttendee(AttendeeView view) {
        // Only the first attendee whose contact id equals the chip's id is dropped from the model.
        // The chip itself is then removed and the flow layout re-measured.
        for (Iterator<? extends BaseAttendee> iter = mAttendees.iterator(); iter.hasNext();) {
            BaseAttendee att = iter.next();

            if (att.getContactId().equals(view.getAttendeeId())) {
                iter.remove();
                break;
            }
        }

        if (mAttendees.size() == 0) {
            mFlAttendees.setVisibility(View.GONE);
        }

        mFlAttendees.removeView(view);
        mFlAttendees.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }

    public void removeAttendeesWithPermanentIds() {
        if (!CollectionUtils.isEmpty(mAttendees)) {
            for (Iterator<? extends BaseAttendee> iter = mAttendees.iterator(); iter.hasNext();) {
                BaseAttendee att = iter.next();

                // Entries and views are dropped when their id is non-empty and not an email.
                if (!StringUtils.isEmpty(att.getContactId()) && !Validator.isEmail(att.getContactId())) {
                    iter.remove();
                }
            }

            // After removeView, the next child shifts into index i, so i-- makes the loop check
            // it. With children [id 12, email], removing index 0 rewinds so the email chip, now at
            // 0, is checked.
            for (int i = 0; i < mFlAttendees.getChildCount(); i++) {
                final View v = mFlAttendees.getChildAt(i);
                if (v instanceof AttendeeView) {
                    String id = ((AttendeeView) v).getAttendeeId();

                    if (!StringUtils.isEmpty(id) && (!Validator.isEmail(id))) {
                        mFlAttendees.removeView(v);
                        i--;
                    }
                }
            }
            if (mAttendees.size() == 0) {
                mFlAttendees.setVisibility(View.GONE);
            }
        }
    }

    public void setAttendeeClickListener(OnClickListener listener) {
        this.mAttendeeClickListener = listener;
    }

    public void setOnAttendeeAddListener(OnAttendeeAddListener listener) {
        this.mAttendeeAddListener = listener;
    }

    public void setWeakActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Enables or disables this view, the field, the flow layout and each chip's inner views
     * together.
     */
    public void setViewEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mAutocomplete.setEnabled(enabled);
        mFlAttendees.setEnabled(enabled);
        setEnabledAttendeeViews(enabled);
    }

    /**
     * Returns the internal list itself, which is null before setAttendees or the first add.
     */
    public List<Attendee> getAttendees() {
        return mAttendees;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down is handled, so one Enter press adds once. Returning false leaves the event
        // to the field's own handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    processAttendeeFromInput();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onAttendeeClick(AttendeeView view) {
        // The toggled state is taken before clearSelections, which deactivates every chip
        // including this one. As a result, an active chip ends inactive, and an inactive one
        // becomes the only active chip.
        boolean isActive = !view.isActive();

        clearSelections();
        view.setActive(isActive);

        if (mAttendeeClickListener != null) {
            mAttendeeClickListener.onClick(view);
        }
    }

    public void setOnAttendeeActionClickListener(AttendeeView.OnAttendeeActionClickListener listener) {
        this.mAttendeeActionListener = listener;
    }
    
    public void setOnAttendeeRejectedListener(OnAttendeeRejectedListener l) {
        this.mAttendeeRejectedListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the divider across the view, mBorderOffset pixels above the bottom edge;
        // setWillNotDraw(false) in init lets this method run.
        if (getChildCount() != 0) {
            final Paint paint = mPaint;
            final int right = getRight();
            final int bottom = getHeight() - mBorderOffset;
            canvas.drawLine(0, bottom, right, bottom, paint);
        }

        super.onDraw(canvas);
    }

    private void addAttendee(Attendee att) {
        // Builds a new list instead of adding in place, so a list already returned by getAttendees
        // is not changed by later adds.
        List<Attendee> attLst = mAttendees != null ? new ArrayList<Attendee>(mAttendees)
                : new ArrayList<Attendee>();
        attLst.add(att);
        this.mAttendees = attLst;

        AttendeeView view = buildAttendeeView(att);
        addAttendee(view);
    }

    private void addAttendee(AttendeeView view) {
        mFlAttendees.setVisibility(View.VISIBLE);
        mFlAttendees.addView(view);
    }

    private void refreshAttendees() {
        clearAttendees();

        if (!CollectionUtils.isEmpty(mAttendees)) {
            mFlAttendees.setVisibility(View.VISIBLE);

            for (BaseAttendee att : mAttendees) {
                AttendeeView view = buildAttendeeView(att);
                addAttendee(view);
            }
        } else {
            mFlAttendees.setVisibility(View.GONE);
        }
    }

    private AttendeeView buildAttendeeView(BaseAttendee att) {
        AttendeeView view = new AttendeeView(getContext(), null);
        // Falls back to the email when the attendee has no name.
        if (StringUtils.isEmpty(att.getName())) {
            view.setName(att.getEmail());
        } else {
            view.setName(att.getName());
        }
        view.setAttendeeId(att.getContactId());
        view.setAvatarResId(mAvatarActiveResId);

        // The avatar address embeds the URI-encoded email. AQuery loads it with memory and file
        // caching and shows no_ava_33 as the fallback image.
        String avaUrl = HostSetting.apply(StringUtil.getFormattedString("https://avatars.example/pic?email=%s&width=48&height=48",
                Uri.encode(att.getEmail())));
        AQuery imageQuery = new AQuery(view);
        imageQuery.id(view.findViewById(R.id.iv__avatar_attendee))
                .image(avaUrl, true, true, 0, R.drawable.no_ava_33);

        view.setOnAttendeeClickListener(this);
        view.setOnAttendeeActionClickListener(mAttendeeActionListener);

        return view;
    }

    private void setEnabledAttendeeViews(boolean enabled) {
        if (mFlAttendees != null) {
            int size = mFlAttendees.getChildCount();

            for (int i = 0; i < size; i++) {
                AttendeeView childAt = (AttendeeView) mFlAttendees.getChildAt(i);

                if (childAt != null) {
                    childAt.setChildViewEnabled(enabled);
                }
            }
        }
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.attendee_table, this, true);

        // ViewGroups skip onDraw by default; this turns it on so the divider line is drawn.
        setWillNotDraw(false);

        mFlAttendees = (FlowLayout) findViewById(R.id.fl__attendees);

        mAutocomplete = (AutoCompleteTextView) findViewById(R.id.autocomplete__email_attendee);
        mAutocomplete.setOnKeyListener(this);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(mRes.getColor(R.color.txt_divider));
        mPaint.setStrokeWidth(mRes.getDimensionPixelSize(R.dimen.height_divider));

        mBorderOffset = mRes.getDimensionPixelOffset(R.dimen.border_offset);
    }

    private void processAttendeeFromInput() {
        // Hiding the keyboard needs the activity, but the input is processed either way.
        if (mActivity != null) {
            OSSystemHelper.hideKeyboard(mActivity);
        }

        addAttendeesFromInput();
    }
}
