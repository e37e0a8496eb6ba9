/*
 * Shows a compact dialog for creating a timed event from a start and an end calendar, with the
 * target calendar preset from EntityUtil.getLastCalendar. Tapping a date or time field opens a
 * SelectDateHelper picker. While a picker is open, the isDialogOpened flag and disableButtons
 * block further picker taps, until the popup callback onDismiss() clears both. Submitting builds
 * an Event, validates it, stores it in OfflineEntityHolder and Container, remembers the calendar
 * under "Last_calendar" and notifies the creation listener. "Show all" instead hands the listener
 * an Intent for the full form, and calendar choice goes through SelectCalendarDialog.
 */
package ru.pelraro.calendar.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.AddEntityActivity;
import ru.pelraro.calendar.activity.BaseActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.Event;
import ru.pelraro.calendar.entities.EventInitData;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.listeners.OnAddEventDialogClickListener;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.SelectDateHelper;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.entity.OfflineEntityHolder;
import ru.pelraro.calendar.utils.ui.UIUtils;

public class AddEventDialog extends Dialog implements View.OnClickListener, PopupWindow.OnDismissListener,
        DialogInterface.OnDismissListener {

    /**
     * Held by reference exactly as passed in; the pickers receive these same objects, and
     * buildEvent and openFullForm read them only when they run.
     */
    private java.util.Calendar mCalendarStart;
    private java.util.Calendar mCalendarEnd;

    private TextView mDateStartTv;
    private TextView mDateEndTv;
    private TextView mTimeStartTv;
    private TextView mTimeEndTv;

    private Button mBtnCreate;
    private Button mBtnCancel;

    private TextView mTvEventName;
    private ImageView mIvCalendarColor;
    private TextView mTvCalendarName;
    private RelativeLayout mRlCalendarSelector;

    private BaseActivity mActivity;
    private CalendarDatabase mDatabase;
    private Calendar mActiveCalendar;
    private OnAddEventDialogClickListener mEventCreatedListener;
    /**
     * Set only when the end-date field is tapped, not the end-time field; from then on the
     * start-date picker is opened without the end fields.
     */
    private boolean mIsEndDateOrTimeEdited;
    /**
     * Generated on the first buildEvent call and reused afterwards, so a retry after a validation
     * failure keeps the same uid.
     */
    private String mEventUid;
    /**
     * Set when any date or time picker opens and cleared only by the popup callback onDismiss(),
     * not by the calendar dialog's dismissal.
     */
    private boolean isDialogOpened;
    /**
     * Optional; called when Cancel is tapped and after every tap on Create, whether or not the
     * event was saved.
     */
    private OnAllowDialogClickListener mAllowClickListener;

    /**
     * Must be set before Create or "show all" is tapped, because createEvent and openFullForm call
     * it without a null check.
     */
    public void setEventCreateListener(OnAddEventDialogClickListener listener) {
        mEventCreatedListener = listener;
    }

    /**
     * The activity must be a BaseActivity because of the cast below, and both calendars must be
     * non-null because initUi formats them immediately. mActiveCalendar may end up null, which
     * displaySelectedCalendar and createEvent handle.
     */
    public AddEventDialog(Activity activity, java.util.Calendar calendarStart, java.util.Calendar calendarEnd) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FlurryWorker.sendEvent(FlurryEvent.VIEW_SMALL_FORM);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.add_event_dialog);

        mActivity = (BaseActivity) activity;
        mDatabase = CalendarApplication.openDatabase();

        String calendarUid = EntityUtil.getLastCalendar(mActivity, mDatabase);
        mActiveCalendar = mDatabase.getCalendarByUid(calendarUid);
        mCalendarStart = calendarStart;
        mCalendarEnd = calendarEnd;

        initUi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv__event_start_date:
                // Ignores taps while a picker is already open, so two pickers cannot stack.
                if (!isDialogOpened) {
                    notifyDialogOpened();
                    disableButtons();
                    // Until the end date has been edited by hand, the start-date picker is also
                    // given the end calendar and the end date field; after that, it gets only the
                    // start fields.
                    if (mIsEndDateOrTimeEdited) {
                        SelectDateHelper.showDialogAndSetDate(mActivity, mCalendarStart, mDateStartTv,
                                AddEventDialog.this, true);
                    } else {
                        SelectDateHelper.showDialogAndSetDate(mActivity, mCalendarStart, mCalendarEnd, mDateStartTv,
                                mDateEndTv, this, true);
                    }
                }
                break;
            case R.id.tv__event_start_time:
                if (!isDialogOpened) {
                    notifyDialogOpened();
                    disableButtons();
                    SelectDateHelper.showDialogAndSetTime(mActivity, mCalendarStart, mCalendarEnd, mTimeStartTv,
                            mTimeEndTv, this);
                }
                break;
            case R.id.tv__event_end_date:
                if (!isDialogOpened) {
                    // Set before the picker opens, so the flag stays set even if the user closes
                    // the picker without choosing.
                    mIsEndDateOrTimeEdited = true;
                    notifyDialogOpened();
                    disableButtons();
                    SelectDateHelper.showDialogAndSetDate(mActivity, mCalendarEnd, mDateEndTv, this, true);
                }
                break;
            case R.id.tv__event_end_time:
                if (!isDialogOpened) {
                    notifyDialogOpened();
                    disableButtons();
                    SelectDateHelper.showDialogAndSetTime(mActivity, mCalendarEnd, mTimeEndTv, this);
                }
                break;
            case R.id.rl__calendar_selector:
                selectCalendar();
                break;
            case R.id.add_event_show_all:
                openFullForm();
                break;
            case R.id.add_event_cancel:
                if (mAllowClickListener != null) {
                    mAllowClickListener.onClickingAllowed();
                }
                dismiss();
                break;
            case R.id.add_event_submit:
                // createEvent dismisses only on success; on a validation error the dialog stays
                // open, but the allow listener is still notified.
                createEvent();
                if (mAllowClickListener != null) {
                    mAllowClickListener.onClickingAllowed();
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    /**
     * Binds the views and makes this dialog their click listener. It then fills the times as HH:mm
     * and the dates through the months_case string array, and shows the active calendar.
     */
    private void initUi() {
        mDateStartTv = (TextView) findViewById(R.id.tv__event_start_date);
        mDateStartTv.setOnClickListener(this);

        mDateEndTv = (TextView) findViewById(R.id.tv__event_end_date);
        mDateEndTv.setOnClickListener(this);

        mTimeStartTv = (TextView) findViewById(R.id.tv__event_start_time);
        mTimeStartTv.setOnClickListener(this);

        mTimeEndTv = (TextView) findViewById(R.id.tv__event_end_time);
        mTimeEndTv.setOnClickListener(this);

        mTvEventName = (TextView) findViewById(R.id.add_event_name);

        mBtnCancel = (Button) findViewById(R.id.add_event_cancel);
        mBtnCancel.setOnClickListener(this);

        mBtnCreate = (Button) findViewById(R.id.add_event_submit);
        mBtnCreate.setOnClickListener(this);

        mIvCalendarColor = (ImageView) findViewById(R.id.iv__calendar_color);
        mTvCalendarName = (TextView) findViewById(R.id.tv__calendar_name);

        mRlCalendarSelector = (RelativeLayout) findViewById(R.id.rl__calendar_selector);
        mRlCalendarSelector.setOnClickListener(this);

        findViewById(R.id.add_event_show_all).setOnClickListener(this);

        mTimeStartTv.setText(DateTimeUtil.formatDate(mCalendarStart, "HH:mm"));
        mTimeEndTv.setText(DateTimeUtil.formatDate(mCalendarEnd, "HH:mm"));

        String[] months = getContext().getResources().getStringArray(R.array.months_case);
        mDateStartTv.setText(DateTimeUtil.getDayStringByFormat(mCalendarStart, true, months));
        mDateEndTv.setText(DateTimeUtil.getDayStringByFormat(mCalendarEnd, true, months));

        displaySelectedCalendar();
    }

    private void selectCalendar() {
        // Only writable calendars that are not disabled can be chosen
        boolean empty = CursorParser.isQueryEmpty(
                "SELECT uid FROM calendars WHERE calendars.uid not in (select uid from enabled_calendars) and access != 'read-only'",
                mDatabase);
        // An empty result means no calendar is available to write to, so the picker is not opened.
        if (empty) {
            mActivity.showToastMessage(R.string.err__no_calendars);
        } else {
            // Passes the current uid so the list can mark it, and false for the sorting flag. The
            // selection callback reloads the calendar by uid and refreshes the label.
            final SelectCalendarDialog dialog = new SelectCalendarDialog(getContext(),
                    new SelectCalendarDialog.OnCalendarSelectedListener() {
                        @Override
                        public void onCalendarSelected(String uid) {
                            mActiveCalendar = mDatabase.getCalendarByUid(uid);
                            displaySelectedCalendar();
                            enableButtons();
                        }
                    }, mActiveCalendar != null ? mActiveCalendar.getUid() : null, false);
            dialog.setCancelable(true);
            // Dismissal lands in onDismiss(DialogInterface), which re-enables the fields even when
            // the user cancels without picking.
            dialog.setOnDismissListener(this);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disableButtons();
                    dialog.show();
                }
            });
        }
    }

    private void displaySelectedCalendar() {
        if (mActiveCalendar != null) {
            // A calendar with an empty summary shows the generic "unnamed" label instead of blank
            // text.
            if (mActiveCalendar.getSummary().length() == 0) {
                mTvCalendarName.setText(getContext().getResources().getString(R.string.label__unnamed_calendar));
            } else {
                mTvCalendarName.setText(mActiveCalendar.getSummary());
            }
            Drawable d = UIUtils.getRoundCornerRectangle(getContext().getResources(), mActiveCalendar.getColorValue());
            mIvCalendarColor.setBackgroundDrawable(d);
        } else {
            // No active calendar: the name field shows the disabled-calendars error in red, and
            // createEvent will refuse to save.
            mTvCalendarName.setTextColor(Color.RED);
            mTvCalendarName.setText(mActivity.getString(R.string.err__calendars_disabled));
        }
    }

    private void createEvent() {
        if (mActiveCalendar == null) {
            mActivity.showToastMessage(R.string.err__calendars_disabled);
            return;
        }
        Event event = buildEvent();
        // Validator returns 0 for a valid event; any other value is a string resource id, which is
        // shown as the toast text.
        int answerString = Validator.isEventValid(event);

        if (answerString == 0) {
            // Disables Cancel and Create so a second tap cannot add the same event again before
            // dismiss completes.
            switchOnButtons(false);
            PrefUtil.getInstance(mActivity).saveString("Last_calendar", mActiveCalendar.getUid());
            OfflineEntityHolder.getInstance().addEntity(event);
            Container.getsInstance().addEntity(event);
            mEventCreatedListener.onEventCreated(event.getUid());
            dismiss();
        } else {
            mActivity.showToastMessage(answerString);
        }
    }

    /**
     * Requires a non-null mActiveCalendar, which createEvent checks first. Dates are stored both
     * as ISO-style strings with a zone offset and as epoch millis; "updated" is in seconds, so
     * 5250 ms becomes 5.
     */
    private Event buildEvent() {
        if (TextUtils.isEmpty(mEventUid)) {
            mEventUid = String.valueOf(System.currentTimeMillis());
        }
        final Event event = new Event();
        event.setCalendar(mActiveCalendar.getUid());
        event.setSummary(UIUtils.getText(mTvEventName));
        event.setFullday(false);

        event.setDateStartString(DateTimeUtil.formatDate(mCalendarStart, "yyyy-MM-dd'T'HH:mm:ssZZ"));
        event.setDateEndString(DateTimeUtil.formatDate(mCalendarEnd, "yyyy-MM-dd'T'HH:mm:ssZZ"));
        event.setDateEndLong(mCalendarEnd.getTimeInMillis());
        event.setDateStartLong(mCalendarStart.getTimeInMillis());
        event.setTz(DateTimeUtil.getLocaleTimezoneId());
        event.setUid(mEventUid);
        event.setTemporary(Boolean.FALSE);
        event.setUpdated(System.currentTimeMillis() / 1000);
        return event;
    }

    /**
     * Packs the current calendar uid (possibly null), the dates and the typed name into an
     * EventInitData bundle. The listener, not this dialog, decides how to start the full form.
     */
    private void openFullForm() {
        FlurryWorker.sendEvent(FlurryEvent.VIEW_SMALL_TO_FULL_FORM);
        final Intent intent = new Intent(getContext(), AddEntityActivity.class);
        final EventInitData eventInfo = new EventInitData();
        eventInfo.setCalendarUid(mActiveCalendar != null ? mActiveCalendar.getUid() : null);
        eventInfo.setDateStart(mCalendarStart);
        eventInfo.setDateEnd(mCalendarEnd);
        eventInfo.setEventName(UIUtils.getText(mTvEventName));

        final Bundle extra = new Bundle();
        extra.putParcelable("biz.cactussoft.mail.calendar.extras.EVENT_INFO", eventInfo);
        intent.putExtra("biz.cactussoft.mail.calendar.bundle.EVENT_ADD", extra);
        intent.putExtra("biz.cactussoft.mail.calendar.extras.INITIAL_FRAGMENT", "EventFragment");
        mEventCreatedListener.onFullFormClick(intent);
        dismiss();
    }

    /**
     * Touches only the Cancel and Create buttons. enableButtons and disableButtons touch the
     * date/time fields and the calendar selector instead.
     */
    private void switchOnButtons(boolean state) {
        mBtnCancel.setEnabled(state);
        mBtnCreate.setEnabled(state);
    }

    private void enableButtons() {
        mDateEndTv.setEnabled(true);
        mDateStartTv.setEnabled(true);

        mTimeEndTv.setEnabled(true);
        mTimeStartTv.setEnabled(true);

        mRlCalendarSelector.setEnabled(true);
    }

    private void disableButtons() {
        mDateEndTv.setEnabled(false);
        mDateStartTv.setEnabled(false);

        mTimeEndTv.setEnabled(false);
        mTimeStartTv.setEnabled(false);

        mRlCalendarSelector.setEnabled(false);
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

    private void notifyDialogOpened() {
        isDialogOpened = true;
    }

    private void notifyDialogClosed() {
        isDialogOpened = false;
    }

    public void setOnAllowDialogClickListener(OnAllowDialogClickListener allowClickListener) {
        mAllowClickListener = allowClickListener;
    }

    /**
     * Fired on Cancel and after each Create tap, so the host can accept clicks again.
     */
    public static interface OnAllowDialogClickListener {
        void onClickingAllowed();
    }
}
