/*
 * Lets the user create or edit a calendar: its name, description and color, plus attendees who
 * each get read-only or read-write access. On create it loads the calendar by uid, taken from the
 * intent or the saved state. It then fills the form and attendee table and enables or disables the
 * widgets from the calendar's access. A loader reads the colors table and paints the color radio
 * buttons. mAttendees is the list that typing, the address-book result, the access popup and
 * removal all edit, kept in step with the AttendeeTableView. Saving returns a task name and uid to
 * the caller.
 */
package ru.pelraro.calendar.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Color;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.TableColor;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.library.ui.actionbar.ActionBar;
import ru.pelraro.calendar.ui.views.AccessPopup;
import ru.pelraro.calendar.ui.views.AttendeeTableView;
import ru.pelraro.calendar.ui.views.AttendeeView;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.OfflineEntityHolder;
import ru.pelraro.calendar.utils.ui.DialogHelper;
import ru.pelraro.calendar.utils.ui.UIUtils;

public class CalendarActivity extends BaseActivity implements
        View.OnClickListener,
        PopupWindow.OnDismissListener,
        AttendeeTableView.OnAttendeeAddListener,
        RadioGroup.OnCheckedChangeListener,
        AttendeeView.OnAttendeeActionClickListener,
        AttendeeTableView.OnAttendeeRejectedListener,
        DateTimeUtil.OnDayChangeListener,
        LoaderManager.LoaderCallbacks<List<Color>> {

    /**
     * Keys for the saved-state bundle; EXTRA_ATTENDEES also names the contact-id list read back
     * from the address-book result in onActivityResult.
     */
    static final String EXTRA_ATTENDEES = "attendees";

    static final String EXTRA_COLOR = "color";

    static final String EXTRA_UID = "uid";

    static final String EXTRA_CONTACTS = "contacts";

    private AttendeeTableView mAttendeeLayout;

    private ImageView mAttendeeIv;

    private ActionBar mActionBar;

    private RadioGroup mRgColors;

    private EditText mEtCalendarName;

    private EditText mEtDescription;

    private ImageView mIbCustomColor;

    private Calendar mCalendar;

    /**
     * Chosen color id: set by setColor, kept across recreation and written to the calendar on
     * save; stays 1 if no color is ever picked or matched.
     */
    private int mColorId = 1;

    /**
     * True when mColorId came from saved state, so initRadioGroupColors keeps it instead of taking
     * the calendar's stored color.
     */
    private boolean mColorRestored;

    /**
     * Address-book rows, read from the database only on a fresh start and otherwise restored from
     * the bundle; used to map attendee emails to contact ids.
     */
    private ArrayList<Contact> mContacts;

    /**
     * Attendees that are saved with the calendar; the contact id is the key used to match entries
     * with AttendeeView ids for access changes and removal.
     */
    private ArrayList<Attendee> mAttendees;

    /**
     * Null until processAccess reads the calendar's access; null or any value other than READ_ONLY
     * leaves the form editable.
     */
    private Attendee.Access mAccess;

    private String mUid;

    /**
     * Set when an attendee's action is tapped; the popup's view, edit and delete clicks act on
     * this attendee.
     */
    private AttendeeView mSelectedAttendee;

    private LinearLayout mLlCustomColor;

    private FrameLayout mAttendeeFrameLayout;

    private AccessPopup mAccessPopup;

    /**
     * Filled in onStart from the stored UserSession when empty; used as owner of a new calendar
     * and to check self-removal from a shared one.
     */
    private String mUserEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_settings);

        // Created before any attendee callback can fire, so onAttendeeAdd always has a list to
        // append to.
        mAttendees = new ArrayList<Attendee>();

        initUi();
        // Fresh start: uid comes from the intent and contacts, attendees and access are all read
        // from the database and the calendar.
        if (savedInstanceState == null) {
            mUid = getIntent().getStringExtra("biz.cactussoft.mail.calendar.extras.UID");
            loadInitData(mUid);
            loadContacts();
            processAttendees();
            processAccess();
        } else {
            // Recreation: the calendar is loaded again by uid, but contacts, color and attendees
            // come from the bundle.
            mUid = savedInstanceState.getString(EXTRA_UID);
            loadInitData(mUid);

            mColorId = savedInstanceState.getInt(EXTRA_COLOR);
            mColorRestored = true;
            mContacts = savedInstanceState.getParcelableArrayList(EXTRA_CONTACTS);

            mAttendees = savedInstanceState.getParcelableArrayList(EXTRA_ATTENDEES);
            // For a new calendar the restored attendees are shown directly; for an existing one
            // processAttendees replaces mAttendees with the calendar's own list.
            if (mCalendar == null) {
                if (!CollectionUtils.isEmpty(mAttendees)) {
                    initAttendeeIds();
                    mAttendeeLayout.setAttendees(mAttendees);
                }
            } else {
                processAttendees();
            }
            processAccess();
        }
        // Loader 1003 reads colors off the main thread; forceLoad is what starts it, since a bare
        // AsyncTaskLoader does not begin loading on its own.
        getSupportLoaderManager().initLoader(1003, null, this).forceLoad();
        setOnDayChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The email is read once per instance; later starts keep the first value.
        if (TextUtils.isEmpty(mUserEmail)) {
            UserSession restore = UserSession.restore(this);
            mUserEmail = restore.getEmail();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the Flurry analytics session for this activity.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_UID, mUid);
        outState.putParcelableArrayList(EXTRA_CONTACTS, mContacts);
        // Merges attendees shown in the table into mAttendees before saving, so ones the view
        // holds but the list lacks survive recreation.
        copyAttendees(mAttendeeLayout.getAttendees());
        outState.putParcelableArrayList(EXTRA_ATTENDEES, mAttendees);
        outState.putInt(EXTRA_COLOR, mColorId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The day-changed flag is checked for any request and result code, even a cancelled one.
        if (data != null) {
            boolean isDayChanged = data.getBooleanExtra("biz.cactussoft.mail.calendar.extras.DAY_CHANGED", false);
            if (isDayChanged) {
                onDayChanged();
            }
        }
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    // address book result
                    case 1003:
                        if (data != null) {
                            final List<String> ids = data.getStringArrayListExtra(EXTRA_ATTENDEES);
                            if (ids != null) {
                                displayContacts(ids);
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib__actionbar_main_left:
                closeActivity(RESULT_CANCELED, null);
                break;
            // Text still in the attendee input is turned into attendees and merged into mAttendees
            // before the calendar is built from that list.
            case R.id.ib__actionbar_main_right:
                mAttendeeLayout.addAttendeesFromInput();
                copyAttendees(mAttendeeLayout.getAttendees());
                buildCalendar();
                break;
            // Commits typed attendees first, so selectContacts sees them when it builds the
            // preselected id list.
            case R.id.iv__add_contact:
                mAttendeeLayout.addAttendeesFromInput();
                selectContacts();
                break;
            case R.id.ll__color_custom:
                selectColor();
                break;
            // Shows the cursor again after onAttendeeRejected hid it.
            case R.id.et__calendar_description:
                mEtDescription.setCursorVisible(true);
                break;
            // Popup radio buttons change the selected attendee's access in mAttendees.
            case R.id.rb__view:
                setAttendeeStatus(mSelectedAttendee.getAttendeeId(), Attendee.Access.READ_ONLY);
                break;
            case R.id.rb__edit:
                setAttendeeStatus(mSelectedAttendee.getAttendeeId(), Attendee.Access.READ_WRITE);
                break;
            case R.id.btn__delete_attendee:
                removeAttendee(mSelectedAttendee);
                mAccessPopup.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public Attendee onAttendeeAdd(String mail) {
        OSSystemHelper.hideKeyboard(this);
        final Attendee att = buildAttendee(mail);
        mAttendees.add(att);
        useAccess();
        return att;
    }

    @Override
    public void onDismiss() {
        mAttendeeLayout.clearSelections();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getCheckedRadioButtonId() != -1) {
            int radioButtonID = group.getCheckedRadioButtonId();
            View radioButton = group.findViewById(radioButtonID);
            // Only a pressed button counts, so programmatic checks do not change the color;
            // clearCheck in setColor gives id -1 and is skipped earlier.
            if (radioButton.isPressed()) {
                Object tag = radioButton.getTag();
                if (tag instanceof Color) {
                    setColor((Color) tag);
                }
            }
        }
    }

    @Override
    public void onAttendeeActionClick(AttendeeView view) {
        mSelectedAttendee = view;
        showAccessPopup(view.findViewById(R.id.iv__avatar_attendee));
    }

    @Override
    public void onAttendeeRejected() {
        mEtDescription.clearFocus();
        mEtDescription.setCursorVisible(false);

        mAttendeeLayout.requestFocusFromTouch();
        mAttendeeLayout.requestFocus();
        mAttendeeLayout.requestFocusOnEditText();
    }

    @Override
    public void onDayChanged() {
        isDayChanged = true;
    }

    @Override
    public void onBackPressed() {
        // When the day has not changed, default back handling runs; closeActivity with
        // RESULT_CANCELED runs either way.
        if (!isDayChanged) {
            super.onBackPressed();
        }
        closeActivity(RESULT_CANCELED, null);
    }

    private Attendee buildAttendee(String mail) {
        Attendee att = new Attendee();
        att.setEmail(mail);
        // The email is compared in full, ignoring case. Only the
        // first row returned is used.
        List<Contact> contacts = CursorParser.getContacts(mDatabase.query("SELECT * FROM addressBook WHERE email = ? COLLATE NOCASE", new String[] {
                mail }));
        att.setAccess(Attendee.Access.READ_ONLY.getAccess());
        att.setStatus(ru.pelraro.calendar.enums.Status.NEEDS_ACTION.getStatus());
        if (!CollectionUtils.isEmpty(contacts)) {
            Contact contact = contacts.get(0);
            att.setName(contact.getName());
            att.setContactId(contact.getId());
        } else {
            att.setName(mail);

            att.setContactId(mail);
        }
        return att;
    }

    private void loadInitData(String uid) {
        // An empty uid leaves mCalendar null, which the rest of the code treats as a new calendar.
        if (!TextUtils.isEmpty(uid)) {
            mCalendar = (Calendar) EntityUtil.getBaseEntityByUid(uid, Entities.CALENDAR, true);
            Container.getsInstance().addEntity(mCalendar);
        }
    }

    private void setAttendeeStatus(String contactId, Attendee.Access status) {
        // Only the first attendee with a matching contact id is changed; with no match nothing
        // changes.
        for (Attendee att : mAttendees) {
            if (att.getContactId().equals(contactId)) {
                att.setAccess(status.getAccess());
                break;
            }
        }
    }

    private void removeAttendee(AttendeeView selectedAttendee) {
        // Removes the view, then the first list entry whose contact id equals the view's attendee
        // id.
        mAttendeeLayout.removeAttendee(selectedAttendee);
        for (int i = 0; i < mAttendees.size(); i++) {
            Attendee att = mAttendees.get(i);
            if (att.getContactId().equals(selectedAttendee.getAttendeeId())) {
                mAttendees.remove(i);
                break;
            }
        }
    }

    private void buildCalendar() {
        Calendar calendar = this.mCalendar;
        // New calendars get a numeric uid from the current time; if UidContainer holds a
        // replacement for that uid, the replacement is used.
        if (mCalendar != null && Validator.isNumber(mCalendar.getUid())) {
            String replacedUid = UidContainer.getInstance(mDatabase).getReplacedUid(mCalendar.getUid());
            if (!TextUtils.isEmpty(replacedUid)) {
                calendar.setUid(replacedUid);
            }
        }
        Intent intent = new Intent();
        // Only possible for an existing shared calendar, so calendar is non-null here; only the
        // uid and the remove task are returned.
        if (removedSelfFromSharedCal()) {
            intent.putExtra("biz.cactussoft.mail.calendar.extras.TASK", Task.REMOVE_CALENDAR.toString());
            intent.putExtra("biz.cactussoft.mail.calendar.extras.UID", calendar.getUid());
        } else {
            final Task task;
            // No calendar yet: a private, enabled, owner-visible calendar with full access, the
            // local timezone, a time-based uid and the user as owner is posted.
            if (calendar == null) {
                calendar = new Calendar();
                mAccess = Attendee.Access.FULL_ACCESS;
                calendar.setAccess(Attendee.Access.FULL_ACCESS.getAccess());
                calendar.setCategory(Calendar.Category.PRIVATE.name());
                calendar.setTz(DateTimeUtil.getLocaleTimezoneId());
                calendar.setUid(String.valueOf(System.currentTimeMillis()));
                calendar.setEnabled(true);
                calendar.setVisibility(Calendar.Visibility.OWNER.name());
                calendar.setOwner(mUserEmail);
                task = Task.POST_CALENDAR;
            } else if (Validator.isNumber(calendar.getUid())) {
                task = Task.POST_CALENDAR;

            } else {
                task = Task.PUT_CALENDAR;

            }
            calendar.setAttendees(mAttendees);
            calendar.setSummary(UIUtils.getText(mEtCalendarName));
            calendar.setDescription(UIUtils.getText(mEtDescription));
            calendar.setColor(mColorId);
            // Update time is stored in seconds, not milliseconds.
            calendar.setUpdated(System.currentTimeMillis() / 1000);
            Container.getsInstance().addEntity(calendar);
            intent.putExtra("biz.cactussoft.mail.calendar.extras.TASK", task.toString());
            intent.putExtra("biz.cactussoft.mail.calendar.extras.UID", calendar.getUid());
        }

        // The result is set before the calendar is handed to OfflineEntityHolder; the hand-off
        // still runs afterwards in this call.
        closeActivity(RESULT_OK, intent);

        OfflineEntityHolder.getInstance().addEntity(calendar);
    }

    /**
     * True only for an existing calendar whose category is SHARED, ignoring case, when no attendee
     * email equals the user's email exactly, case included. A shared calendar whose attendees lack
     * the user yields true.
     */
    private boolean removedSelfFromSharedCal() {
        boolean removed = false;
        if (mCalendar != null && mCalendar.getCategory().equalsIgnoreCase(Calendar.Category.SHARED.name())) {
            removed = true;
            for (Attendee att : mAttendees) {
                if (att.getEmail().equals(mUserEmail)) {
                    removed = false;
                    break;
                }
            }
        }
        return removed;
    }

    private void selectContacts() {
        Intent intent = new Intent(getApplicationContext(), AddressBookActivity.class);
        if (!CollectionUtils.isEmpty(mAttendees)) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Attendee attendee : mAttendees) {
                final String id = attendee.getContactId();
                // Only address-book ids are preselected; attendees keyed by their email are left
                // out.
                if (!StringUtils.isEmpty(id) && !Validator.isEmail(id)) {
                    ids.add(attendee.getContactId());
                }
            }
            intent.putStringArrayListExtra("biz.cactussoft.mail.calendar.extras.SELECTED_CONTACT_IDS", ids);
        }
        // Request code 1003 is the one onActivityResult handles.
        startActivityForResult(intent, 1003);
    }

    private void selectColor() {
        final String[] from = new String[] { TableColor.COLUMN_COLOR_ID.getColumnName() };
        final int[] to = new int[] { R.id.iv__color };
        final Cursor cursorColors = mDatabase.getCursorByTable("colors");

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_color, cursorColors, from, to);
        // The binder ignores columnIndex and builds a Color from the whole current row, tagging
        // the view so a click can read it back.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                final Color color = new Color(cursor);
                final Drawable drawable = UIUtils.getRoundCornerRectangle(getResources(), color);
                ((ImageView) view).setImageDrawable(drawable);
                view.setTag(color);
                return true;
            }
        });
        GridView grid = (GridView) LayoutInflater.from(this).inflate(R.layout.colors_grid, null);
        grid.setAdapter(adapter);
        AlertDialog.Builder builder = DialogHelper.createBuilder(this);
        final AlertDialog dialog = builder.create();
        // The colors cursor lives as long as the dialog and is closed when it is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cursorColors.close();
            }
        });
        dialog.setView(grid, 0, 0, 0, 0);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Any tile click dismisses the dialog; the color is applied only when the tag is a
                // Color.
                final Object tag = view.getTag();
                if (tag instanceof Color) {
                    setColor((Color) tag);
                }
            }
        });
        dialog.show();
    }

    private void setColor(Color color) {
        if (color != null) {
            mColorId = color.getId();
            Drawable colorDraw = UIUtils.getRoundCornerRectangle(getResources(), color);
            // Clears the radio check and shows the color in the custom swatch, so after any pick,
            // radio tap included, no radio button stays checked.
            mRgColors.clearCheck();
            mIbCustomColor.setImageDrawable(colorDraw);
        }
    }

    private void displayContacts(List<String> contactIds) {
        // Drops every address-book attendee from view and list, keeping ones keyed by email; i--
        // revisits the index after each removal. Re-chosen contacts are rebuilt with READ_ONLY
        // access.
        mAttendeeLayout.removeAttendeesWithPermanentIds();
        for (int i = 0; i < mAttendees.size(); i++) {
            final String id = mAttendees.get(i).getContactId();
            if (!StringUtils.isEmpty(id) && !Validator.isEmail(id)) {
                mAttendees.remove(i);
                i--;
            }
        }
        List<Contact> contacts = new ArrayList<Contact>();
        // Each returned id is looked up by contactId; an id with no row adds nothing.
        for (String id : contactIds) {
            final Cursor cursorContacts = mDatabase.query("SELECT * FROM addressBook WHERE contactId = ?", new String[] { id });
            contacts.addAll(CursorParser.getContacts(cursorContacts));
        }
        for (Contact c : contacts) {
            Attendee att = new Attendee();
            att.setEmail(c.getEmail());
            att.setContactId(c.getId());
            String name = c.getName();
            // Display name falls back from name to nick to email.
            if (TextUtils.isEmpty(name)) {
                name = c.getNick();
            }
            if (TextUtils.isEmpty(name)) {
                name = c.getEmail();
            }
            att.setName(name);
            att.setAccess(Attendee.Access.READ_ONLY.getAccess());
            att.setStatus(ru.pelraro.calendar.enums.Status.NEEDS_ACTION.getStatus());
            mAttendees.add(att);
        }
        mAttendeeLayout.setAttendees(mAttendees);
    }

    /**
     * The right action button is not wired here; processAccess adds it only when editing is
     * allowed.
     */
    private void initUi() {
        mRgColors = (RadioGroup) findViewById(R.id.rg__colors);
        mRgColors.setOnCheckedChangeListener(this);

        mIbCustomColor = (ImageView) findViewById(R.id.ib__color_custom);
        mEtCalendarName = (EditText) findViewById(R.id.et__calendar_name);
        mAttendeeLayout = (AttendeeTableView) findViewById(R.id.atv__attendees);
        mAttendeeLayout.setAttendeeClickListener(this);
        mAttendeeLayout.setActiveAvatarResId(R.drawable.avatar_settings);
        mAttendeeLayout.setOnAttendeeAddListener(this);
        mAttendeeLayout.setOnAttendeeRejectedListener(this);
        mAttendeeLayout.setWeakActivity(this);
        mAttendeeLayout.setOnAttendeeActionClickListener(this);
        mAttendeeFrameLayout = (FrameLayout) mAttendeeLayout.findViewById(R.id.fl__add_contact);
        mAttendeeFrameLayout.setOnClickListener(this);
        mAttendeeIv = (ImageView) mAttendeeLayout.findViewById(R.id.iv__add_contact);
        mAttendeeIv.setOnClickListener(this);
        mEtDescription = (EditText) findViewById(R.id.et__calendar_description);
        mEtDescription.setOnClickListener(this);
        mLlCustomColor = (LinearLayout) findViewById(R.id.ll__color_custom);
        mLlCustomColor.setOnClickListener(this);
        mActionBar = (ActionBar) findViewById(R.id.actionbar);
        mActionBar.setTitle(R.string.title__edit_calendar);
        mActionBar.setMainLeftClickListener(this, R.drawable.ic_up, true);
    }

    /**
     * Attendees lacking a contact id get their email, then the id of the first contact with an
     * exactly equal email, if any.
     */
    private void initAttendeeIds() {
        if (!CollectionUtils.isEmpty(mAttendees)) {
            for (Attendee attendee : mAttendees) {
                if (StringUtils.isEmpty(attendee.getContactId())) {
                    attendee.setContactId(attendee.getEmail());
                    if (!CollectionUtils.isEmpty(mContacts)) {
                        for (Contact contact : mContacts) {
                            if (contact.getEmail().equals(attendee.getEmail())) {
                                attendee.setContactId(contact.getId());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void processAttendees() {
        mAttendeeLayout.setContacts(mContacts);
        if (mCalendar != null) {
            mEtCalendarName.setText(mCalendar.getSummary());
            mEtDescription.setText(mCalendar.getDescription());

            // The calendar's attendee list becomes mAttendees itself, declined attendees removed.
            mAttendees = mCalendar.getAttendees();
            filterAttendees();
            if (!CollectionUtils.isEmpty(mAttendees)) {
                initAttendeeIds();
                mAttendeeLayout.setAttendees(mAttendees);
            }
        }
    }

    private void filterAttendees() {
        if (mAttendees != null) {
            for (int i = 0; i < mAttendees.size(); i++) {
                final Attendee attendee = mAttendees.get(i);
                if (ru.pelraro.calendar.enums.Status.DECLINED.name().equalsIgnoreCase(attendee.getStatus())) {
                    // remove(i--) steps back so the element shifted into index i is checked next;
                    // two declined in a row are both removed.
                    mAttendees.remove(i--);
                }
            }
        }
    }

    private void loadContacts() {
        // The parser's list is cast to ArrayList so it can go into the bundle as a parcelable
        // list.
        mContacts = (ArrayList<Contact>) CursorParser.getContacts(mDatabase.getCursorByTable("addressBook"));
    }

    private void initRadioGroupColors(List<Color> colors) {
        if (colors != null) {
            // Paints only as many buttons as there are colors and children; with 8 buttons and 12
            // colors, buttons 0 to 7 get colors 0 to 7.
            final int count = Math.min(mRgColors.getChildCount(), colors.size());
            for (int i = 0; i < count; i++) {
                final View view = mRgColors.getChildAt(i);
                final Color color = colors.get(i);
                UIUtils.setBackgroundDrawable(view, UIUtils.getRoundCornerRectangle(getResources(), color));
                view.setTag(color);
            }
            int colorId = mColorId;
            // An existing calendar's color wins over mColorId, unless mColorId was restored from saved state.
            // If no color has that id, nothing is selected and mColorId keeps its value.
            if (mCalendar != null && !mColorRestored) {
                colorId = mCalendar.getColor();
            }
            for (Color color : colors) {
                if (color.getId() == colorId) {
                    setColor(color);
                    break;
                }
            }
        }
    }

    private void processAccess() {
        // A calendar with empty access, or no calendar, leaves mAccess unchanged, null at first.
        if (mCalendar != null) {
            if (!TextUtils.isEmpty(mCalendar.getAccess())) {
                mAccess = Attendee.Access.fromString(mCalendar.getAccess());
            }
        }
        useAccess();
        // The done button is added unless access is READ_ONLY, so a new calendar is saveable.
        if (!Attendee.Access.READ_ONLY.equals(mAccess)) {
            mActionBar.setMainRightClickListener(this, R.drawable.ic_ab_done, true);
        }
    }

    private void useAccess() {
        // Null and every access other than READ_ONLY enable the same widgets.
        if (mAccess == null) {
            useAccessFull();
        } else if (Attendee.Access.READ_ONLY.equals(mAccess)) {
            useAccessReadOnly();
        } else {
            useAccessFull();
        }
    }

    private void useAccessReadOnly() {
        mRgColors.setEnabled(false);
        setEnableRadioButtons(false);
        mIbCustomColor.setEnabled(false);
        mEtCalendarName.setEnabled(false);
        mAttendeeLayout.setEnabled(false);
        mEtDescription.setEnabled(false);
        mLlCustomColor.setEnabled(false);
        mAttendeeFrameLayout.setEnabled(false);
        mAttendeeLayout.setViewEnabled(false);
        mAttendeeIv.setEnabled(false);
    }

    private void useAccessFull() {
        mRgColors.setEnabled(true);
        setEnableRadioButtons(true);
        mIbCustomColor.setEnabled(true);
        mEtCalendarName.setEnabled(true);
        mAttendeeLayout.setEnabled(true);
        mEtDescription.setEnabled(true);
        mLlCustomColor.setEnabled(true);
        mAttendeeFrameLayout.setEnabled(true);
        mAttendeeLayout.setViewEnabled(true);
        mAttendeeIv.setEnabled(true);
    }

    private void setEnableRadioButtons(boolean enabled) {
        for (int i = 0; i < mRgColors.getChildCount(); i++) {
            mRgColors.getChildAt(i).setEnabled(enabled);
        }
    }

    private void copyAttendees(List<Attendee> list) {
        // Adds only attendees not already in mAttendees by equals, keeping order; an empty or null
        // list changes nothing.
        if (!CollectionUtils.isEmpty(list)) {
            if (mAttendees == null) {
                mAttendees = new ArrayList<Attendee>();
            }
            for (Attendee attendee : list) {
                if (!mAttendees.contains(attendee)) {
                    mAttendees.add(attendee);
                }
            }
        }
    }

    private void showAccessPopup(View parentView) {
        // A new popup is made for each tap; its dismissal calls onDismiss, which clears table
        // selections.
        mAccessPopup = new AccessPopup(this, R.layout.popup);
        mAccessPopup.show(parentView);
        RadioButton rbEdit = (RadioButton) mAccessPopup.getView().findViewById(R.id.rb__edit);
        RadioButton rbView = (RadioButton) mAccessPopup.getView().findViewById(R.id.rb__view);

        rbEdit.setOnClickListener(this);
        rbView.setOnClickListener(this);

        mAccessPopup.getView().findViewById(R.id.btn__delete_attendee).setOnClickListener(this);
        // Defaults to view when the selected attendee is not in mAttendees; any access other than
        // READ_ONLY checks edit.
        String access = Attendee.Access.READ_ONLY.getAccess();
        for (Attendee att : mAttendees) {
            if (att.getContactId().equals(mSelectedAttendee.getAttendeeId())) {
                access = att.getAccess();
                break;
            }
        }
        if (access.equals(Attendee.Access.READ_ONLY.getAccess())) {
            rbView.setChecked(true);
        } else {
            rbEdit.setChecked(true);
        }
        mAccessPopup.setOnDismissListener(this);
    }

    @Override
    public Loader<List<Color>> onCreateLoader(int id, Bundle bundle) {
        // Runs off the main thread; onLoadFinished paints the result into the radio group.
        return new AsyncTaskLoader<List<Color>>(this) {
            @Override
            public List<Color> loadInBackground() {
                final Cursor cursor = mDatabase.getCursorByTable("colors");
                return CursorParser.getColors(cursor);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Color>> listLoader, List<Color> colors) {
        initRadioGroupColors(colors);
    }

    @Override
    public void onLoaderReset(Loader<List<Color>> listLoader) {

    }

}
