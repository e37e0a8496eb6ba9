/*
 * Runs the form that creates a new calendar event or edits a stored one, then turns the form into
 * an Event. onCreateView binds the views in initUi, fills them in initData from the fragment
 * arguments (an existing event's uid, an add bundle with init data, a start time in millis, or
 * defaults), and then enables or disables the inputs by calendar access in useAccess. Recurrence,
 * reminders and contacts are edited in separate activities started for results 1004, 1006 and
 * 1003, which onActivityResult folds back into the fields. The host activity must implement four
 * listener interfaces, checked in onAttach. buildEvent reads the form state and returns the Event;
 * isDateChanged and isRecurrenceChanged report edits against the loaded values.
 */
package ru.pelraro.calendar.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.AddressBookActivity;
import ru.pelraro.calendar.activity.RecurrenceActivity;
import ru.pelraro.calendar.activity.RemindersActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.dialog.SelectCalendarDialog;
import ru.pelraro.calendar.entities.Attendee;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Contact;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.EventInitData;
import ru.pelraro.calendar.entities.Recurrence;
import ru.pelraro.calendar.entities.Reminder;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.Role;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.library.ui.views.RobotoButton;
import ru.pelraro.calendar.library.ui.views.RobotoCheckedTextView;
import ru.pelraro.calendar.listeners.OnActionbarNeedDoneListener;
import ru.pelraro.calendar.listeners.OnEntityRemoveListener;
import ru.pelraro.calendar.ui.views.AttendeeTableView;
import ru.pelraro.calendar.ui.views.AttendeeView;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.RobotoSpanHelper;
import ru.pelraro.calendar.utils.SelectDateHelper;
import ru.pelraro.calendar.utils.SpanHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.container.UidContainer;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.calendar.utils.ui.DialogHelper;
import ru.pelraro.calendar.utils.ui.UIUtils;

/**
 * One fragment instance is the handler for view clicks, date and time picker dismissal, calendar
 * dialog dismissal, error dialog buttons and the attendee table's add, remove and reject
 * callbacks, so onClick and onDismiss dispatch on the view id or the overload.
 */
public class AddEventFragment extends Fragment implements
								PopupWindow.OnDismissListener,
								DialogInterface.OnDismissListener, View.OnClickListener,
								AttendeeTableView.OnAttendeeAddListener, DialogInterface.OnClickListener,
								AttendeeView.OnAttendeeActionClickListener,
								AttendeeTableView.OnAttendeeRejectedListener {

	/**
	 * Called on the host when the uid argument names no stored event and is not numeric (see
	 * initDataWithArguments).
	 */
	public interface OnNotExistEntityListener {
		public void onEntityNotExisted();
	}

	private Resources mRes;

	private Activity mActivity;

	/**
	 * Notified from onActivityResult whenever a returned intent carries the day-changed flag,
	 * whatever the result code.
	 */
	private DateTimeUtil.OnDayChangeListener mDayChangeListener;

	private EditText mEtLocation;
	private TextView mSummaryEt;
	private EditText mEtDescription;
	private TextView mTvCalendarName;
	private ImageView mIvCalendarColor;
	private TextView mDateStartTv;
	private TextView mDateEndTv;
	private TextView mTimeStartTv;
	private TextView mTimeEndTv;
	private TextView mTvStartHint;

	private RobotoCheckedTextView mFullDayCh;
	private RobotoCheckedTextView mRecurrenceChTv;
	private RobotoCheckedTextView mRemindersChTv;

	private TextView mTvRecurrenceSummary;
	private TextView mTvRemindersSummary;

	private AttendeeTableView mAttendeeLayout;
	private FrameLayout mAttendeeFrameLayout;

	private RelativeLayout mRlCalendarSelector;

	/**
	 * Becomes true once the end date is tapped. After that, picking a start date no longer moves
	 * the end date along with it, because onClick uses the picker overload that gets only the
	 * start calendar.
	 */
	private boolean mIsEndDateOrTimeEdited;

	/**
	 * Non-empty only when an existing event is edited. buildEvent reuses it as the event uid, and
	 * for a new event it makes a uid from the current millis.
	 */
	private String mEventUid;

	private View mViewRoot;

	/**
	 * The calendar the event goes into. refreshSelectedCalendar may swap it for a replaced uid,
	 * and buildEvent saves it as the last used calendar.
	 */
	private String mSelectedCalendarUid;

	/**
	 * Joins the reminder type label and its offset text with one space, for each line of the
	 * reminders summary.
	 */
	private static final String REMINDER_TEXT_PATTERN = "%s %s";

	/**
	 * These hold the values loaded from the arguments until initData copies them into the views.
	 * mFullday also follows the full-day toggle in onClick.
	 */
	private boolean mFullday;
	private String mSummary;
	private String mLocation;
	private String mDescription;
	/**
	 * Null means the event does not repeat. refreshRecurrence unchecks the repeat box and hides
	 * the summary in that case.
	 */
	private Recurrence mReccurence;

	/**
	 * May be null. A result from the reminders screen replaces the whole list, and buildEvent
	 * attaches it only while the reminders box is checked.
	 */
	private List<Reminder> mReminders;
	/**
	 * The same list object is handed to the attendee table in initData and setContacts. Adds,
	 * removals and the list passed to buildEvent all go through this reference.
	 */
	private List<Attendee> mAttendees = new ArrayList<Attendee>();

	/**
	 * The date and time pickers get these calendars and change them in place. For a full-day event
	 * the end holds the last shown day, not the exclusive end that is stored.
	 */
	private Calendar mStartCalendar;
	private Calendar mEndCalendar;

	/**
	 * Snapshot for isDateChanged, taken in initData only when isEventExist is true.
	 */
	private Calendar mInitialDateStart;
	private Calendar mInitialDateEnd;
	private boolean mInitialFullday;

	private CalendarDatabase mDatabase;
	/**
	 * Shared singleton. initDataByUid adds the loaded event to it, and initAccessEvent reads the
	 * event's calendar from it.
	 */
	private final Container mContainer = Container.getsInstance();

	private OnEntityRemoveListener mRemoveListener;
	private OnActionbarNeedDoneListener mDoneNeedListener;
	private OnNotExistEntityListener mNotExistListener;

	/**
	 * Month names from resources, passed to every date-to-text call so the date views use the same
	 * wording.
	 */
	private String[] mMonthCases;

	private List<Contact> mContacts;

	/**
	 * Stays null unless an existing event's calendar is found with a non-empty access value.
	 * useAccess does nothing while it is null.
	 */
	private Attendee.Access mAccess;
	/**
	 * True only when the uid argument names a stored event. It gates the date snapshot and the
	 * contact ids preselected in the address book.
	 */
	private boolean isEventExist = false;
	/**
	 * Set before a date or time picker opens and cleared in onDismiss(), so a second tap cannot
	 * open another picker over the first.
	 */
	private boolean isDialogOpened;
	/**
	 * Only ever set to true, by checkChangingRecurrence while buildEvent runs for an existing
	 * event.
	 */
	private boolean mWasRecurrenceChanged;

	/**
	 * Clears focus and then requests it again from touch and normally, so the summary field ends
	 * up focused when the fragment resumes.
	 */
	private final Runnable mFocusSummaryRun = new Runnable() {

		@Override
		public void run() {
			mSummaryEt.clearFocus();
			mSummaryEt.requestFocusFromTouch();
			mSummaryEt.requestFocus();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRes = getResources();
		// Both must be ready before onCreateView, because initData and the helpers it calls read
		// mRes and mDatabase.
		mDatabase = CalendarApplication.openDatabase();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary view exists only after onCreateView has run initUi. Posting runs the focus
		// change on the view's queue once onResume has returned.
		if (mSummaryEt != null) mSummaryEt.post(mFocusSummaryRun);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each of the four checks throws ClassCastException naming the activity class at the first
		// interface the host lacks, so a host must implement all four before the fragment can
		// attach.
		mActivity = getActivity();
		String name = mActivity.getClass().getName();
		if (!(mActivity instanceof OnEntityRemoveListener)) throw new ClassCastException(
				StringUtil.getFormattedString("Activity [%s] must implement OnEntityRemoveListener", name));
		else this.mRemoveListener = (OnEntityRemoveListener)mActivity;

		if (!(mActivity instanceof OnActionbarNeedDoneListener)) throw new ClassCastException(
				StringUtil.getFormattedString("Activity [%s] must implement OnActionbarNeedDoneListener", name));
		else this.mDoneNeedListener = (OnActionbarNeedDoneListener)mActivity;

		if (!(mActivity instanceof OnNotExistEntityListener)) throw new ClassCastException(
				StringUtil.getFormattedString("Activity [%s] must implement OnNotExistEntityListener", name));
		else this.mNotExistListener = (OnNotExistEntityListener)mActivity;

		if (!(mActivity instanceof DateTimeUtil.OnDayChangeListener)) throw new ClassCastException(
				StringUtil.getFormattedString("Activity [%s] must implement mDayChangeListener", name));
		else this.mDayChangeListener = (DateTimeUtil.OnDayChangeListener) mActivity;
	}

	@Override
	public void onDetach() {
		// Drops the activity and listener references. notifyDoneNeeded checks its listener for
		// null, so it does nothing after detach.
		mActivity = null;
		mRemoveListener = null;
		mDoneNeedListener = null;
		mNotExistListener = null;
		mDayChangeListener = null;
		super.onDetach();
	}
	
	/**
	 * Meaningful only after buildEvent has run for an existing event, because that is where the
	 * flag is set.
	 */
	public boolean isRecurrenceChanged() {
		return mWasRecurrenceChanged;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters. initUi must bind the views before initData writes into them, and
		// useAccess must follow initData because mAccess is set while the event loads.
		mViewRoot = inflater.inflate(R.layout.add_event, container, false);
		FlurryWorker.sendEvent(FlurryEvent.VIEW_FULL_EVENT_ADD);
		mMonthCases = this.getResources().getStringArray(R.array.months_case);
		initUi();
		initData();
		useAccess();
		// For an edited event the full-day layout is applied once more after access is set, so the
		// time views and date formats match the stored full-day flag.
		if (!TextUtils.isEmpty(mEventUid)) processFulldayRequest(mFullday);
		return mViewRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// The day-changed flag is checked for any returned data, including a canceled result,
			// before the result code is looked at.
			boolean isDayChanged = data.getBooleanExtra("biz.cactussoft.mail.calendar.extras.DAY_CHANGED", false);
			if (isDayChanged) mDayChangeListener.onDayChanged();
		}

		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			// Result from the recurrence screen. The Recurrence is rebuilt from the extras with
			// the count kept as a string, so the result must carry valid mode and period names for
			// valueOf.
			case 1004:
				List<Integer> selectedDays = data.getIntegerArrayListExtra("biz.cactussoft.mail.calendar.extras.REPEAT_ITEMS");
				int count = data.getIntExtra("biz.cactussoft.mail.calendar.extras.REPEAT_COUNT", 0);
				long time = data.getLongExtra("biz.cactussoft.mail.calendar.extras.REPEAT_DATE", 0L);
				Recurrence.RepeatMode mode = Recurrence.RepeatMode.valueOf(data.getStringExtra("biz.cactussoft.mail.calendar.extras.REPEAT_MODE"));
				Recurrence.Freq freq = Recurrence.Freq.valueOf(data.getStringExtra("biz.cactussoft.mail.calendar.extras.REPEAT_PERIOD"));
				mReccurence = new Recurrence(freq, selectedDays, String.valueOf(count),
						        			  mode, time);
				refreshRecurrence();
				break;

			// Result from the address book. The picked contact ids replace the attendees chosen
			// from contacts before, while typed e-mail attendees stay (see setContacts).
			case 1003:
				List<String> contactIds = data.getStringArrayListExtra("attendees");
				setContacts(contactIds);
				break;

			// Result from the reminders screen. It carries three lists read by the same index, so
			// the offset and unit lists must be at least as long as the type list. If any list is
			// missing, the old reminders are kept and only the summary is refreshed.
			case 1006:
				List<String> remindersTypes = data.getStringArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_TYPE");
				List<Integer> remindersOffsets = data.getIntegerArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_OFFSET");
				List<String> offsetUnits = data.getStringArrayListExtra("biz.cactussoft.mail.calendar.extras.REMINDER_OFFSET_UNITS");

				if (remindersOffsets != null && remindersTypes != null && offsetUnits != null) {
					mReminders = new ArrayList<Reminder>();
					for (int i = 0; i < remindersTypes.size(); i++) {
						Reminder reminder = new Reminder();
						reminder.setType(remindersTypes.get(i));
						reminder.setInterval(remindersOffsets.get(i));
						reminder.setUnit(offsetUnits.get(i));
						mReminders.add(reminder);
					}

				}
				refreshReminders();
				break;

			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// On cancel, an empty summary means nothing was chosen before, so the box that was
			// ticked to open the screen is unticked again. For example, ticking repeat on an event
			// with no recurrence and then canceling leaves repeat off.
			if (requestCode == 1004) {
				if (UIUtils.getText(mTvRecurrenceSummary).length() == 0) {
					mRecurrenceChTv.setChecked(false);
					refreshRecurrence();
				}
			} else if (requestCode == 1006) {
				if (UIUtils.getText(mTvRemindersSummary).length() == 0) {
					mRemindersChTv.setChecked(false);
					refreshReminders();
				}
			}
		}
	}

	/**
	 * Builds an event from the current state of the form.
	 *
	 * @return the built event
	 */
	public Event buildEvent() {
		// An address still typed in the attendee input is committed first, so it is in mAttendees
		// before the list is copied into the event.
		mAttendeeLayout.addAttendeesFromInput();
		Event event = new Event();

		// A new event gets a millis-based uid and the device locale's timezone. An edited event
		// keeps its stored timezone, and its stored recurrence is compared with the form to set
		// mWasRecurrenceChanged.
		if (TextUtils.isEmpty(mEventUid)) {
			event.setUid(String.valueOf(System.currentTimeMillis()));
			event.setTz(DateTimeUtil.getLocaleTimezoneId());
		} else {
			event.setUid(mEventUid);
			Event temp = (Event) EntityUtil.getBaseEntityByUid(mEventUid, Entities.EVENT, false);
			if (temp != null) {
				event.setTz(temp.getTz());
				checkChangingRecurrence(temp.getRecurrence());
			}
		}
		event.setSummary(UIUtils.getText(mSummaryEt));

		String format;
		// Full-day events are written as a bare date. Timed events are written with time and zone
		// offset.
		if (mFullDayCh.isChecked()) format = "yyyy-MM-dd";
		else format = "yyyy-MM-dd'T'HH:mm:ssZZ";
		if (isEventCalendarChanged()) {
			FlurryWorker.sendEvent(FlurryEvent.FULL_FORM_CALENDAR_CHANGED);
		}
		event.setCalendar(mSelectedCalendarUid);

		event.setTemporary(Boolean.FALSE);
		event.setDateStartString(DateTimeUtil.formatDate(mStartCalendar, format));

		// Full-day events are stored with an exclusive end, midnight of the day after the last
		// shown day. For example, a form reading 10 to 12 stores start on the 10th and end at
		// 00:00 on the 13th. initDataByUid undoes this by subtracting one day. The shift is
		// made on a copy, so the form's end calendar keeps the shown value.
		Calendar endCalendar = (Calendar) mEndCalendar.clone();
		if (mFullDayCh.isChecked()) {
			DateTimeUtil.resetTime(endCalendar);
			endCalendar.add(Calendar.DAY_OF_MONTH, 1);
			// This resets the form's own start calendar, not a copy, so the start time in the form
			// becomes midnight once a full-day event is built.
			DateTimeUtil.resetTime(mStartCalendar);
			String dateString = DateTimeUtil.formatDate(endCalendar, format);
			event.setDateEndString(dateString);
		}
		else event.setDateEndString(DateTimeUtil.formatDate(endCalendar, format));

		// The millis pair comes from the same calendars as the strings, and for full-day events
		// the end is the shifted copy.
		event.setDateStartLong(mStartCalendar.getTimeInMillis());
		event.setDateEndLong(endCalendar.getTimeInMillis());

		event.setLocation(UIUtils.getText(mEtLocation));
		event.setDescription(UIUtils.getText(mEtDescription));
		event.setFullday(mFullDayCh.isChecked());
		if (mFullDayCh.isChecked()) {
			FlurryWorker.sendEvent(FlurryEvent.EVENTS_FULL_DAY_CREATED);
		}

		event.setAttendees(mAttendees);
		if (!CollectionUtils.isEmpty(mAttendees)) {
			FlurryWorker.sendEvent(FlurryEvent.EVENTS_HARED_CREATED);
		}

		// Reminders and recurrence go into the event only while their boxes are checked.
		// Unchecking drops them even though mReminders and mReccurence still hold values.
		if (mRemindersChTv.isChecked()) {
			FlurryWorker.sendEvent(FlurryEvent.REMINDERS_CREATED);
			event.setReminders(mReminders);
		}

		if (mRecurrenceChTv.isChecked()) {
			FlurryWorker.sendEvent(FlurryEvent.EVENTS_REPEATING_CREATED);
			event.setRecurrence(mReccurence);
		}

		// The updated stamp is stored in whole seconds, not millis.
		event.setUpdated(System.currentTimeMillis() / 1000L);

		// Stores the chosen calendar under the Last_calendar preference key. A null uid leaves the
		// saved value as it was.
		if (mSelectedCalendarUid != null) PrefUtil.getInstance(mActivity)
		.saveString("Last_calendar", mSelectedCalendarUid);

		EntityUtil.processDuration(event);

		// Only timed events get offsets from the start of their day, computed from the formatted
		// start and end strings in the event's timezone.
		if (!event.isFullday()) {
			event.setMillisFromStartDay(DateTimeUtil.getStartInMillisFromStartDay(event.getDateStartString(),
					                    event.getTz()));
			event.setMillisFromDayDateEnd(DateTimeUtil.getStartInMillisFromStartDay(event.getDateEndString(),
					                      event.getTz()));
		}
		return event;
	}

	public boolean isDateChanged() {
		// Start and end are each compared by date and by time. The initial values are
		// recorded only for events that already exist (see initData).
		return !DateTimeUtil.isDateEqual(mInitialDateStart, mStartCalendar) ||
			   !DateTimeUtil.isTimeEqual(mInitialDateStart, mStartCalendar) ||
			   !DateTimeUtil.isDateEqual(mInitialDateEnd, mEndCalendar) ||
			   !DateTimeUtil.isTimeEqual(mInitialDateEnd, mEndCalendar) ||
			   mInitialFullday != mFullDayCh.isChecked();
	}

	@Override
	public void onClick(View v) {
		// Dispatches every click by view id. The date, time and calendar views, the check boxes,
		// the summaries, the remove button and the add-contact frame all route here.
		switch (v.getId()) {
		case R.id.tv__event_start_date:
			// The isDialogOpened guard lets only one picker open at a time. Before the end is
			// edited, the two-calendar overload keeps the end in step with the new start;
			// afterwards only the start changes. The last argument is the same
			// full-day-or-landscape flag used for the date text.
			if (!isDialogOpened) {
				notifyDialogOpened();
				// Clears the attendee selection and disables the date, time and calendar views.
				// onDismiss() enables them again and clears the dialog flag.
				mAttendeeLayout.clearSelections();
				disableButtons();
				if (mIsEndDateOrTimeEdited) SelectDateHelper.showDialogAndSetDate(mActivity,
						mStartCalendar,
						mDateStartTv, this, mFullDayCh.isChecked()
						|| getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
				else SelectDateHelper.showDialogAndSetDate(mActivity, mStartCalendar, mEndCalendar,
						mDateStartTv, mDateEndTv, this, mFullDayCh.isChecked()
						|| getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			}
			break;

		case R.id.tv__event_start_time:
			if (!isDialogOpened) {
				notifyDialogOpened();
				mAttendeeLayout.clearSelections();
				disableButtons();
				SelectDateHelper.showDialogAndSetTime(mActivity,
						mStartCalendar, mEndCalendar, mTimeStartTv, mTimeEndTv, this);
			}
			break;

		case R.id.tv__event_end_date:
				// Marks the end as edited and resets any red error color from indicateWrongField.
				// This runs even when a picker is already open.
				mIsEndDateOrTimeEdited = true;
				useTextViewDefaultColor(mDateEndTv);
				useTextViewDefaultColor(mTimeEndTv);
			if (!isDialogOpened) {
				notifyDialogOpened();
				mAttendeeLayout.clearSelections();
				disableButtons();
				SelectDateHelper.showDialogAndSetDate(mActivity,
						mEndCalendar, mDateEndTv, this, mFullDayCh.isChecked());
			}
			break;

		case R.id.tv__event_end_time:
			// Resets the error color on both end views, but unlike the end date it does not set
			// mIsEndDateOrTimeEdited.
			useTextViewDefaultColor(mTimeEndTv);
			useTextViewDefaultColor(mDateEndTv);
			if (!isDialogOpened) {
				notifyDialogOpened();
				mAttendeeLayout.clearSelections();
				disableButtons();
				SelectDateHelper.showDialogAndSetTime(mActivity,
						mEndCalendar, mTimeEndTv, this);
			}
			break;

		case R.id.chtv__event_full_day:
			mAttendeeLayout.clearSelections();
			mAttendeeLayout.addAttendeesFromInput();

			// The check box is flipped by hand from its current state. processFulldayRequest then
			// hides or shows the time views and reformats the dates.
			mFullday = !mFullDayCh.isChecked();
			mFullDayCh.setChecked(mFullday);

			processFulldayRequest(mFullday);
			break;

		case R.id.chtv__event_repeat:
			mAttendeeLayout.clearSelections();
			mAttendeeLayout.addAttendeesFromInput();

			// The box is flipped on every click, but the recurrence screen opens or the summary
			// hides only for a real press (isPressed). refreshRecurrence sets the box through
			// setChecked rather than a click.
			boolean isChecked = !mRecurrenceChTv.isChecked();
			mRecurrenceChTv.setChecked(isChecked);
			if (v.isPressed()) {
				if (isChecked) {
					mTvRecurrenceSummary.setVisibility(View.VISIBLE);
					selectRecurrence();
				} else mTvRecurrenceSummary.setVisibility(View.GONE);
			}
			break;

		case R.id.tv__repeat_summary:
			mAttendeeLayout.clearSelections();
			mAttendeeLayout.addAttendeesFromInput();
			selectRecurrence();
			break;

		case R.id.chtv__event_reminders:
			mAttendeeLayout.clearSelections();
			mAttendeeLayout.addAttendeesFromInput();

			// Same pattern as repeat: the box flips, and only a real press opens the reminders
			// screen or hides the summary.
			isChecked = !mRemindersChTv.isChecked();
			mRemindersChTv.setChecked(isChecked);
			if (v.isPressed()) {
				if (isChecked) {
					mTvRemindersSummary.setVisibility(View.VISIBLE);
					selectReminders();
				} else mTvRemindersSummary.setVisibility(View.GONE);
			}
			break;

		case R.id.tv__reminders_summary:
			mAttendeeLayout.clearSelections();
			mAttendeeLayout.addAttendeesFromInput();
			selectReminders();
			break;

		case R.id.rl__calendar_selector:
			mAttendeeLayout.clearSelections();
			openCalendarSelectionDialog();
			break;

		case R.id.et__event_description:
			// The cursor is shown on tap and hidden again in onAttendeeRejected.
			mEtDescription.setCursorVisible(true);
			break;

		case R.id.btn__remove_event:
			// Removal is left to the host with the current uid. The button is shown only for
			// existing events with access other than read-only (see useAccess).
			mRemoveListener.onEventRemove(mEventUid);
			break;

		case R.id.fl__add_contact:
			mAttendeeLayout.clearSelections();
			mAttendeeLayout.addAttendeesFromInput();
			selectContactsFromAdressbook();
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mActivity.setResult(Activity.RESULT_CANCELED);
		mActivity.finish();
	}

	@Override
	public Attendee onAttendeeAdd(String mail) {
		OSSystemHelper.hideKeyboard(mActivity);
		Attendee att = buildAttendee(mail);
		mAttendees.add(att);
		return att;
	}

	@Override
	public void onDismiss() {
		enableButtons();
		notifyDialogClosed();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		enableButtons();
	}

	@Override
	public void onAttendeeActionClick(AttendeeView view) {
		// The attendee leaves the data list by contact id first and then the table view.
		removeAttendee(view.getAttendeeId());
		mAttendeeLayout.removeAttendee(view);
	}

	@Override
	public void onAttendeeRejected() {
		// The description loses focus and cursor, and focus moves to the attendee table's text
		// input.
		mEtDescription.clearFocus();
		mEtDescription.setCursorVisible(false);
		mAttendeeLayout.requestFocusFromTouch();
		mAttendeeLayout.requestFocus();
		mAttendeeLayout.requestFocusOnEditText();
	}

	/**
	 * Only the end date id is handled. It colors both end views red, and the next tap on the end
	 * date or time sets them back to black.
	 */
	public void indicateWrongField(int viewId) {
		switch (viewId) {
		case R.id.tv__event_end_date:
			mDateEndTv.setTextColor(Color.RED);
			mTimeEndTv.setTextColor(Color.RED);
			break;

		default:
			break;
		}
	}

	///
	/// Private API
	///

	private void initData() {
		// Arguments are required. Without them the fragment throws instead of showing an empty
		// form.
		Bundle bundle = getArguments();
		if (bundle == null) {
			throw new IllegalStateException("Bundle cannot be null!");
		}

		boolean isUidData = bundle.containsKey("biz.cactussoft.mail.calendar.extras.UID");
		// Either an event uid or an add bundle sends loading through initDataWithArguments. Any
		// other arguments give a default new event.
		boolean isCreateData = bundle.containsKey("biz.cactussoft.mail.calendar.bundle.EVENT_ADD");

		if (isUidData || isCreateData) initDataWithArguments();
		else initDataDefaults();

		// Missing dates fall back to the next half hour with a 30 minute length. The initial
		// values that isDateChanged compares against are recorded only for an event found in
		// storage.
		if (mStartCalendar == null) mStartCalendar = DateTimeUtil.getTimeRoundHalfhour();
		if (mEndCalendar == null) {
			mEndCalendar = (Calendar) mStartCalendar.clone();
			mEndCalendar.add(Calendar.MINUTE, 30);
		}
		if (isEventExist) {
			mInitialDateStart = (Calendar) mStartCalendar.clone();
			mInitialDateEnd = (Calendar) mEndCalendar.clone();
			mInitialFullday = mFullday;
		}

		// Contacts must be loaded before initAttendeeIds, which matches attendees without a
		// contact id against them.
		loadContacts();
		initAttendeeIds();

	    // The table gets the same list object that buildEvent later reads.
	    mAttendeeLayout.setAttendees(mAttendees);
	    mAttendeeLayout.setContacts(mContacts);
		mSummaryEt.setText(mSummary);
		mFullDayCh.setChecked(mFullday);
		mEtLocation.setText(mLocation);
		mEtDescription.setText(mDescription);
		if (mEndCalendar != null) {
			setValidEventEndDate();
			mTimeEndTv.setText(DateTimeUtil.formatDate(mEndCalendar, "HH:mm"));
		}
		if (mStartCalendar != null) {
			mDateStartTv.setText(DateTimeUtil.getDayStringByFormat(
					mStartCalendar, mFullDayCh.isChecked()
							|| getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
					mMonthCases));
			mTimeStartTv.setText(DateTimeUtil.formatDate(mStartCalendar, "HH:mm"));
		}
		// The calendar, recurrence and reminder views are refreshed from the loaded fields, and
		// then the full-day layout is applied to the start and end dates.
		refreshSelectedCalendar();
		refreshRecurrence();
		refreshReminders();
		processFulldayRequest(mFullday);
	}

	/**
	 * A new event with no arguments gets the done button, a start at the next rounded half hour, a
	 * 30-minute length and the last used calendar.
	 */
	private void initDataDefaults() {
		notifyDoneNeeded();
		mStartCalendar = DateTimeUtil.getTimeRoundHalfhour();
		mEndCalendar = (Calendar) mStartCalendar.clone();
		mEndCalendar.add(Calendar.MINUTE, 30);
		mSelectedCalendarUid = EntityUtil.getLastCalendar(mActivity, mDatabase);
	}

	private void initDataByUid(String uid) {
		// The last argument is false here, as in buildEvent, and true in isEventCalendarChanged.
		BaseEntity entity = EntityUtil.getBaseEntityByUid(uid, Entities.EVENT, false);
		if (entity != null) {
			Event event = (Event)entity;
			// The loaded event is put in the shared container so code reading it from there sees
			// this event.
			mContainer.addEntity(event);
			mSelectedCalendarUid = event.getCalendar();
			mSummary = event.getSummary();
			mFullday = event.isFullday();
			mLocation = event.getLocation();
			mDescription = event.getDescription();
			mStartCalendar = DateTimeUtil.getCalendar();
			mStartCalendar.setTimeInMillis(event.getDateStartLong());
			mEndCalendar = DateTimeUtil.getCalendar();
			mEndCalendar.setTimeInMillis(event.getDateEndLong());
			// Undoes the exclusive end that buildEvent stores. For example, a stored end of 00:00
			// on the 13th shows as the 12th, and both times are reset to midnight.
			if (event.isFullday()) {
				DateTimeUtil.resetTime(mStartCalendar);
				DateTimeUtil.resetTime(mEndCalendar);
				mEndCalendar.add(Calendar.DAY_OF_MONTH, -1);
			}

			mReccurence = event.getRecurrence();
			mReminders = event.getReminders();
			if (event.getAttendees() != null) {
				// The attendees are copied into a new ArrayList, so adds and removals in the form
				// do not change the event's own list. The Attendee objects themselves are shared.
				mAttendees = new ArrayList<Attendee>(event.getAttendees());
			}
			initAccessEvent(event.getCalendar());
		} else {
			// A uid that was reported to exist but cannot be loaded is sent to the crash reporter,
			// and an error dialog closes the activity when its button is pressed.
			String err = StringUtil.getFormattedString("Event not found. Uid : [%s]", uid);
			CalendarApplication.CrashReporter.sendException(
			new IllegalMonitorStateException(err));
			DialogHelper.showErrorDialog(getActivity(), mRes.getString(R.string.err__internal),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					mActivity.finish();
				}
			});
		}
	}

	private void initDataWithArguments() {
		Bundle arg = getArguments();
		// The branches run in this order: a start time in millis makes a new 30-minute event at
		// that instant in the last used calendar; otherwise a uid loads the stored event;
		// otherwise the add bundle fills in its init data.
		String millisString = arg.getString("biz.cactussoft.mail.calendar.extras.TIME_IN_MILLIS");
		if (!TextUtils.isEmpty(millisString)) {
			mStartCalendar = DateTimeUtil.getCalendar();
			mStartCalendar.setTimeInMillis(Long.parseLong(millisString));
			mEndCalendar = DateTimeUtil.getCalendar();
			mEndCalendar.setTimeInMillis(Long.parseLong(millisString));
			mEndCalendar.add(Calendar.MINUTE, 30);
			mSelectedCalendarUid = EntityUtil.getLastCalendar(mActivity, mDatabase);
		} else {
			mEventUid = arg.getString("biz.cactussoft.mail.calendar.extras.UID");
			if (!TextUtils.isEmpty(mEventUid)) {
				// A uid with no stored event and a non-numeric value calls onEntityNotExisted. A
				// numeric uid with no stored event triggers nothing, and initData falls back to
				// defaults.
				isEventExist = EntityUtil.isEntityExist(mEventUid, Entities.EVENT);

				if (isEventExist) initDataByUid(mEventUid);
				else if (!Validator.isNumber(mEventUid)) mNotExistListener.onEntityNotExisted();
			} else {
				// If the bundle has no init data, the start and end stay null here and initData
				// falls back to default dates.
				Bundle bundle = arg.getBundle("biz.cactussoft.mail.calendar.bundle.EVENT_ADD");
				if (bundle != null) {
					// The done button is requested even when the bundle carries no init data.
					notifyDoneNeeded();
					EventInitData init = bundle.getParcelable("biz.cactussoft.mail.calendar.extras.EVENT_INFO");
					if (init != null) {
						mEndCalendar = init.getDateEnd();
						mStartCalendar = init.getDateStart();
						mSelectedCalendarUid = init.getCalendarUid();
						mSummary = init.getEventName();
					}
				}
			}
		}
	}

	/**
	 * Binds every view and registers the fragment as its click listener. The reminders summary
	 * gets its listener later, from refreshReminders, and only when reminders exist.
	 */
	private void initUi() {
		mDateStartTv = (TextView) mViewRoot.findViewById(R.id.tv__event_start_date);
		mDateEndTv = (TextView) mViewRoot.findViewById(R.id.tv__event_end_date);
		mTvRecurrenceSummary = (TextView) mViewRoot.findViewById(R.id.tv__repeat_summary);
		mTvRecurrenceSummary.setOnClickListener(this);
		mTvRemindersSummary = (TextView) mViewRoot.findViewById(R.id.tv__reminders_summary);
		mTimeStartTv = (TextView) mViewRoot.findViewById(R.id.tv__event_start_time);
		mTimeEndTv = (TextView) mViewRoot.findViewById(R.id.tv__event_end_time);

		mEtLocation = (EditText) mViewRoot.findViewById(R.id.et__event_place);
		mFullDayCh = (RobotoCheckedTextView) mViewRoot.findViewById(R.id.chtv__event_full_day);
		mRecurrenceChTv = (RobotoCheckedTextView) mViewRoot.findViewById(R.id.chtv__event_repeat);
		mRemindersChTv = (RobotoCheckedTextView) mViewRoot.findViewById(R.id.chtv__event_reminders);

		mTvCalendarName = (TextView) mViewRoot.findViewById(R.id.tv__calendar_name);
		mIvCalendarColor = (ImageView) mViewRoot.findViewById(R.id.iv__calendar_color);

		mTvStartHint = (TextView) mViewRoot.findViewById(R.id.tv__event_start_hint);

		mSummaryEt = (EditText) mViewRoot.findViewById(R.id.et__event_name);
		mEtDescription = (EditText) mViewRoot.findViewById(R.id.et__event_description);
		mEtDescription.setOnClickListener(this);

		mRlCalendarSelector = (RelativeLayout) mViewRoot.findViewById(R.id.rl__calendar_selector);

		mAttendeeLayout = (AttendeeTableView) mViewRoot.findViewById(R.id.atv__attendees);
		mAttendeeLayout.setOnAttendeeRejectedListener(this);
		mAttendeeFrameLayout = (FrameLayout) mAttendeeLayout.findViewById(R.id.fl__add_contact);
		mAttendeeFrameLayout.setOnClickListener(this);
		mAttendeeLayout.setOnAttendeeActionClickListener(this);
		mAttendeeLayout.setActiveAvatarResId(R.drawable.avatar_delete);
		mAttendeeLayout.setOnAttendeeAddListener(this);
		// Hands the activity from onAttach to the table, since initUi runs after attach.
		mAttendeeLayout.setWeakActivity(mActivity);

		mFullDayCh.setOnClickListener(this);
		mRecurrenceChTv.setOnClickListener(this);
		mRemindersChTv.setOnClickListener(this);
		mRlCalendarSelector.setOnClickListener(this);

		mDateStartTv.setOnClickListener(this);
		mDateEndTv.setOnClickListener(this);
		mTimeStartTv.setOnClickListener(this);
		mTimeEndTv.setOnClickListener(this);
	}

	private void refreshSelectedCalendar() {
		// An empty uid shows an error in red in place of the calendar name. A replaced uid, if
		// UidContainer has one, is adopted before the lookup.
		if (!TextUtils.isEmpty(mSelectedCalendarUid)) {
			String replacedUid = UidContainer.getInstance(mDatabase).getReplacedUid(mSelectedCalendarUid);
			if (replacedUid != null) mSelectedCalendarUid = replacedUid;
			ru.pelraro.calendar.entities.Calendar calendar = mDatabase.getCalendarByUid(mSelectedCalendarUid);
			// A calendar missing from the database leaves the name and color views as they were.
			if (calendar != null) {
				useTextViewDefaultColor(mTvCalendarName);
				// A calendar with an empty summary is shown with the unnamed-calendar label.
				if (calendar.getSummary().length() == 0) mTvCalendarName.setText(getString(R.string.label__unnamed_calendar));
				else mTvCalendarName.setText(calendar.getSummary());
				Drawable d = UIUtils.getRoundCornerRectangle(getResources(), calendar.getColorValue());
				mIvCalendarColor.setBackgroundDrawable(d);
			}
		} else {
			mTvCalendarName.setTextColor(Color.RED);
			mTvCalendarName.setText(getString(R.string.err__calendars_disabled));
		}
	}

	private void refreshRecurrence() {
		// The repeat box follows whether mReccurence is set. The summary is the spanned recurrence
		// text followed by a blue change label at size 12.
		if (mReccurence == null) {
			mRecurrenceChTv.setChecked(false);
			mTvRecurrenceSummary.setVisibility(View.GONE);
		} else {
			mRecurrenceChTv.setChecked(true);
			mTvRecurrenceSummary.setVisibility(View.VISIBLE);
			SpannableStringBuilder builder = SpanHelper.getSpannedReccurence(mActivity, mReccurence);
			builder = RobotoSpanHelper.appendSpan(mActivity, builder, getString(R.string.label__recurrence_change), 12, R.color.txt__blue);
			mTvRecurrenceSummary.setText(builder);
		}
	}

	private void refreshReminders() {
		// With no reminders the summary hides and loses its click listener. Otherwise each
		// reminder line is followed by a blue change label, and one add label closes the text.
		if (CollectionUtils.isEmpty(mReminders)) {
			mTvRemindersSummary.setVisibility(View.GONE);
			mTvRemindersSummary.setOnClickListener(null);
			mRemindersChTv.setChecked(false);
		} else {
			mRemindersChTv.setChecked(true);
			mTvRemindersSummary.setVisibility(View.VISIBLE);
			SpannableStringBuilder builder = new SpannableStringBuilder();

			for (Reminder reminder : mReminders) {
				String key = buildReminderTypeText(reminder.getType());
				String units = reminder.getUnit();
				String value = buildReminderOffsetText(reminder.getInterval(), units);
				String result = StringUtil.getFormattedString(REMINDER_TEXT_PATTERN, key, value);//reminder text
				builder = RobotoSpanHelper.appendSpan(mActivity, builder, result, 12);

				// set "change" - word to edit reminder
				builder = RobotoSpanHelper.appendSpan(mActivity, builder, getString(R.string.label__reminder_change), 12, R.color.txt__blue);
			}
			//set "Add" - word to add reminder
			builder = RobotoSpanHelper.appendSpan(mActivity, builder, getString(R.string.label__reminder_add), 12, R.color.txt__blue);
			mTvRemindersSummary.setText(builder);
			mTvRemindersSummary.setOnClickListener(this);
		}
	}

	/**
	 * Convert off set to the readable form
	 *
	 * @param offset reminder offset
	 * @param unitStr name of the offset unit
	 * @return readable offset text
	 */
	private String buildReminderOffsetText(int offset, String unitStr) {
		// The plural form is chosen by the offset, and the offset is also the format argument. A
		// unit outside the four listed returns null.
		Reminder.OffsetUnit unit = Reminder.OffsetUnit.getFromName(unitStr);
		String text = null;
		switch (unit) {
			case Day:
				text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_days_full,
				offset, offset);
			break;

			case Minute:
				text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_minutes_full,
				offset, offset);
			break;


			case Hour:
				text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_hours_full,
				offset, offset);
			break;


			case Week:
				text = CalendarApplication.mPluralResources.getQuantityString(R.plurals.reminder_offset_weeks_full,
				offset, offset);
			break;

		default:
			break;
		}
		return text;
	}

	private String buildReminderTypeText(String typeName) {
		// Maps the three known types to their short labels. Any other listed type returns null.
		Reminder.Type type = Reminder.Type.getFromString(typeName);
		String typeSummary = null;
		switch (type) {
		case MAIL:
			typeSummary = getString(R.string.label__remind_mail_short);
			break;

		case SMS:
			typeSummary = getString(R.string.label__remind_sms_short);
			break;

		case PUSH_NOTIFICATIONS:
			typeSummary = getString(R.string.label__remind_push_short);
			break;
		}
		return typeSummary;
	}

	/**
	 * The e-mail is matched against the address book without regard to case. The first match gives
	 * the name and contact id. Without a match, the e-mail is used as both. Each new attendee is
	 * required and needs action.
	 */
	private Attendee buildAttendee(String mail) {

		Attendee att = new Attendee();
		att.setEmail(mail);
		List<Contact> contacts = CursorParser.getContacts(
				mDatabase.query("SELECT * FROM addressBook WHERE email = ? COLLATE NOCASE", new String[]{mail}));
		att.setStatus(Status.NEEDS_ACTION.getStatus());
		att.setRole(Role.REQUIRED.getString());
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

	/**
	 * Removes only the first attendee with a matching contact id. Later duplicates stay.
	 */
	private void removeAttendee(String contactId) {
		for (int i = 0; i < mAttendees.size(); i++) {
			Attendee att = mAttendees.get(i);
			if (att.getContactId().equals(contactId)) {
				mAttendees.remove(i);
				break;
			}
		}
	}

	/**
	 * Pairs with disableButtons around picker and calendar dialogs. Both touch the same five
	 * views.
	 */
	private void enableButtons() {
		mDateStartTv.setEnabled(true);
		mDateEndTv.setEnabled(true);
		mTimeStartTv.setEnabled(true);
		mTimeEndTv.setEnabled(true);
		mRlCalendarSelector.setEnabled(true);
	}

	private void disableButtons() {
		mDateStartTv.setEnabled(false);
		mDateEndTv.setEnabled(false);
		mTimeStartTv.setEnabled(false);
		mTimeEndTv.setEnabled(false);
		mRlCalendarSelector.setEnabled(false);
	}

	private void selectRecurrence() {
		// Pre-fills the recurrence screen from the current rule. Day items are sent only for
		// monthly or weekly rules. The mode is Until if an until date exists, otherwise Times if a
		// count exists, otherwise Infinity. For example, count "5" with no until sends Times,
		// count 5 and date 0.
		long dateMillis = 0;
		int count = 0;
		Intent intent = new Intent(mActivity, RecurrenceActivity.class);
		if (mReccurence != null) {
			Recurrence.Freq freq = mReccurence.getFrequency();
			if (freq == Recurrence.Freq.MONTHLY) {
				intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_ITEMS", mReccurence.getDaysMonthRepeat());
			} else if (freq == Recurrence.Freq.WEEKLY) {
				intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_ITEMS", mReccurence.getDaysWeekRepeat());
			}
			intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_PERIOD", freq.name());
			Recurrence.RepeatMode mode;
			if (!TextUtils.isEmpty(mReccurence.getUntil())) {
				mode = Recurrence.RepeatMode.Until;
				dateMillis = DateTimeUtil.getDayInMillis(mReccurence.getUntil(), DateTimeUtil.getTzId());
			} else if (mReccurence.getCount() != null) {
				mode = Recurrence.RepeatMode.Times;
				count = Integer.parseInt(mReccurence.getCount());
			} else {
				mode = Recurrence.RepeatMode.Infinity;
			}
			intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_MODE", mode.name());
			intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_DATE", dateMillis);
			intent.putExtra("biz.cactussoft.mail.calendar.extras.REPEAT_COUNT", count);
		}
		startActivityForResult(intent, 1004);
	}

	private void selectReminders() {
		Intent repeatScheduleIntent = new Intent(mActivity, RemindersActivity.class);
		// The reminders are copied into an ArrayList because the parcelable extra needs one. With
		// none, the screen opens with no reminders extra.
		if (mReminders != null) {
			repeatScheduleIntent.putParcelableArrayListExtra("reminders", new ArrayList<Reminder>(mReminders));
		}
		startActivityForResult(repeatScheduleIntent, 1006);
	}

	private void setContacts(List<String> contactIds) {
		// Attendees whose id is set and is not an e-mail came from the address book and are
		// dropped. The i-- keeps the index on the element that shifted into place. For example, in
		// [a@x, c17, b@y], removing c17 goes back to index 1 so b@y is checked next.
		mAttendeeLayout.removeAttendeesWithPermanentIds();
		for (int i = 0; i < mAttendees.size(); i++) {
			String id = mAttendees.get(i).getContactId();
			if (!StringUtils.isEmpty(id) && !Validator.isEmail(id)) {
				mAttendees.remove(i--);
			}
		}

		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursorContacts;
		// Each picked id is looked up in the address book, and each cursor is closed even if
		// parsing throws.
		for (String id : contactIds) {
			cursorContacts = mDatabase.query("SELECT * FROM addressBook WHERE contactId = ?", new String[]{id});
			try {
				if (cursorContacts.moveToFirst()) {
					contacts.addAll(CursorParser.getContacts(cursorContacts));
				}
			} finally {
				cursorContacts.close();
			}
		}

		for (Contact contact : contacts) {
			Attendee att = new Attendee();
			att.setEmail(contact.getEmail());
			att.setContactId(contact.getId());
			String name = contact.getName();
			// A contact with an empty name is listed by its nick.
			if (TextUtils.isEmpty(name)) {
				name = contact.getNick();
			}
			att.setName(name);
			att.setRole(Role.REQUIRED.getString());
			att.setStatus(Status.NEEDS_ACTION.getStatus());
			mAttendees.add(att);
		}

		mAttendeeLayout.setAttendees(mAttendees);
	}

	private void processFulldayRequest(boolean isChecked) {
		// Full day hides both time views and swaps the start hint. The date views are reformatted
		// with the full-day-or-landscape flag, and both date margins are set again.
		int visibility = View.VISIBLE;
		if (isChecked) visibility = View.GONE;
		mTimeStartTv.setVisibility(visibility);
		mTimeEndTv.setVisibility(visibility);
		if (isChecked) mTvStartHint.setText(R.string.label__event_start_fullday);
		else mTvStartHint.setText(R.string.label__event_start);
		mDateStartTv.setText(DateTimeUtil.getDayStringByFormat(mStartCalendar,
				isChecked || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
				mMonthCases));
		setValidEventEndDate();
		initMarginStartDate();
		initMarginEndDate();
	}

	private void initMarginStartDate() {
		// The start block gets a right margin and the end block a left margin of the same size,
		// which spaces the two date blocks apart.
		int marginDp = mRes.getDimensionPixelSize(R.dimen.margin_dates);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mViewRoot
				.findViewById(R.id.ll__date_start).getLayoutParams();
		params.setMargins(0, 0, marginDp, 0);
		mViewRoot.findViewById(R.id.ll__date_start).setLayoutParams(params);
	}

	private void initMarginEndDate() {
		int marginDp = mRes.getDimensionPixelSize(R.dimen.margin_dates);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mViewRoot
				.findViewById(R.id.ll__date_end).getLayoutParams();
		params.setMargins(marginDp, 0, 0, 0);
		mViewRoot.findViewById(R.id.ll__date_end).setLayoutParams(params);
	}

	private void selectContactsFromAdressbook() {

		Intent addContactIntent = new Intent(mActivity, AddressBookActivity.class);

		ArrayList<String> ids = null;

		// Current attendee ids are preselected only for existing events. A new event sends a null
		// list.
		if (isEventExist) {
			ids = new ArrayList<String>();
			if (!CollectionUtils.isEmpty(mAttendees)) {
				for (Attendee attendee : mAttendees) {
					ids.add(attendee.getContactId());
				}
			}
		}

		addContactIntent.putStringArrayListExtra("biz.cactussoft.mail.calendar.extras.SELECTED_CONTACT_IDS", ids);
		startActivityForResult(addContactIntent, 1003);
	}

	private void loadContacts() {
		// Reads the whole addressBook table, which initData hands to the attendee table.
		mContacts = CursorParser.getContacts(
				mDatabase.getCursorByTable("addressBook"));
	}

	/**
	 * Fills in missing attendee contact ids from the e-mail or a matching address book contact.
	 */
	private void initAttendeeIds() {
		if (!CollectionUtils.isEmpty(mAttendees)) {
			for (Attendee attendee : mAttendees) {
				// Only attendees without a contact id change. The id becomes the e-mail, then the
				// id of the first contact whose e-mail matches exactly with case counted.
				if (StringUtils.isEmpty(attendee.getContactId())) {
					attendee.setContactId(attendee.getEmail());
					L.verbose("AddEventFrament. Contact = [%s], id = [%s]",
					attendee.getEmail(),
					attendee.getEmail());
					if (!CollectionUtils.isEmpty(mContacts)) {
						for (Contact contact : mContacts) {
							if (contact.getEmail().equals(attendee.getEmail())) {
								attendee.setContactId(contact.getId());
								L.verbose("AddEventFrament. Contact = [%s], id = [%s]",
								attendee.getEmail(),
								contact.getId());
								break;
							}
						}
					}
				}
			}
		}
	}

	private void openCalendarSelectionDialog() {
		// The dialog opens only if the query finds a calendar whose uid is not in
		// enabled_calendars and whose access is not read-only. Otherwise a toast is shown. Picking
		// a calendar sets the uid, refreshes the name and color, and re-enables the views.
		boolean empty = CursorParser.isQueryEmpty(
				"SELECT uid FROM calendars WHERE calendars.uid not in " +
				"(select uid from enabled_calendars) and access != 'read-only'",
				mDatabase);

		if (empty) {
			Toast.makeText(mActivity, R.string.err__no_calendars, Toast.LENGTH_LONG).show();
		} else {
			final SelectCalendarDialog dialog = new SelectCalendarDialog(mActivity,
					new SelectCalendarDialog.OnCalendarSelectedListener() {

						@Override
						public void onCalendarSelected(String uid) {
							mSelectedCalendarUid = uid;
							refreshSelectedCalendar();
							enableButtons();
						}
					}, mSelectedCalendarUid, false);

			dialog.setCancelable(true);
			dialog.setOnDismissListener(this);

			// The views are disabled and the dialog shown on the UI thread. Dismissal re-enables
			// the views through onDismiss(DialogInterface).
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					disableButtons();
					dialog.show();
				}
			});
		}
	}

	/**
	 * Method init access settings
	 */
	private void initAccessEvent(String calendarUid) {
		// The calendar is looked up in the shared container by uid and then by its replaced uid.
		// If neither is found, or access is empty, mAccess is left unchanged.
		ru.pelraro.calendar.entities.Calendar c = (ru.pelraro.calendar.entities.Calendar) mContainer.getEntity(calendarUid);
		if (c == null) {
			String tempUid = UidContainer.getInstance(mDatabase).getReplacedUid(calendarUid);
			c = (ru.pelraro.calendar.entities.Calendar) mContainer.getEntity(tempUid);
		}
		if (c != null && !TextUtils.isEmpty(c.getAccess())) mAccess = Attendee.Access.fromString(c.getAccess());
	}

	private void useAccess() {
		// Read-only access disables the inputs and any other access enables them. An existing
		// event with access other than read-only also shows the remove button and requests the
		// done button.
		if (mAccess != null) {
			switch (mAccess) {
			case READ_ONLY:
				useAccessReadOnly();
				break;

			default:
				useAccessFull();
				break;
			}

			if (!TextUtils.isEmpty(mEventUid) && !Attendee.Access.READ_ONLY.equals(mAccess)) {
				RobotoButton removeBtn = (RobotoButton) mViewRoot.findViewById(R.id.btn__remove_event);
				removeBtn.setVisibility(View.VISIBLE);
				removeBtn.setOnClickListener(this);
				notifyDoneNeeded();
			}
		}
	}

	/**
	 * Disables every editable view, including the attendee table and its add frame.
	 */
	private void useAccessReadOnly() {
		mSummaryEt.setEnabled(false);
		mDateStartTv.setEnabled(false);
		mDateEndTv.setEnabled(false);
		mTimeStartTv.setEnabled(false);
		mTimeEndTv.setEnabled(false);
		mTvRecurrenceSummary.setEnabled(false);
		mTvRemindersSummary.setEnabled(false);
		mFullDayCh.setEnabled(false);
		mRecurrenceChTv.setEnabled(false);
		mRemindersChTv.setEnabled(false);
		mTvCalendarName.setEnabled(false);
		mIvCalendarColor.setEnabled(false);
		mEtDescription.setEnabled(false);
		mAttendeeLayout.setEnabled(false);
		mRlCalendarSelector.setEnabled(false);
		mEtLocation.setEnabled(false);
		mAttendeeFrameLayout.setEnabled(false);
		mAttendeeLayout.setViewEnabled(false);
	}

	/**
	 * Mirrors useAccessReadOnly with the same views set to enabled.
	 */
	private void useAccessFull() {
		mSummaryEt.setEnabled(true);
		mDateStartTv.setEnabled(true);
		mDateEndTv.setEnabled(true);
		mTimeStartTv.setEnabled(true);
		mTimeEndTv.setEnabled(true);
		mTvRecurrenceSummary.setEnabled(true);
		mTvRemindersSummary.setEnabled(true);
		mFullDayCh.setEnabled(true);
		mRecurrenceChTv.setEnabled(true);
		mRemindersChTv.setEnabled(true);
		mTvCalendarName.setEnabled(true);
		mIvCalendarColor.setEnabled(true);
		mEtDescription.setEnabled(true);
		mAttendeeLayout.setEnabled(true);
		mRlCalendarSelector.setEnabled(true);
		mEtLocation.setEnabled(true);
		mAttendeeFrameLayout.setEnabled(true);
		mAttendeeLayout.setViewEnabled(true);
	}

	/**
	 * Method notify activity for active done button
	 *
	 */
	private void notifyDoneNeeded() {
		if (mDoneNeedListener != null) mDoneNeedListener.onDoneNeeded();
	}

	private void notifyDialogOpened() {
		isDialogOpened = true;
	}

	private void notifyDialogClosed() {
		isDialogOpened = false;
	}

	private void checkChangingRecurrence(Recurrence recurrence) {
		// Marks a change in three cases: the stored event repeated but the box is now unchecked;
		// it did not repeat but the box is checked; or it repeated and the stored rule does not
		// equal the form's rule by equals. For example, a stored weekly rule replaced by a monthly
		// one sets the flag.
		final boolean existRecurrenceAtFirst = recurrence != null;

		if (existRecurrenceAtFirst && !mRecurrenceChTv.isChecked()) {
			mWasRecurrenceChanged = true;
		} else if (!existRecurrenceAtFirst && mRecurrenceChTv.isChecked()) {
			mWasRecurrenceChanged = true;
		} else if (existRecurrenceAtFirst && !recurrence.equals(mReccurence)) {
			mWasRecurrenceChanged = true;
		}
	}

	private void useTextViewDefaultColor(TextView tv) {
		// Black undoes the red set by indicateWrongField or by refreshSelectedCalendar's error
		// text.
		tv.setTextColor(Color.BLACK);
	}

	private void setValidEventEndDate() {
		// Only rewrites the end date text, with the full-day-or-landscape format flag. The end
		// calendar itself is not checked or changed.
		boolean fullday = mFullDayCh.isChecked();
		mDateEndTv.setText(DateTimeUtil
			.getDayStringByFormat(mEndCalendar,
					fullday || getResources().getConfiguration().orientation
							== Configuration.ORIENTATION_LANDSCAPE,
			mMonthCases));
	}

	private boolean isEventCalendarChanged() {
		// Reloads the stored event and reports a change only when its calendar is non-empty and
		// differs from the selected uid. New events always give false.
		boolean changed = false;

		if (!TextUtils.isEmpty(mEventUid)) {
			BaseEntity entity =
			EntityUtil.getBaseEntityByUid(mEventUid, Entities.EVENT, true);
			if (entity != null) {
				Event event = (Event)entity;
				if (!TextUtils.isEmpty(event.getCalendar())) {
					if (!event.getCalendar().equals(mSelectedCalendarUid)) changed = true;
				}
			}
		}
		return changed;
	}
}
